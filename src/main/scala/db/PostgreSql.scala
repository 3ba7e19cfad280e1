package db

case object PostgreSql extends DbEngine {
  /**
   * Standard SQL identifier quote; quoted names stay case-sensitive in PostgreSQL.
   */
  override def escapeQuote: Char = '"'

  override def driver = "org.postgresql.Driver"

  def enumRepresentation = EnumRepresentation(jdbcType = 12)
}
