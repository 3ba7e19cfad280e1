/*
 * Exports a service's database tables for each environment given as an argument, building a config
 * and connection per environment and writing each bulk of rows a table yields to a file.
 */
import db.metadata.DatabaseMetadata
import db.DbConnection
import exports.{ExportConfig, ExportLogic}
import files.ReadWrite

object DbExport extends App {

  // first argument is the service, the remaining ones are the environments to export
  val service::environments = args.toList

  // List.map is strict, so configs and connections for every environment are created before any
  // table is read.
  environments.map{ environment =>
    val exportConfig = ExportConfig(service, environment)
    val dbConnection = new DbConnection(exportConfig.connection, service, environment)

    (environment, exportConfig, dbConnection)
  }
  .foreach{case (environment, exportConfig, dbConnection) =>
      exportedTables(dbConnection.metadata, exportConfig)
          .map(table => new ExportLogic(dbConnection, exportConfig).ExportLogicForTable(table))
          .foreach{logic =>
            logic.readTableRecursively()
                .foreach(rowsBulk => {
                  ReadWrite.writeFile(service,environment, rowsBulk)
                })
          }
  }

  def exportedTables(metadata: DatabaseMetadata, exportConfig: ExportConfig): Seq[String] = {
    // An explicit table list wins; otherwise all tables except the connection's skipped ones are
    // exported.
    if (exportConfig.exportedTables.nonEmpty)
      exportConfig.exportedTables
    else metadata.allTableNames.filterNot(exportConfig.connection.skippedTables)
  }

}
