/*
 * Models filtered tables and the links between them: column value filters build up on a
 * TableFilter, cartesianProduct expands it into one filter per combination of values, and
 * TableLink pairs two filters.
 */
package exports

import db.metadata.{ColumnDescription, TableMetaData}

final case class TableFilter(
    table: String,
    idColumn: String,
    filters: List[ColumnFilter] = Nil
) {

  def withValues(column: ColumnDescription, values: Seq[String]): TableFilter = {
    val filter = ColumnFilter(column, values)
    copy(filters = filter :: filters)
  }

  /**
   * Adds the config's id values as a filter only when the config names an id column, has id values
   * and the metadata knows that column; otherwise returns this unchanged.
   */
  def withId(tableConfig: TableConfig, tableMetaData: TableMetaData): TableFilter =
    tableConfig.idColumn
      .withFilter(_ => tableConfig.idValues.nonEmpty)
      .flatMap { col =>
        tableMetaData
          .column(col.name)
          .map { columnDesc => this.withValues(columnDesc, tableConfig.idValues) }
      }
      .getOrElse(this)

  /** Extracts cartesian product of all filter values For filters (f1 -> ("1" or "2"), f2 -> ("a" or "b")) it will returns ("1", "a"), ("1", "b"), (2, "a"), (2, "b")
    */
  def cartesianProduct: Seq[TableFilter] = {

    @scala.annotation.tailrec
    def cartesianProductRec(moreFilters: List[ColumnFilter], acc: Seq[TableFilter]): Seq[TableFilter] =
      moreFilters match {
        case Nil => acc
        case filter :: tail =>
          // Each value forks every accumulated filter: with f1 ("1","2") then f2 ("a","b"), two
          // partial filters become four, and each lists f2 before f1.
          val newAcc: Seq[TableFilter] = filter.values.flatMap { v =>
            if (acc.isEmpty) List(copy(filters = List(filter.copy(values = Seq(v)))))
            else acc.map(f => f.copy(filters = filter.copy(values = Seq(v)) :: f.filters))
          }
          cartesianProductRec(tail, newAcc)
      }

    // With no filters, the result is this filter alone.
    if (filters.isEmpty) Seq(this) else cartesianProductRec(filters, Nil)
  }

  override def toString: String = s"$table.$idColumn"

}

case class ColumnFilter(column: ColumnDescription, values: Seq[String])

case class TableLink(from: TableFilter, to: TableFilter, reversed: Boolean = false) {
  def reverse: TableLink = TableLink(to, from, reversed = true)
}
