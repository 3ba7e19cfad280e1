package exports

/**
 * Config parameters of exporting data from one table.
 *
 * @param tableName
 *   db table name.
 * @param columns
 *   columns config (specify this to override the default behavior).
 * @param followKeys
 *   look at foreign keys pointing to the table and export rows with the exported ids.
 * @param onlyFirstRow
 *   export only 1 row.
 * @param maxRowsCount
 *   max number of exported rows.
 * @param idColumnName
 *   custom name of the id table column.
 * @param idValues
 *   explicit values of the id column to export.
 */
case class TableConfig(
    tableName: String,
    columns: Seq[ColumnConfig] = Nil,
    followKeys: Boolean = false,
    onlyFirstRow: Boolean = false,
    maxRowsCount: Option[Int] = None,
    idColumnName: Option[String] = None,
    idValues: Seq[String] = Nil
) {

  /** Custom config of the table id column. */
  def idColumn: Option[ColumnConfig] = idColumnName.flatMap(i => columns.find(_.name.toLowerCase == i.toLowerCase()))

  /** Names of table columns to skip during export. */
  def skipped: Set[String] = (for (c <- columns if !c.export) yield c.name).toSet

}
