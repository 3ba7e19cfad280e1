/*
 * Tests the export and import entry points end to end against the sample databases, then drive
 * ExportLogic directly with hand-made table configurations. exportSample and ids give the
 * end-to-end tests a fresh export folder and the ids of one exported file. The export helper puts
 * the root TableConfig ahead of any given ones and returns every table reached from it, keyed by
 * table name. Each test resets the source database first, so earlier tests' rows and tables cannot
 * leak in.
 */
import db.{ConnectionConfig, DataRows, DbConnection, MySql}
import db.metadata.{ColumnDescription, Link, TableMetaData}
import exports.{ColumnConfig, ExportConfig, ExportLogic, TableConfig}
import files.ReadWrite
import imports.FailedImport
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExportImportTest {
  /**
   * The folder DbExport writes to for service backendtest and environment testing, which the
   * import tests then read back.
   */
  private val exported = os.pwd / "backendtest" / "testing"

  private def exportSample(): Unit = {
    TestDb.reset(TestDb.source)
    // Clearing the folder first keeps files left by an earlier run from satisfying the assertions.
    os.remove.all(exported)
    DbExport.main(Array("backendtest", "testing"))
  }

  private def ids(table: String): List[String] =
    // map("id") wraps each row's id in its own collection, and flatten joins them into one list of
    // strings.
    ReadWrite.readFile(exported / s"$table.json").map("id").flatten.toList

  @Test def dbExportFollowsLinksBothWaysAndReplacesColumns(): Unit = {
    exportSample()
    // parcel 10, its customer, the customer's other parcel, and the comment on parcel 10 (polymorphic)
    assertEquals(List("10", "11"), ids("parcel"))
    assertEquals(List("100"), ids("comment"))
    // Customer 1 is exported with the name anonymous instead of its stored name, so the export
    // replaces that column's values.
    assertEquals(Vector(Vector("1", "anonymous")), ReadWrite.readFile(exported / "customer.json").data)
    assertTrue(os.exists(exported / "metadata.json"))
  }

  @Test def dbImportAppliesEachIdBehaviour(): Unit = {
    exportSample()
    TestDb.reset(TestDb.copy, withRows = false)
    // The copy was just emptied, so create inserts every exported row; the escaped tab, newline
    // and backslash come back unchanged.
    DbImport.main(Array("backendtest", "create", "backendtest/testing"))
    assertEquals(List(List("10", "1", "5", "2019-01-01 10:00:00"), List("11", "1", "7", "2021-06-01 12:30:00")),
      TestDb.rows(TestDb.copy, "SELECT * FROM parcel ORDER BY id"))
    assertEquals(List(List("fragile\n\thandle with care \\")), TestDb.rows(TestDb.copy, "SELECT text FROM comment"))

    // Each statement diverges the copy from the files: parcel 10 gets customer 2 and weight 99,
    // and both customer 1 and the comment get new text.
    TestDb.execute(TestDb.copy, "INSERT INTO customer VALUES (2, 'Bob')", "UPDATE customer SET name = 'changed'  WHERE id = 1",
      "UPDATE parcel SET customer_id = 2, weight = 99 WHERE id = 10", "UPDATE comment SET text = 'changed'")
    // Running create over rows that are already present fails with FailedImport instead of
    // overwriting them.
    assertThrows(classOf[FailedImport], () => DbImport.main(Array("backendtest", "create", "backendtest/testing")))

    DbImport.main(Array("backendtest", "again", "backendtest/testing"))
    // update leaves the foreign key column alone, skip leaves the row, delete-and-create replaces it
    assertEquals(List(List("10", "2", "5")), TestDb.rows(TestDb.copy, "SELECT id, customer_id, weight FROM parcel WHERE id = 10"))
    assertEquals(List(List("1", "changed"), List("2", "Bob")), TestDb.rows(TestDb.copy, "SELECT * FROM customer ORDER BY id"))
    assertEquals(List(List("fragile\n\thandle with care \\")), TestDb.rows(TestDb.copy, "SELECT text FROM comment"))

    // Passing a single file limits remove to that table, which ends up empty.
    DbImport.main(Array("backendtest", "remove", "backendtest/testing/comment.json"))
    assertEquals(Nil, TestDb.rows(TestDb.copy, "SELECT * FROM comment"))
  }

  private val connection = ConnectionConfig(TestDb.source, "backend_test", "backend_test", MySql)

  private def export(root: TableConfig, config: ExportConfig = ExportConfig(connection)): Map[String, DataRows] = {
    // tableConfig returns the first case-insensitive match, so putting root first makes it win
    // over any config for the same table in config.tables.
    val exportConfig = config.copy(tables = root :: config.tables)
    new ExportLogic(new DbConnection(config.connection, "backendtest", "rules"), exportConfig)
      .ExportLogicForTable(root.tableName).readTableRecursively().map(rows => rows.tableName -> rows).toMap
  }

  @Test def tablesIdFiltersAndRowLimits(): Unit = {
    TestDb.reset(TestDb.source)
    val metadata = new DbConnection(connection, "backendtest", "rules").metadata
    val skipping = ExportConfig(connection.copy(skippedTables = Set("comment")))
    assertEquals(Seq("customer", "parcel"), DbExport.exportedTables(metadata, skipping))
    // An explicit exportedTables list is used as given, even for a table the connection skips.
    assertEquals(Seq("comment"), DbExport.exportedTables(metadata, skipping.copy(exportedTables = Seq("comment"))))
    // The id column is given as ID yet matches id, and only parcels 12 and 13 are read.
    assertEquals(Vector("12", "13"), export(TableConfig("parcel", idColumnName = Some("ID"), idValues = Seq("12", "13")))("parcel").map("id").flatten)
    assertEquals(2, export(TableConfig("parcel", maxRowsCount = Some(2)))("parcel").size)
    // onlyFirstRow wins over a limit of 3, so just one row comes back.
    assertEquals(1, export(TableConfig("parcel", maxRowsCount = Some(3), onlyFirstRow = true))("parcel").size)
    // a linked table keeps its own id filter under a row limit: customer 1's parcels are 10 and 11
    val limitedParcels = TableConfig("parcel", Seq(ColumnConfig("id", None)), maxRowsCount = Some(5), idColumnName = Some("id"), idValues = Seq("10"))
    val customer = TableConfig("customer", followKeys = true, idColumnName = Some("id"), idValues = Seq("1"))
    // Only the root customer follows keys here; parcel's own config from the tables list still
    // limits it to id 10.
    assertEquals(Vector("10"), export(customer, ExportConfig(connection, tables = List(limitedParcels)))("parcel").map("id").flatten)
  }

  @Test def skippedColumnsAndLinks(): Unit = {
    TestDb.reset(TestDb.source)
    val parcel = export(TableConfig("parcel", Seq(ColumnConfig("created_at", None, export = false))),
      ExportConfig(connection, skippedColumns = Set("weight")))("parcel")
    // created_at is dropped by its own column config and weight by the global skip set, leaving id
    // and customer_id in table order.
    assertEquals(Vector("id", "customer_id"), parcel.columns.map(_.name))

    // comment 102 links to customer 3 by a guessed key, to parcel 12 (polymorphic), whose customer 2 has comment 101
    val comment = TableConfig("comment", followKeys = true, idColumnName = Some("id"), idValues = Seq("102"))
    val all = export(comment)
    assertEquals(Vector("2", "3"), all("customer").map("id").flatten.sorted)
    assertEquals(Vector("101", "102"), all("comment").map("id").flatten.sorted)
    // Without guessing, customer 3 is not reached; customer 2 still is, through parcel 12's
    // declared key.
    assertEquals(Vector("2"), export(comment, ExportConfig(connection, guessMissingForeignKeys = false))("customer").map("id").flatten)
    // Not following parcel to customer cuts off customer 2 and comment 101, while customer 3 stays
    // reachable by the guessed key.
    val skipped = export(comment, ExportConfig(connection, skippedLinks = Set(Link("parcel", "customer"))))
    assertEquals(Vector("3"), skipped("customer").map("id").flatten)
    assertEquals(Vector("102"), skipped("comment").map("id").flatten)

    // a polymorphic type naming a table without a primary key gives no link
    TestDb.execute(TestDb.source, "CREATE TABLE note (text VARCHAR(10))", "INSERT INTO comment VALUES (103, NULL, 'Note', 1, 'x')")
    // Comment 103 has no customer and its type names the keyless note table, so comment is the
    // only table exported.
    assertEquals(Set("comment"), export(comment.copy(idValues = Seq("103"))).keySet)
  }

  @Test def cachedMetadataIsReadInsteadOfTheDatabase(): Unit = {
    TestDb.reset(TestDb.source)
    val id = ColumnDescription("id", java.sql.JDBCType.INTEGER, "parcel")
    TableMetaData.writeMetaData("backendtest", "rules", Map("parcel" -> TableMetaData("parcel", Seq("id"), Nil, Seq(id))))
    val cached = export(TableConfig("parcel"), ExportConfig(connection.copy(useCachedMetadata = true)))("parcel")
    // The columns come from the cached metadata, which lists only id, while all 4 parcel rows are
    // still read from the database.
    assertEquals((Vector("id"), 4), (cached.columns.map(_.name), cached.size))
  }

  @Test def filesRoundTripAndFolderSkipsMetadata(): Unit = {
    val folder = os.pwd / "backendtest" / "files"
    os.remove.all(folder)
    val rows = DataRows("note", Vector(ColumnDescription("text", java.sql.JDBCType.VARCHAR, "note")),
      Vector(Vector("two\nlines"), Vector("a\ttab\t"), Vector("back\\slash\\n"), Vector("null")))
    ReadWrite.writeFile("backendtest", "files", rows)
    os.write(folder / "metadata.json", "{}")
    os.write(folder / "notes.txt", "not json")
    // Reading the folder yields just note.json, skipping metadata.json and the non-JSON file, and
    // each value survives unchanged, the text null included.
    assertEquals(Seq(rows), ReadWrite.readFiles("backendtest/files"))
    // A path to one file reads only that file.
    assertEquals(Seq(rows), ReadWrite.readFiles((folder / "note.json").toString))
  }
}
