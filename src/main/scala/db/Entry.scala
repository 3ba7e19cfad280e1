/*
 * Row type mapping column names to string values, plus a helper rewriting one named column's
 * value.
 */
package db

object Entry {
  type RowEntry = Map[String, String]

  implicit class RowEntryOps(entry: RowEntry) {
    def changeField(fieldName: String, transform: String => String) =
      entry.map {
        case (key, value) if key == fieldName => (fieldName, transform(value))
        case (key, value)                     => (key, value)
      }
  }
}
