/*
 * Builds and runs UPDATE and DELETE statements on one table, with every value bound as a parameter
 * rather than written into the SQL. Both take their condition from whereStatement and their
 * prepared statement from withStatement.
 */
package db

import db.metadata.ColumnDescription

trait UpdateQueries {  self: RepositoryCommon =>
     def update(
        tableName: String,
        values: Map[ColumnDescription, String],
        where: Vector[(ColumnDescription, String)]
      ): Unit =
        withStatement(
          s"""UPDATE ${escape(tableName)}
                     | SET ${values.keys.map(d => s"${escape(d.name)}= ?").mkString(", ")}
                     | WHERE ${whereStatement(where)}
                     | """.stripMargin
        ) { updateStatement =>
          // The SET placeholders come before the WHERE ones, so the map entries are bound first
          // and the where pairs after them. The keys and values of the same Map iterate in
          // matching order.
          val (columnsName, columnsValues) = where.unzip
          setValues(
            updateStatement,
            values.keys.toList ++ columnsName,
            values.values.toList ++ columnsValues
          )
          updateStatement.executeUpdate()
        }

      def deleteRow(
          tableName: String,
          where: Vector[(ColumnDescription, String)]
      ): Unit = withStatement(
        s"DELETE FROM ${escape(tableName)} WHERE ${whereStatement(where)}"
      ) { deleteStatement =>
        // Each where value is bound at its 1-based position with its column's JDBC type, matching
        // the placeholder order of whereStatement.
        where.zipWithIndex.foreach { case ((column, value), i) =>
          deleteStatement.setObject(i + 1, value, column.jdbcType)
        }
        deleteStatement.executeUpdate()
      }
}
