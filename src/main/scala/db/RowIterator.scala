/*
 * Wraps a single-pass row iterator, either collected whole or cut into batches.
 */
package db

import db.metadata._

case class RowIterator(rows: Iterator[Vector[String]], columns: Vector[ColumnDescription], tableName: String) {
  def aggregate: DataRows = DataRows(tableName, columns, rows.toVector)

  /**
   * Consumes rows; the last batch may be smaller than size.
   */
  def batch(size: Int): Iterator[DataRows] = rows.grouped(size).map { group =>
    DataRows(tableName, columns, group.toVector)
  }
}
