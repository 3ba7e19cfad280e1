/*
 * Loads DataRows from one JSON file or from each .json file directly inside a folder, and writes
 * rows or a schema text into the working directory's service/environment folder, overwriting
 * existing files.
 */
package files

import db.DataRows
import org.slf4j.LoggerFactory

object ReadWrite {

  val logger = LoggerFactory.getLogger(getClass)

  def readFile(path: os.Path): DataRows = {
    // drop raw newlines/tabs that directly precede their escaped forms
    val content = os.read(path)
      .replaceAll("\n\\\\n", "\\\\n")
      .replaceAll("\t\\\\t", "\\\\t")
    val rows = upickle.default.read[DataRows](content)
    logger.info(s"read ${rows.data.size} rows from $path")
    rows
  }

  def readFiles(fileName: String): Seq[DataRows] = {
    // A relative name resolves against the working directory, and an absolute one is kept as it
    // is.
    val path = os.FilePath(fileName).resolveFrom(os.pwd)
    if (os.isFile(path)) {
      Seq(readFile(path))
    } else for {
      file <- os.list(path)
      // Files whose names end in metadata.json are skipped.
      if file.toString().endsWith(".json") && !file.toString.endsWith("metadata.json")
    } yield readFile(file)
  }

  def writeFile(service: String, environment: String, rows: DataRows): Unit = {
    val folder = os.pwd / service / environment
    os.makeDir.all(folder)
    // Rows sharing a tableName in the same folder overwrite each other's export.
    val file = folder / s"${rows.tableName}.json"
    os.write.over(file, rows.toJson)
    logger.info(s"exported to $file (${rows.data.size} rows)")
  }

  def writeSchema(service: String, environment: String, schema: String): Unit = {
    val folder = os.pwd / service / environment
    os.makeDir.all(folder)
    val file = folder / s"schema.md"
    os.write.over(file, schema)
    logger.info(s"schema generated to $file")
  }

}
