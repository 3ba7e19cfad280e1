/*
 * DataRows holds one table's rows as string vectors whose cells line up by index with the column
 * descriptions, and every operation returns a new copy instead of changing the instance. Column
 * lookups go through columnIndex, which resolves a plain or table-qualified name
 * case-insensitively and caches the position per instance. Adding, renaming and transforming
 * columns are handed to DataRowsTransformation, while filtering, projection, grouping and lookups
 * work directly on the rows. The companion merges instances that share a table name.
 */
package db

import db.metadata.ColumnDescription
import exports.TableFilter
import upickle.default.{ReadWriter, macroRW}

import java.sql.JDBCType

object DataRows {
  implicit val readWriter: ReadWriter[DataRows] = macroRW

  /**
   * Groups are keyed by exact table name, and each takes the columns of its first non-empty
   * member. A group with no non-empty member is dropped. Rows from all members are concatenated
   * and de-duplicated against that one column list, so the members must share a column order for
   * the cells to line up.
   */
  def aggregate(drs: Seq[DataRows]): List[DataRows] =
    drs.groupBy(_.tableName).toList.flatMap { case (table, rows) =>
      rows
        .find(!_.isEmpty)
        .map(relevant =>
          new DataRows(
            table,
            relevant.columns,
            rows.toVector.flatMap(_.data).distinct,
            rows.flatMap(_.parentTables).distinct
          )
        )
    }
}

import Entry._

case class DataRows(
    tableName: String,
    columns: Vector[ColumnDescription] = Vector.empty,
    data: Vector[Vector[String]] = Vector.empty,
    parentTables: Seq[String] = Nil
) {
  self =>

  def size: Int = data.size

  def migrate(
      newTableName: String,
      transformations: Vector[MigrateColumn]
  ): DataRows =
    // Unlike keepAndTransform, this does not ask to keep the previous columns.
    DataRowsTransformation(transformations, Some(newTableName)).apply(self)

  def computeColumn(
      name: String,
      jdbcType: JDBCType,
      transformData: RowEntry => String
  ): DataRows =
    keepAndTransform(CreateColumn(name, jdbcType, transformData))

  def addColumn(
      name: String,
      jdbcType: JDBCType,
      defaultValue: => Any = ""
  ): DataRows = {
    // defaultValue is by-name, so it is evaluated again on every call of the function rather than
    // once.
    computeColumn(name, jdbcType, _ => defaultValue.toString)
  }

  def renameColumn(from: String, to: String) =
    keepAndTransform(RenameColumn(from, to))

  def transformColumn(name: String, f: String => String) =
    keepAndTransform(TransformColumn(name, f))

  def rename(newTableName: String) = copy(
    tableName = newTableName,
    columns = columns.map(_.copy(tableName = newTableName))
  )

  /**
   * These lowercased names are the keys of every RowEntry built here, so callers must read entries
   * with lowercase keys.
   */
  lazy val columnNames = columns.map(_.name.toLowerCase())

  def isEmpty = columns.isEmpty || data.isEmpty

  def replace(columnName: String, value: String): DataRows = {
    copy(data = data.map(_.updated(columnIndex(columnName), value)))
  }

  /**
   * The name must match exactly, including case, or the rows come back unchanged.
   */
  def deleteColumn(name: String): DataRows =
    columns
      .find(_.name == name)
      .fold(this)(col => filterColumns(columnNames.filter(_ != col.name.toLowerCase): _*))

  /**
   * Output cells follow the argument order: for columns a,b,c, map("c","a") yields [c, a] per row.
   */
  def map(columnNames: String*): Vector[Vector[String]] = {
    val indices = columnNames.map(columnIndex).toVector
    data.map(row => indices.map(row))
  }

  def entry(dataRow: Vector[String]): RowEntry =
    columnNames
      .map(columnName =>
        columnName -> dataRow(columnIndex(columnName))
      )
      .toMap

  def map(f: RowEntry => RowEntry): DataRows =
    // Each row is rebuilt by reading f's result under each column name in column order, so any
    // extra keys f adds are dropped.
    copy(data = data.map(row => columnNames.map(f(entry(row)))))

  def filter(f: RowEntry => Boolean): DataRows =
    copy(data = data.filter(row => f(entry(row))))

  def filterV(f: Vector[String] => Boolean): DataRows =
    copy(
      data = data.filter(row => f(row))
    )

  private def keepAndTransform(
      transformations: MigrateColumn*
  ): DataRows =
    DataRowsTransformation(transformations.toVector, keepPreviousColumns = true).apply(self)

  /**
   * Columns that are kept stay in their original order whatever the argument order is:
   * filterColumns("c","a") on a,b,c keeps a,c.
   */
  def filterColumns(columnNames: String*): DataRows = {
    val indices = columnNames.map(columnIndex)
    val filteredData = data.map(row =>
      row.zipWithIndex.collect {
        case (cell, i) if indices.contains(i) => cell
      }
    )
    copy(
      columns = columns.zipWithIndex.collect { case (c, i) if indices.contains(i) => c },
      data = filteredData
    )
  }

  /**
   * Duplicate cell values collapse in toMap, so each distinct value maps to the rows holding it.
   */
  def groupBy(columnName: String): Map[String, DataRows] = {
    val keys = map(columnName).flatten
    val ci = columnIndex(columnName)
    keys.map { (key: String) =>
      key -> this.filterV(row => row(ci)==key)
    }.toMap
  }

  lazy val entries: Vector[Map[String, String]] =
    data.map(row => columnNames.map(cn => cn -> row(columnIndex(cn))).toMap)

  /**
   * Keyed by the raw argument, so "Id" and "id" are cached separately. A failed lookup throws
   * before anything is stored.
   */
  private val columnIndicesCache =
    scala.collection.mutable.Map[String, Int]()

  // accepts either "column" or "table.column", compared case-insensitively
  def columnIndex(column: String): Int =
    columnIndicesCache.getOrElseUpdate(
      column,
      columns.indexWhere { cd =>
        // A name with more than one dot matches neither case and raises a MatchError.
        column.split("\\.") match {
          case Array(col) => cd.name.toLowerCase == col.toLowerCase
          case Array(table, col) =>
            cd.name.toLowerCase == col.toLowerCase && cd.tableName.toLowerCase == table.toLowerCase
        }
      } match {
        case -1 =>
          throw new RuntimeException(
            s"unknown $column for $tableName, known are $columns"
          )
        case idx => idx
      }
    )

  def column(name: String): ColumnDescription =
    columns(columnIndex(name))

  def columns(names: List[String]): Vector[ColumnDescription] =
    names.map(name => column(name)).toVector

  object relevant {
    /**
     * Table names are compared ignoring case. A row stays only if each filter's values contain its
     * cell, so an empty filter list keeps every row. The result is None when nothing remains.
     */
    def unapply(tableFilter: TableFilter): Option[DataRows] = {
      if (tableFilter.table.toUpperCase != tableName.toUpperCase) None
      else {
        val filtered = copy(
          data = data
            .filter(row =>
              tableFilter.filters.forall(f =>
                f.values.contains(row(columnIndex(f.column.name)))
              )
            )
        )
        if (filtered.isEmpty) None else Some(filtered)
      }
    }
  }

  /**
   * A real newline or tab is inserted before each escaped \n or \t, so multi-line values read
   * across lines.
   */
  def toJson: String =
    upickle.default
      .write(this, indent = 2)
      .replaceAll("\\\\n", "\n\\\\n")
      .replaceAll("\\\\t", "\t\\\\t")

  /**
   * Each row may expand to zero or more rows, each one written back in column order.
   */
  def flatMapRows(transformData: RowEntry => Vector[RowEntry]): DataRows =
    copy(
      data = data.flatMap(row =>
        transformData(entry(row)).map(newRow => columnNames.map(newRow))
      )
    )

  /**
   * Returns the first match or None, and keyColumn must be lowercase: lookUp("id", "7", "name")
   * gives the name of the first row whose id is "7".
   */
  def lookUp(keyColumn: String, value: String, resultColumn: String) = {
    data.collectFirst {
      case row if entry(row)(keyColumn) == value => entry(row)(resultColumn)
    }
  }

}
