package db.metadata

import upickle.default.macroRW

import java.sql.{JDBCType, Types}

case class ColumnDescription(name: String, typeName: String, jdbcType: Int, tableName: String) {
  def isArray: Boolean = jdbcType == Types.ARRAY

  def isTimestamp: Boolean = jdbcType == Types.TIMESTAMP

  // Postgres enums are reported as Types.VARCHAR,
  // so the only way to distinguish them is typeName.
  def isPgEnum: Boolean = {
    val varcharTypeNames = List("VARCHAR", "CHARACTER VARYING")
    // Prefix match also covers lengths like "VARCHAR(255)"; uppercasing ignores case.
    val isVarcharType = varcharTypeNames.exists(typeName.toUpperCase().startsWith)
    jdbcType == Types.VARCHAR && !isVarcharType
  }
}

object ColumnDescription {
  /**
   * Uses the JDBC type's own name, so a VARCHAR built here never counts as a Postgres enum.
   */
  def apply(name: String, jdbcType: JDBCType, tableName: String): ColumnDescription = {
    new ColumnDescription(
      name = name,
      typeName = jdbcType.getName,
      jdbcType = jdbcType.getVendorTypeNumber,
      tableName = tableName
    )
  }

  def apply(name: String, typeName: String, jdbcType: JDBCType, tableName: String): ColumnDescription = {
    new ColumnDescription(
      name = name,
      typeName = typeName,
      jdbcType = jdbcType.getVendorTypeNumber,
      tableName = tableName
    )
  }

  // Expects the fields in order: name, type name, JDBC type code, table name
  def apply(data: Seq[String]): ColumnDescription = {
    // Throws with fewer than four fields or a non-integer third field; extra fields are ignored.
    new ColumnDescription(
      name = data.head,
      typeName = data(1),
      jdbcType = data(2).toInt,
      tableName = data(3)
    )
  }

  implicit val readWriter: upickle.default.ReadWriter[ColumnDescription] = macroRW
}
