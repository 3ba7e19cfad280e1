package archives

import db.ConnectionConfig
import pureconfig._
import pureconfig.generic.auto._

/**
  * Configuration for an archive/restore process
  *
  * @param exportConnection parameters for connecting to the database to export from
  * @param importConnection parameters for connecting to the database to import into
  * @param tables           configuration for exporting individual tables
  */
case class ArchiveConfig(
  exportConnection: ConnectionConfig,
  importConnection: ConnectionConfig,
  tables: List[TableConfig] = Nil
) {
  /**
   * Names come back lowercased, so callers must lowercase before comparing.
   */
  def tableNames: Seq[String] = tables.map(_.tableName.toLowerCase)

  /**
   * Matching ignores case on both sides; if two entries differ only in case, the first listed
   * wins.
   */
  def tableConfig(tableName: String): Option[TableConfig] = tables.find(_.tableName.toLowerCase == tableName.toLowerCase)
}

object ArchiveConfig {
  /**
    * Create archive configuration for a service.
    * Uses the application configuration in application.conf
    *
    * The following values are required:
    * - <service>.archive.export-connection, a ConnectionConfig for the database to export from
    * - <service>.archive.import-connection, a ConnectionConfig for the database to import into
    *
    * The following are optional:
    * - <service>.archive.tables, a list of exporter configurations for tables that require custom handling
    */
  def apply(service: String): ArchiveConfig = {
    val source = ConfigSource.default.at(service).at("archive")
    // Throws when a required value is missing or malformed; an absent tables key yields Nil.
    source.loadOrThrow[ArchiveConfig]
  }
}
