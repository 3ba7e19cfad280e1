package db

/**
 * Description of how an enum appears to JDBC.
 *
 * @param jdbcType the `java.sql.Types` ordinal that this column reports as
 * @param typeName if present, the name of the type as reported by JDBC
 */
final case class EnumRepresentation(jdbcType: Int, typeName: Option[String] = None)
