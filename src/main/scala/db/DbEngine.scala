package db

/** A database engine reached over JDBC */
sealed trait DbEngine {

  /** This database's escape quote character */
  def escapeQuote: Char

  def driver: String

  /**
   * How this engine's enum columns report their type to JDBC.
   */
  def enumRepresentation: EnumRepresentation
}
