/*
 * Stores per-table schema descriptions as one JSON map in a service/environment folder under the
 * working directory. Writing creates the folder and replaces the whole file. Reading returns None
 * and logs a warning on any failure.
 */
package db.metadata

import os.write.over
import os.{makeDir, pwd}
import upickle.default._

import scala.util.{Failure, Success, Try}

object TableMetaData {
  val logger = org.slf4j.LoggerFactory.getLogger(getClass)

  /**
   * macroRW maps JSON keys to the case-class field names, so renaming a field breaks reading files
   * written before.
   */
  implicit val readWriter: ReadWriter[TableMetaData] = macroRW

  def metadataFolder(service: String, environment: String) = pwd / service / environment

  def metadataFile(service: String, environment: String) = metadataFolder(service, environment) / "metadata.json"

  def readMetaData(service: String, environment: String): Option[Map[String, TableMetaData]] = {
    val file = metadataFile(service, environment)

    // A missing file and malformed JSON both become Failure, so callers cannot tell them apart.
    Try {
      val content = os.read(file)
      read[Map[String, TableMetaData]](content)
    } match {
      case Failure(exception) =>
        logger.warn(s"Could not read metadata from $file ($exception)")
        None
      case Success(value) =>
        logger.info(s"metadata read from $file")
        Some(value)
    }
  }

  def writeMetaData(service: String, environment: String, data: Map[String, TableMetaData]): Unit = {
    makeDir.all(metadataFolder(service, environment))
    val file = metadataFile(service, environment)
    over(file, write(data, indent = 2))
    logger.info(s"metadata written into $file")
  }

}

case class TableMetaData(tableName: String, primaryKeyColumns: Seq[String], foreignKeys: Seq[ForeignKey], columns: Seq[ColumnDescription]) {
  /**
   * The match ignores case, so "ID" finds "id". If two names differ only by case, the first one
   * wins.
   */
  def column(name: String): Option[ColumnDescription] = columns.find(_.name.toLowerCase == name.toLowerCase)
}
