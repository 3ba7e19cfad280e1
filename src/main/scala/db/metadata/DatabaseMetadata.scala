/*
 * Reads table names, primary keys, imported foreign keys and columns through JDBC DatabaseMetaData
 * and builds one TableMetaData per table, keyed by its lower-cased name. The lazy vals chain, so
 * nothing is queried until allTables or allTableNames is first used, and each lazy query then runs
 * once per instance. A fresh read is saved with TableMetaData.writeMetaData, and allTables tries
 * that store first when useCachedMetadata is set.
 */
package db.metadata

import db.{DbConnection, SelectQueries}
import org.slf4j.LoggerFactory

case class DatabaseMetadata(dbConnection: DbConnection) {
  val logger = LoggerFactory.getLogger(this.getClass)

  // Table metadata keyed case-insensitively; taken from the cache when enabled, read from the database otherwise
  lazy val allTables: scala.collection.SortedMap[String, TableMetaData] =
    // The case-insensitive ordering lets a lookup such as "USERS" find the key "users".
    scala.collection.SortedMap(
      (if (dbConnection.connectionConfig.useCachedMetadata)
        TableMetaData
          .readMetaData(dbConnection.service, dbConnection.environment)
          .getOrElse(tablesMetaData)
      else tablesMetaData).toSeq: _*
    )(Ordering.comparatorToOrdering(String.CASE_INSENSITIVE_ORDER))

  lazy val allTableNames: Seq[String] = storedTableNames.map(_.toLowerCase)

  /**
   * The names as the database stores them, which its key lookups need.
   */
  private lazy val storedTableNames: Seq[String] =
    SelectQueries
      .resultSetAsRows(
        metaData.getTables(metaData.getConnection.getCatalog, null, null, Array("TABLE"))
      )
      .map("table_name")
      .flatten

  private lazy val metaData =
    dbConnection.connection().getMetaData

  private lazy val tablesMetaData: Map[String, TableMetaData] = {
    logger.info("gathering database metadata for ")

    val data = for {
      storedName <- storedTableNames
      table = storedName.toLowerCase
      // skippedTables is checked against the lower-cased name, as in allTableNames.
      if !dbConnection.connectionConfig.skippedTables(table)
    } yield {
      logger.info(table + " ")
      table -> TableMetaData(
        table,
        primaryKeyColumns(storedName),
        foreignKeys(storedName),
        allColumns.filter(_.tableName.toUpperCase == table.toUpperCase)
      )
    }
    logger.info("Done reading metadata")
    // If two stored names lower-case to the same key, toMap keeps the last one.
    val md = data.toMap
    // This runs on every fresh read, so a later instance with useCachedMetadata can skip the
    // database.
    TableMetaData.writeMetaData(dbConnection.service, dbConnection.environment, md)
    md
  }

  private def primaryKeyColumns(table: String): Vector[String] =
    SelectQueries
      .resultSetAsRows(metaData.getPrimaryKeys(metaData.getConnection.getCatalog, null, table))
      .map("column_name")
      .flatten

  private def foreignKeys(table: String): Seq[ForeignKey] =
    SelectQueries
      .resultSetAsRows(
        metaData.getImportedKeys(metaData.getConnection.getCatalog, null, table)
      )
      .map("pkcolumn_name", "pktable_name", "fkcolumn_name", "fk_name")
      .collect {
        // collect drops any row that does not give exactly four values, and distinct then removes
        // repeated rows.
        case Vector(primaryColumn, primaryTable, foreignColumn, name) =>
          // The referenced table is lower-cased to match the keys of allTables.
          ForeignKey(name, primaryColumn, primaryTable.toLowerCase, foreignColumn)
      }
      .distinct

  private lazy val allColumns: Seq[ColumnDescription] =
    // One query over the connection's catalog and schema covers every table, and tablesMetaData
    // filters the result per table.
    SelectQueries
      .resultSetAsRows(
        metaData.getColumns(
          metaData.getConnection.getCatalog,
          metaData.getConnection.getSchema,
          null,
          null
        )
      )
      .map("COLUMN_NAME", "TYPE_NAME", "DATA_TYPE", "TABLE_NAME")
      .map(data => ColumnDescription(data))
      .distinct

}
