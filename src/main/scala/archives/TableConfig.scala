/*
 * Names a source table, its filter column and condition, and batch size.
 */
package archives

case class TableConfig(
                        tableName: String,
                        column: String,
                        condition: String,
                        batchSize: Int
                      )
