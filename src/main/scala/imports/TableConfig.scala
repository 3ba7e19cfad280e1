/*
 * Import settings per table: which columns identify a row and how existing rows are handled.
 */
package imports

case class TableConfig(tableName: String, idColumns: List[String] = Nil, idBehaviour: ExistingIdBehaviour = Create)
