/*
 * Uses the library directly: a query result is written to a file, read back, filtered, reshaped
 * with migrate and loaded into the copy database as a new table. The remaining tests check
 * DataRows column operations on a small in-memory table: order, renaming, case-insensitive names,
 * aggregation and qualified column lookup.
 */
import db.{ConnectionConfig, CreateColumn, DataRows, DbConnection, KeepColumn, MySql, RenameColumn}
import db.metadata.ColumnDescription
import files.ReadWrite
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.JDBCType

class LibraryTest {

  @Test def readReworkAndLoadAnExportedFile(): Unit = {
    TestDb.reset(TestDb.source)
    TestDb.reset(TestDb.copy, withRows = false)
    val source = new DbConnection(ConnectionConfig(TestDb.source, "backend_test", "backend_test", MySql), "backendtest", "library")
    // The query result is aggregated before writing, so parcel.json holds the whole table.
    ReadWrite.writeFile("backendtest", "library", source.repository.sqlSelect("SELECT * FROM parcel").aggregate)

    // the README's example
    val parcels = ReadWrite.readFile(os.pwd / "backendtest" / "library" / "parcel.json")
    val report = parcels
      .filter(row => row("created_at") < "2022")
      .migrate("parcel_report", Vector(
        KeepColumn("id"),
        RenameColumn("weight", "weight_kg"),
        CreateColumn("heavy", JDBCType.VARCHAR, "VARCHAR(3)", row => if (row("weight") != "null" && row("weight").toInt > 6) "yes" else "no")))
    val target = new DbConnection(ConnectionConfig(TestDb.copy, "backend_test", "backend_test", MySql), "backendtest", "library")
    // TestDb.reset drops parcel_report, so creating it again on the next run does not clash.
    target.repository.createAndInsert(report)

    assertEquals(List(List("10", "5", "no"), List("11", "7", "yes"), List("13", null, "no")),
      TestDb.rows(TestDb.copy, "SELECT id, weight_kg, heavy FROM parcel_report ORDER BY id"))

    // a failed query closes its connection
    val open = TestDb.openConnections()
    // openConnections waits before counting, so the closed connection has time to leave the
    // server's process list.
    assertThrows(classOf[java.sql.SQLException], () => source.repository.sqlSelect("SELECT * FROM missing"))
    assertTrue(TestDb.openConnections() <= open)
  }

  private def column(name: String) = ColumnDescription(name, JDBCType.VARCHAR, "t")
  /**
   * Three VARCHAR columns a, b and c with two rows, shared by the tests below.
   */
  private val rows = DataRows("t", Vector(column("a"), column("b"), column("c")), Vector(Vector("1", "2", "3"), Vector("4", "5", "6")))

  @Test def migrateKeepsListedColumnsInOrderAndRenamesReplaceTheirSource(): Unit = {
    // Migrate outputs columns in the order listed and drops b, which is not listed.
    val migrated = rows.migrate("u", Vector(KeepColumn("c"), RenameColumn("a", "x")))
    assertEquals(("u", Vector("c", "x"), Vector(Vector("3", "1"), Vector("6", "4"))),
      (migrated.tableName, migrated.columns.map(_.name), migrated.data))
    // A renamed column moves to the end, after b and c.
    assertEquals(Vector("b", "c", "x"), rows.renameColumn("a", "x").columns.map(_.name))
    // transformColumn also moves b to the end, with the value 2 becoming 2!.
    val transformed = rows.transformColumn("b", _ + "!")
    assertEquals((Vector("a", "c", "b"), Vector("1", "3", "2!")), (transformed.columns.map(_.name), transformed.data.head))
    var counter = 0
    // The value block is evaluated once per row, so the counter gives 1 and then 2, stored as
    // text.
    assertEquals(Vector(Vector("1"), Vector("2")), rows.addColumn("n", JDBCType.INTEGER, { counter += 1; counter }).map("n"))
    // Columns keep the table's order a, c rather than the argument order c, a.
    val filtered = rows.filterColumns("c", "a")
    assertEquals((Vector("a", "c"), Vector("4", "6")), (filtered.columns.map(_.name), filtered.data(1)))
  }

  @Test def filterAndDeleteColumnsIgnoreTheCaseOfNames(): Unit = {
    val stored = DataRows("t", Vector(column("Id"), column("Name"), column("Weight")), Vector(Vector("1", "a", "5")))
    val filtered = stored.filterColumns("id", "weight")
    assertEquals((Vector("Id", "Weight"), Vector(Vector("1", "5"))), (filtered.columns.map(_.name), filtered.data))
    val deleted = stored.deleteColumn("Name")
    assertEquals((Vector("Id", "Weight"), Vector(Vector("1", "5"))), (deleted.columns.map(_.name), deleted.data))
  }

  @Test def aggregateMergesTablesAndDropsDuplicatesAndEmptyParts(): Unit = {
    val other = DataRows("t", rows.columns, Vector(Vector("4", "5", "6"), Vector("7", "8", "9")), Seq("p"))
    // The empty parts are dropped, the two t parts merge, the duplicate row 4,5,6 appears once,
    // and parentTables p is kept.
    val aggregated = DataRows.aggregate(Seq(DataRows("t"), rows, DataRows("empty", rows.columns), other))
    assertEquals(List(("t", Vector("1", "4", "7"), Seq("p"))), aggregated.map(r => (r.tableName, r.map("a").flatten, r.parentTables)))
  }

  @Test def columnIndexTakesTableQualifiedNamesAndNamesTheUnknown(): Unit = {
    // A table prefix and the column name are both matched without regard to case, so T.B finds b
    // at index 1.
    assertEquals(1, rows.columnIndex("T.B"))
    assertEquals(2, rows.columnIndex("C"))
    // A prefix naming another table is rejected, and the message names the lookup and the table.
    val error = assertThrows(classOf[RuntimeException], () => rows.columnIndex("other.b"))
    assertTrue(error.getMessage.startsWith("unknown other.b for t"), error.getMessage)
  }
}
