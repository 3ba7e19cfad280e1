package db

case object MySql extends DbEngine {
  /**
   * MySQL quotes identifiers with backticks; double quotes mean strings by default.
   */
  override def escapeQuote: Char = '`'

  override def driver = "com.mysql.cj.jdbc.Driver"

  def enumRepresentation = EnumRepresentation(jdbcType = 1, typeName = Some("CHAR"))
}
