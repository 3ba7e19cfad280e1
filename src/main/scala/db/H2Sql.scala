package db

case object H2Sql extends DbEngine {
  override def escapeQuote: Char = '"'

  override def driver = "org.h2.Driver"

  /**
   * Of these engines, only H2 names a native ENUM type.
   */
  def enumRepresentation = EnumRepresentation(jdbcType = 1111, typeName = Some("ENUM"))
}
