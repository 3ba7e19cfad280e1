/*
 * Rewrites an in-memory table column by column: a DataRowsTransformation holds an ordered list of
 * MigrateColumn steps, and each step supplies one output column's description and computes that
 * column's value from a row given as a map of old column name to string value. apply builds the
 * output columns and every output row from the same step list, so descriptions and values stay
 * aligned by position. The step kinds create, rename, transform or keep a column, and the
 * companion overloads fill in defaults such as the type name.
 */
package db

import db.metadata.ColumnDescription
import scala.util.chaining.*

import java.sql.JDBCType

case class DataRowsTransformation(
  transformations: Vector[MigrateColumn] = Vector(),
  newTableName: Option[String] = None,
  keepPreviousColumns: Boolean = false
) {
  /**
   * Steps read the input rows by old column names, and the result carries only the columns the
   * steps produce.
   */
  def apply(dataRows: DataRows) = {
    // With keepPreviousColumns, untouched input columns come first in their original order, then
    // the steps; e.g. columns a,b,c with RenameColumn(b,x) give a,c,x.
    val t =
      (if (keepPreviousColumns)
         // keep only the columns that no transformation reads from
         dataRows.columns.collect {
           case column if !transformations.flatMap(_.oldColumnName).contains(column.name) =>
             KeepColumn(column.name)
         }
       else Vector()) ++ transformations

    // Descriptions are looked up on the input rows, so a missing source column fails here before
    // any row is built.
    val columns = t.map(_.description(dataRows))
    // Renaming the table is the last step, and only when newTableName is set.
    dataRows
      .copy(
        columns = columns,
        data = for (row <- dataRows.data)
        yield t.map(_.transform(dataRows.entry(row)))
      )
      .pipe(dr => newTableName.fold(dr)(dr.rename))
  }
}

sealed trait MigrateColumn {
  def description(rows: DataRows): ColumnDescription
  def transform(data: Map[String, String]): String
  /**
   * None means the step reads no input column, so it never hides one from keepPreviousColumns.
   */
  def oldColumnName: Option[String] = None
}

final case class CreateColumn(
  columnName: String,
  jdbcType: JDBCType,
  typeName: String,
  transformData: Map[String, String] => String
) extends MigrateColumn {
  override def description(rows: DataRows): ColumnDescription =
    // The column gets the input table's name and the given type name as is.
    ColumnDescription(columnName, typeName, jdbcType, rows.tableName)

  override def transform(data: Map[String, String]): String =
    transformData(data)
}

object CreateColumn {
  def apply(
    columnName: String,
    jdbcType: JDBCType,
    transformData: Map[String, String] => String
  ): CreateColumn =
    // The type name defaults to the JDBC type's name, e.g. VARCHAR.
    new CreateColumn(columnName, jdbcType, jdbcType.getName, transformData)
}

final case class RenameColumn(source: String, target: String) extends MigrateColumn {
  override def description(rows: DataRows): ColumnDescription =
    rows
      .column(source)
      .copy(name = target)

  override def transform(data: Map[String, String]): String =
    // Map.apply throws NoSuchElementException if the row lacks the source column.
    data(source)

  override def oldColumnName: Option[String] = Some(source)
}

final case class TransformColumn(
  oldName: String,
  newName: String,
  jdbcType: Option[JDBCType],
  typeName: Option[String],
  transformData: String => String
) extends MigrateColumn {
  override def description(rows: DataRows): ColumnDescription = {
    val oldColumn = rows.column(oldName)
    oldColumn.copy(
      name = newName,
      typeName = typeName.getOrElse(oldColumn.typeName),
      jdbcType = jdbcType.fold(oldColumn.jdbcType)(_.getVendorTypeNumber),
      tableName = rows.column(oldName).tableName
    )
  }

  override def transform(data: Map[String, String]): String =
    transformData(data(oldName))

  override def oldColumnName: Option[String] = Some(oldName)
}

object TransformColumn {
  /**
   * Same name and type; only the values change.
   */
  def apply(columnName: String, transformData: String => String): TransformColumn =
    new TransformColumn(columnName, columnName, None, None, transformData)

  def apply(
    columnName: String,
    jdbcType: JDBCType,
    typeName: String,
    transformData: String => String
  ): TransformColumn =
    new TransformColumn(
      columnName,
      columnName,
      Some(jdbcType),
      Some(typeName),
      transformData
    )

  def apply(
    columnName: String,
    jdbcType: JDBCType,
    transformData: String => String
  ): TransformColumn =
    new TransformColumn(
      columnName,
      columnName,
      Some(jdbcType),
      Some(jdbcType.getName),
      transformData
    )

  def apply(
    oldName: String,
    newName: String,
    jdbcType: JDBCType,
    transformData: String => String
  ): TransformColumn =
    // Renames and retypes at once, with the type name taken from the JDBC type.
    new TransformColumn(oldName, newName, Some(jdbcType), Some(jdbcType.getName), transformData)
}

final case class KeepColumn(columnName: String) extends MigrateColumn {
  override def description(rows: DataRows): ColumnDescription = rows.column(columnName)

  override def transform(data: Map[String, String]): String =
    data(columnName)

  override def oldColumnName: Option[String] = Some(columnName)
}
