/*
 * Bundles the JDBC URL, credentials and engine; unchanged defaults skip flyway_schema_history and
 * leave useCachedMetadata off.
 */
package db

case class ConnectionConfig(
  url: String,
  user: String,
  password: String,
  engine: DbEngine,
  skippedTables: Set[String] = Set("flyway_schema_history"),
  useCachedMetadata: Boolean = false,
)
