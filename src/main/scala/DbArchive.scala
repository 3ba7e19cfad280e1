import archives.{ArchiveConfig, ArchiveLogic}
import db.DbConnection

object DbArchive extends App {

  // the only argument is the service, whose archive entry names both connections
  val service = args.head

  val archiveConfig = ArchiveConfig(service)
  val exportDbConnection = new DbConnection(archiveConfig.exportConnection, service, "archive")
  val importDbConnection = new DbConnection(archiveConfig.importConnection, service, "archive")
  val logic = new ArchiveLogic(importDbConnection, exportDbConnection, archiveConfig)

  archiveConfig.tables.foreach(tableConfig => logic.export(tableConfig))

}
