package exports

import db.ConnectionConfig
import db.metadata.Link
import pureconfig.ConfigSource
import pureconfig.generic.auto._

/** The root export configuration class specifying the source database and the tables to export.
  *
  * @param connection the connection to the source database
  * @param exportedTables the tables to export, every table but the connection's skipped ones when empty
  * @param tables the tables that need a custom export
  * @param skippedColumns columns left out of every table
  * @param skippedLinks links not followed, as regular expressions on their tables
  * @param guessMissingForeignKeys also follow links guessed from column names
  */
case class ExportConfig(
    connection: ConnectionConfig,
    exportedTables: Seq[String] = Nil,
    tables: List[TableConfig] = Nil,
    skippedColumns: Set[String] = Set.empty,
    skippedLinks: Set[Link] = Set.empty,
    guessMissingForeignKeys: Boolean = true) {

  /** The export configuration for the given table, matched case-insensitively. */
  def tableConfig(tableName: String): Option[TableConfig] =
    tables.find(_.tableName.toLowerCase == tableName.toLowerCase)
}

object ExportConfig {
  /**
   * Reads `<service>.<environment>.export` from the default config and throws if it is missing or
   * invalid.
   */
  def apply(service: String, environment: String): ExportConfig = ConfigSource
    .default
    .at(service)
    .at(environment)
    .at("export")
    .loadOrThrow[ExportConfig]
}
