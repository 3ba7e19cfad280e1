/*
 * Imports rows read from the given files into one environment of a service, handing each selected
 * table's rows to ImportLogic.writeTable.
 */
import db.DbConnection
import files.ReadWrite
import imports.{ImportConfig, ImportLogic}

object DbImport extends App {

  // arguments: service, environment, then the input files
  val service::environment::inputFiles = args.toList

  val importConfig = ImportConfig(service, environment)
  val dbConnection = new DbConnection(importConfig.connection, service, environment)
  val logic = new ImportLogic(dbConnection, importConfig)

  /**
   * With no configured tables, every table is imported; otherwise the lowercased name must appear
   * in tableNames.
   */
  def importTable(name: String) = importConfig.tables.isEmpty || importConfig.tableNames.contains(name.toLowerCase)

  val data = inputFiles
      .flatMap(fileName => ReadWrite.readFiles(fileName))
      .filter(dr => importTable(dr.tableName))

  data.foreach(dataRows => logic.writeTable(dataRows))

}
