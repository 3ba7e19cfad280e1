/*
 * Runs SELECT statements over JDBC and turns their result sets into rows of strings. The rows are
 * either read fully into DataRows or streamed lazily through a RowIterator. The companion object
 * holds the shared reading steps: iterateRows walks the cursor and closes the ResultSet at the
 * end, describeColumns reads the column metadata, and resultSetAsRows combines the two with an
 * optional row limit. The trait is mixed into RepositoryCommon and builds the SQL text. It binds
 * filter values by position with each column's JDBC type, then hands the result set to those
 * helpers.
 */
package db

import java.sql.{PreparedStatement, ResultSet, ResultSetMetaData}

import db.metadata.{ColumnDescription, PolymorphicColumnPair, TableMetaData}
import exports.{ColumnFilter, TableConfig, TableFilter }
import scala.util.chaining._

object SelectQueries {

    /**
     * The table name of the whole result comes from the metadata of its first column.
     */
    def resultSetAsRows(resultSet: ResultSet, limit: Option[Int] = None): DataRows = {
        val metaData = resultSet.getMetaData
        val columns = describeColumns(metaData)
        DataRows(
            columns.head.tableName,
            columns,
            readRows(resultSet, limit, metaData.getColumnCount)
        )
    }

    /**
     * The limit is applied lazily with take, so with Some(2) the cursor is advanced for at most
     * two rows and later rows are never fetched.
     */
    private def readRows(resultSet: ResultSet, limit: Option[Int], columnsCount: Int): Vector[Vector[String]] = {
        iterateRows(resultSet, columnsCount).pipe { it =>
            limit.fold(it)(n => it.take(n))
        }.toVector
    }

    private def iterateRows(resultSet: ResultSet, columnsCount: Int): Iterator[Vector[String]] =
        // Each unfold step moves the cursor one row and reads every column with a 1-based JDBC
        // index, hence c + 1. SQL NULL becomes the text "null" and any other value its toString,
        // so a row (5, NULL) gives Vector("5", "null").
        Iterator.unfold(resultSet) { rs =>
            if(rs.next()) {
                Some(
                    Vector.tabulate(columnsCount) { c =>
                        Option(rs.getObject(c + 1)).fold("null")(_.toString)
                    },
                    rs
                )
            } else {
                // This is reached only when next returns false, after the last row has been
                // consumed.
                rs.close()
                None
            }
        }
    

    /**
     * Builds one ColumnDescription per result column, reading each 1-based index from the same
     * metadata.
     */
    private def describeColumns(metaData: ResultSetMetaData): Vector[ColumnDescription] = {
        Vector.tabulate(metaData.getColumnCount) { c =>
            ColumnDescription(
                name = metaData.getColumnName(c + 1),
                typeName = metaData.getColumnTypeName(c + 1),
                jdbcType = metaData.getColumnType(c + 1),
                tableName = metaData.getTableName(c + 1),
            )
          }
    }
}
trait SelectQueries { self: RepositoryCommon =>
 
    def sqlSelect(query: String): RowIterator = {
        val c         = connection()
        try {
          val statement = c.prepareStatement(query)
          // MySQL streams rows one by one only with this fetch size
          config.engine match {
            case MySql => statement.setFetchSize(Integer.MIN_VALUE)
            case _     => ()
          }

          val resultSet = statement.executeQuery()
          val columns = SelectQueries.describeColumns(resultSet.getMetaData)
          // closes the statement and the connection once all rows are read
          val dataIterator = SelectQueries
            .iterateRows(resultSet, columns.size)
            .pipe { it =>
              // The inner iterator closes the result set on its last step, and this wrapper then
              // closes the statement and finally the connection.
              Iterator.unfold(it) { it =>
                if (it.hasNext) {
                  Some((it.next(), it))
                } else {
                  statement.close()
                  c.close()
                  None
                }
              }
            }
          // No row is read until the caller iterates, and the resources are released only if the
          // caller drains the iterator to its end.
          new RowIterator(dataIterator, columns, columns.head.tableName)
        } catch {
          // no rows will be read to close them, so a failed query closes them here
          case e: Throwable =>
            c.close()
            throw e
        }
    }

    def selectAll(tableName: String, condition: String): RowIterator = 
        sqlSelect(
            s"""SELECT * FROM $tableName
                 |WHERE $condition
                 |""".stripMargin
        )

    def select(columns: Seq[String], tableFilter: TableFilter, tableConfig: Option[TableConfig], tableMetaData: TableMetaData): DataRows = {
        // onlyFirstRow wins over maxRowsCount, so onlyFirstRow true with maxRowsCount Some(50)
        // gives a limit of Some(1).
        val onlyFirstRow = tableConfig.exists(_.onlyFirstRow)
        val rowsLimit = if(onlyFirstRow) Some(1) else tableConfig.flatMap(_.maxRowsCount)
        val filter = tableConfig.fold(tableFilter)(tableFilter.withId(_, tableMetaData))
        rowsLimit match {
            case Some(maxRows) => 
                // With a limit, each filter from cartesianProduct runs as its own query with LIMIT
                // maxRows, and the results are merged by DataRows.aggregate. If nothing comes
                // back, the result is an empty DataRows for the filter's table.
                val rows = filter.cartesianProduct.map(selectRows(columns, _, Some(maxRows)))
                DataRows.aggregate(rows).headOption.getOrElse(DataRows(filter.table))
            case None => 
                // Without a limit, a single query carries all filter values.
                selectRows(columns, filter, None)
        }         
    }

    def counts(tableName: String, where: Vector[(ColumnDescription, String)]): Int =
        withStatement(
            s"SELECT COUNT(*) FROM ${escape(tableName)} WHERE ${whereStatement(where)}"
        ){countStatement =>
            // The values are bound in the same order as whereStatement lists the columns, and the
            // count is read from the first row's first column.
            setValues(countStatement, where.map(_._1), where.map(_._2))
            val rs = countStatement.executeQuery()
            rs.next()
            rs.getInt(1)
        }

    def selectTargets(polymorphicColumnPair: PolymorphicColumnPair): Seq[String] = 
        withStatement(
            s""" SELECT DISTINCT ${escape(polymorphicColumnPair.typeColumn.name)}
                     | FROM ${escape(polymorphicColumnPair.table)}
                     | WHERE ${escape(polymorphicColumnPair.typeColumn.name)} IS NOT NULL""".stripMargin
        ){statement =>
            val resultSet = statement.executeQuery()
            // The distinct non-null type values are read fully into DataRows, and then the type
            // column's values are taken out.
            SelectQueries.resultSetAsRows(resultSet).map(polymorphicColumnPair.typeColumn.name).flatten
        }

    private def selectRows(columns: Seq[String], tableFilter: TableFilter, limit: Option[Int]):DataRows =
        withStatement(
            s""" SELECT ${columns.map(escape).mkString(", ")}
                     | FROM ${escape(tableFilter.table)}
                     | ${whereInClause(tableFilter.filters)}
                     | ${limit.fold("")(l => s"LIMIT $l")}""".stripMargin
        ) {statement =>
            filter(statement, tableFilter.filters)
            val resultSet = statement.executeQuery()

            SelectQueries.resultSetAsRows(resultSet)
        }

    private def filter(preparedStatement: PreparedStatement, filters: List[ColumnFilter]):Unit = {
        // Each filter's values are flattened into one positional list. For example, filters a (1,
        // 2) and b (3) bind a=1 at 1, a=2 at 2 and b=3 at 3, so whereInClause must emit its
        // placeholders in the same order.
        for (((column, value), index) <- filters.flatMap(f => f.values.map(v => (f.column, v))).zipWithIndex)
            preparedStatement.setObject(index + 1, value, column.jdbcType)
    }
   
}
