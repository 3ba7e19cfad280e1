package imports

import db.ConnectionConfig
import pureconfig.ConfigSource
import pureconfig.generic.auto._

/** The root import configuration class specifying the source database and the tables to import.
  *
  * @param connection the connection to the source database
  * @param tables the tables to import
  */
case class ImportConfig(
    connection: ConnectionConfig,
    tables: List[TableConfig] = Nil) {

  /** The table names to import, in lower case. */
  def tableNames: Seq[String] = tables.map(_.tableName.toLowerCase)

  /** The import configuration for the given table, matched case-insensitively. */
  def tableConfig(tableName: String): Option[TableConfig] =
    // The first match wins, so a later entry whose name differs only in case is never returned.
    tables.find(_.tableName.toLowerCase == tableName.toLowerCase)
}

object ImportConfig {
  /**
   * Reads `<service>.<environment>.import` from the default config and throws if it is missing or
   * invalid; omitted `tables` becomes empty.
   */
  def apply(service: String, environment: String): ImportConfig = ConfigSource
    .default
    .at(service)
    .at(environment)
    .at("import")
    .loadOrThrow[ImportConfig]
}
