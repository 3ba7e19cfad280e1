/*
 * Immutable record of a name, optional replaceWith string and export flag, which defaults to true.
 */
package exports

case class ColumnConfig(
                       name: String,
                       replaceWith: Option[String],
                       export: Boolean = true
                       )
