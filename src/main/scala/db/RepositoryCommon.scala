/*
 * Shared JDBC helpers for the query traits: each statement runs on a fresh connection from the
 * factory, and both are closed when the callback ends. Callers build SQL with placeholders through
 * the clause builders, then bind string values by column type in the same order.
 */
package db

import java.sql.{Connection, PreparedStatement, Types}

import db.metadata._
import exports._

import scala.util.Using

trait RepositoryCommon {

  // Length of a timestamp without fractional seconds, e.g. "yyyy-MM-dd HH:mm:ss"
  private val DATE_FIELD_LENGTH: Int = "2015-03-19 17:21:26".length

  /**
   * For statements that return no rows; the affected-row count is discarded.
   */
  def executeQuery(sqlQuery: String): Unit = withStatement(sqlQuery) { _.executeUpdate() }

  /**
   * The connection is closed even if f throws, so f must not return anything that reads from it
   * later, such as a lazy result cursor.
   */
  def withConnection[E](f: Connection => E): E = Using.resource(connection())(f)

  def withStatement[E](sql: String)(f: PreparedStatement => E): E = withConnection { c =>
    Using.resource(c.prepareStatement(sql)) { preparedStatement =>
      f(preparedStatement)
    }
  }

  def connection: () => Connection

  /**
   * Only column names are used; the paired values must be bound in the same order, e.g. columns a,
   * b give a = ? AND b = ? with engine quotes.
   */
  def whereStatement(where: Vector[(ColumnDescription, String)]): String = {
    where.map { case (description, _) =>
      s"${escape(description.name)} = ?"
    }.mkString(" AND ")
  }

  /**
   * JDBC indices are 1-based, hence i + 1; values must be at least as long as columns, or
   * values(i) throws.
   */
  def setValues(preparedStatement: PreparedStatement, columns: Seq[ColumnDescription], values: Seq[String]): Unit = {
    columns.indices.map { i =>
      (i, values(i))
    }.foreach {
      // The literal text null in any case is bound as SQL NULL instead of a string.
      case (i, value) if value.toLowerCase() == "null" =>
        preparedStatement.setNull(i + 1, Types.NULL)
      case (i, value) =>
        setValue(value, i, columns(i), preparedStatement)
    }
  }

  private def setValue(value: String, i: Int, columnDescription: ColumnDescription, preparedStatement: PreparedStatement): Unit = {
    val columnType = columnDescription.jdbcType
    if (columnDescription.isArray) {
      // Strip the surrounding braces of the array literal
      val elements = value.tail.init
      val strings: Array[AnyRef] =
        if (elements.isBlank)
          Array()
        else
          elements.split(",").asInstanceOf[Array[AnyRef]]
      // The element type name drops the first character of the column's type name.
      val array = preparedStatement.getConnection.createArrayOf(columnDescription.typeName.tail, strings)
      preparedStatement.setArray(i + 1, array)
    } else if (columnDescription.isTimestamp) {
      // Keeps the first 19 characters and swaps T, e.g. 2015-03-19T17:21:26.5Z becomes 2015-03-19
      // 17:21:26.
      preparedStatement.setObject(i + 1, value.take(DATE_FIELD_LENGTH).replace("T", " "), columnType)
    } else if (columnDescription.isPgEnum) {
      preparedStatement.setObject(i + 1, value, Types.OTHER)
    } else {
      preparedStatement.setObject(i + 1, value, columnType)
    }
  }

  def whereInClause(filters: List[ColumnFilter]): String = {
    // No filters gives an empty string, so callers can append it unconditionally.
    if (filters.isEmpty) "" else
      "WHERE " + filters.map { filter =>
        s"${escape(filter.column.name)} in ( ${Seq.fill(filter.values.size)("?").mkString(", ")} )"
      }.mkString(" AND ")
  }

  def escape(name: String): String = s"${config.engine.escapeQuote}$name${config.engine.escapeQuote}"

  def config: ConnectionConfig
}
