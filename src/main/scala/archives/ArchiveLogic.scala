/*
 * Copies a table's rows between connections: rows read through exportDbConnection are batched, and
 * each batch is loaded through importDbConnection with its elapsed milliseconds logged.
 */
package archives

import db.DbConnection
import org.slf4j.LoggerFactory

final case class ArchiveLogic(
                         importDbConnection: DbConnection,
                         exportDbConnection: DbConnection,
                         archiveConfig: ArchiveConfig
                       ) {
  val logger = LoggerFactory.getLogger(this.getClass)

  def export(tableConfig: TableConfig): Unit = {
    // Column and condition are joined with no separator, so condition must supply any operator or
    // spacing.
    exportDbConnection.repository
      .selectAll(tableConfig.tableName, s"${tableConfig.column}${tableConfig.condition}")
      .batch(tableConfig.batchSize)
      .foreach(rows => {
        val (writeTime, _) = timeMs(importDbConnection.perfRepository.loadBatchMySql(rows))
        logger.info(s"${rows.data.size} rows inserted in ${writeTime} ms")
      })
  }

  /**
   * Runs the by-name block once and returns elapsed wall-clock milliseconds with its result.
   */
  def timeMs[T](code: => T): (Long, T) = {
    val start = System.currentTimeMillis
    val res = code
    val time = System.currentTimeMillis - start
    (time, res)
  }

}
