package db

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.sql.PreparedStatement

import com.mysql.cj.jdbc.{JdbcConnection, JdbcStatement}
import db.metadata.ColumnDescription

/**
 * Mixed only into RepositoryCommon, which supplies the connection, statement, escaping and
 * setValues helpers.
 */
trait InsertQueries { this: RepositoryCommon =>
  def createAndInsert(rows: DataRows): Unit = {
    createTable(rows.tableName, rows.columns)
    insertBatch(rows)
  }

  def createTable(tableName: String, columns: Seq[ColumnDescription]): Unit =
    executeQuery(
      columns.map(c => s"${escape(c.name)} ${c.typeName}").mkString(s"CREATE TABLE IF NOT EXISTS ${escape(tableName)} (", ",", ")")
    )

  def insertBatch(dataRows: DataRows): Unit =
    withConnection { c =>
      // Autocommit off so all rows commit once; if executeBatch throws, commit is never reached.
      c.setAutoCommit(false)

      val insertStatement: PreparedStatement = c.prepareStatement(
        s"""INSERT INTO ${escape(dataRows.tableName)}
           | ${dataRows.columns.map(c => escape(c.name)).mkString("(", ", ", ")")}
           | VALUES ( ${Seq.fill(dataRows.columns.length)("?").mkString(", ")} ) """.stripMargin
      )
      dataRows.data.foreach { values =>
        setValues(insertStatement, dataRows.columns, values)
        insertStatement.addBatch()
      }
      insertStatement.executeBatch()
      c.commit()
    }

  def loadBatchMySql(dataRows: DataRows): Unit = {
    withConnection { c =>
      val loadStatement =
        // The MySQL connection type gives setLocalInfileInputStream; local infile must be allowed,
        // as perfConnection sets.
        c.unwrap(classOf[JdbcConnection]).createStatement()

      val loadData =
        s"""LOAD DATA LOCAL INFILE '' INTO TABLE ${escape(dataRows.tableName)}
           | CHARACTER SET UTF8 FIELDS TERMINATED BY '\t' ENCLOSED BY ''
           | ESCAPED BY '\\\\' LINES TERMINATED BY '\n'  STARTING BY ''
           | ${dataRows.columns.map(c => escape(c.name)).mkString("(", ", ", ")")} """.stripMargin

      // Tab between fields, newline between rows, matching the FIELDS and LINES clauses: rows
      // (1,a),(2,b) give "1\ta\n2\tb".
      // A "null" cell, in any case, is written \N, which LOAD DATA reads as NULL; backslashes, tabs
      // and newlines within a cell are escaped with the ESCAPED BY backslash.
      val s: String = dataRows.data.map(_.map(cell => if (cell.toLowerCase() == "null") "\\N"
        else cell.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")).mkString("\t")).mkString("\n")

      // The rows are streamed from memory in place of the (empty) local file name
      loadStatement
        .asInstanceOf[JdbcStatement]
        .setLocalInfileInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)))
      loadStatement.execute(loadData)
    }
  }

  def insertRow(values: Vector[String], dataRows: DataRows): Unit = insertRow(values, dataRows.tableName, dataRows.columns)
  /**
   * Placeholders are counted from values and names from columns, so both need the same length.
   */
  def insertRow(values: Vector[String], tableName: String, columns: Vector[ColumnDescription]): Unit =
    withStatement(
      s"""INSERT INTO ${escape(tableName)}
                     | ${columns.map(c => escape(c.name)).mkString("(", ", ", ")")}
                     | VALUES ( ${Seq.fill(values.length)("?").mkString(", ")} ) """.stripMargin
    ) { s =>
      setValues(s, columns, values)
      s.executeUpdate()
    }

}
