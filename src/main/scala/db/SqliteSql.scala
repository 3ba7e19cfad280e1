package db

case object SqliteSql extends DbEngine {
  /**
   * SQLite also accepts backtick-quoted identifiers, so this matches MySQL's quoting.
   */
  override def escapeQuote: Char = '`'

  override def driver = "org.sqlite.JDBC"

  def enumRepresentation = EnumRepresentation(jdbcType = 12, typeName = Some("TEXT"))
}
