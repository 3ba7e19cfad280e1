/*
 * Defines the closed set of JDBC database engines as singleton objects, each giving its identifier
 * quote character, driver class name and the way its enum columns report to JDBC.
 */
package db

import java.sql.Types

/** A database engine reached over JDBC */
sealed trait DbEngine {

  /** This database's escape quote character */
  def escapeQuote: Char

  /**
   * Fully qualified class name of the JDBC driver for this engine.
   */
  def driver: String

  def enumRepresentation: EnumRepresentation
}

case object H2Sql extends DbEngine {
  override def escapeQuote: Char = '"'

  override def driver = "org.h2.Driver"

  def enumRepresentation = EnumRepresentation(jdbcType = Types.OTHER, typeName = Some("ENUM"))
}

case object MySql extends DbEngine {
  override def escapeQuote: Char = '`'

  override def driver = "com.mysql.cj.jdbc.Driver"

  def enumRepresentation = EnumRepresentation(jdbcType = Types.CHAR, typeName = Some("CHAR"))
}

case object PostgreSql extends DbEngine {
  override def escapeQuote: Char = '"'

  override def driver = "org.postgresql.Driver"

  /**
   * Unlike the other engines, PostgreSQL leaves typeName empty, so its enums are described only by
   * the VARCHAR JDBC type.
   */
  def enumRepresentation = EnumRepresentation(jdbcType = Types.VARCHAR)
}

case object SqliteSql extends DbEngine {
  override def escapeQuote: Char = '`'

  override def driver = "org.sqlite.JDBC"

  def enumRepresentation = EnumRepresentation(jdbcType = Types.VARCHAR, typeName = Some("TEXT"))
}
