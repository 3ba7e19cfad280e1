/*
 * Checks the schema drawer: DbSchema takes its connection from command-line options,
 * DbSchemaConfig from the service's configuration, and each writes schema.md under the service and
 * environment folder. A drawing has a table block per table, with primary key columns underlined,
 * and one arrow per link, labelled with the constraint name or guessed. Tests cover MySQL,
 * mixed-case names, an H2 file database and engine-name parsing.
 */
import db.{MySql, PostgreSql, SqliteSql}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SchemaTest {

  private def assertDrawn(schema: String): Unit = {
    // Declared keys are labelled with their constraint name, while links inferred from column
    // names, including the polymorphic commentable_id, are labelled guessed.
    assertTrue(schema.contains("table(parcel) {\n  <u>id</u> INT\n  customer_id INT\n  weight INT\n  created_at DATETIME\n}"), schema)
    assertTrue(schema.contains("parcel::customer_id --> customer::id : parcel_ibfk_1"), schema)
    assertTrue(schema.contains("comment::customer_id --> customer::id : guessed"), schema)
    assertTrue(schema.contains("comment::commentable_id --> parcel::id : guessed"), schema)
  }

  @Test def dbSchemaDrawsTablesKeysAndLinks(): Unit = {
    TestDb.reset(TestDb.source)
    os.remove.all(os.pwd / "backendtest" / "drawn")
    DbSchema.main(Array("-s", "backendtest", "-u", TestDb.source, "-l", "backend_test", "-p", "backend_test", "-g", "MySQL", "-e", "drawn"))
    assertDrawn(os.read(os.pwd / "backendtest" / "drawn" / "schema.md"))
  }

  @Test def dbSchemaConfigDrawsTheConfiguredDatabase(): Unit = {
    TestDb.reset(TestDb.source)
    os.remove.all(os.pwd / "backendtest" / "testing")
    DbSchemaConfig.main(Array("-s", "backendtest", "-e", "testing"))
    assertDrawn(os.read(os.pwd / "backendtest" / "testing" / "schema.md"))
  }

  @Test def dbSchemaFindsTheKeysOfMixedCaseTablesOverOneConnection(): Unit = {
    TestDb.execute(TestDb.copy, "DROP TABLE IF EXISTS Box, Shelf", "CREATE TABLE Shelf (Id INT PRIMARY KEY)",
      "CREATE TABLE Box (Id INT PRIMARY KEY, ShelfRef INT, FOREIGN KEY (ShelfRef) REFERENCES Shelf(Id))")
    val open = TestDb.openConnections()
    // The engine is given in lower case here and as MySQL above, so its matching ignores case.
    DbSchema.main(Array("-s", "backendtest", "-u", TestDb.copy, "-l", "backend_test", "-p", "backend_test", "-g", "mysql", "-e", "mixed"))
    // Reading the tables and keys may open at most one new connection.
    assertTrue(TestDb.openConnections() - open <= 1)
    val schema = os.read(os.pwd / "backendtest" / "mixed" / "schema.md")
    // The table name is drawn in lower case, while column names and the constraint name keep their
    // case.
    assertTrue(schema.contains("table(shelf) {\n  <u>Id</u> INT\n}"), schema)
    assertTrue(schema.contains("box::ShelfRef --> shelf::Id : Box_ibfk_1"), schema)
  }

  @Test def dbSchemaDrawsOnlyAnH2DatabasesOwnTables(): Unit = {
    val folder = os.pwd / "backendtest" / "h2"
    os.remove.all(folder)
    // An H2 file database in the output folder with lower-cased names, created on first
    // connection.
    val url = s"jdbc:h2:${folder / "shop"};DATABASE_TO_LOWER=TRUE"
    TestDb.execute(url,
      "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(100))",
      "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, FOREIGN KEY (customer_id) REFERENCES customer(id))")
    DbSchema.main(Array("-s", "backendtest", "-u", url, "-l", "backend_test", "-p", "backend_test", "-g", "h2", "-e", "h2"))
    val schema = os.read(folder / "schema.md")
    // Exactly two table blocks means none of H2's own system tables are drawn.
    assertEquals(2, "(?m)^table\\(".r.findAllIn(schema).size, schema)
    assertTrue(schema.contains("table(orders) {\n  <u>id</u> integer\n  customer_id integer\n}"), schema)
    // H2 names the key itself, so only the CONSTRAINT_ prefix is matched.
    assertTrue("orders::customer_id --> customer::id : CONSTRAINT_\\w+\n".r.findFirstIn(schema).isDefined, schema)
  }

  @Test def engineTokenIsAPrefixOfTheFirstMatchingEngine(): Unit = {
    // A token picks the first engine, in the order given by the error message, whose name it
    // prefixes, so s alone picks SqliteSql.
    assertEquals(Right(PostgreSql), DbSchema.dbEngineReader.read(Seq("postgres")))
    assertEquals(Right(SqliteSql), DbSchema.dbEngineReader.read(Seq("s")))
    assertEquals(Right(MySql), DbSchema.dbEngineReader.read(Seq("mysql")))
    val error = assertThrows(classOf[Exception], () =>
      DbSchema.main(Array("-s", "backendtest", "-u", TestDb.source, "-p", "x", "-g", "oracle", "-e", "drawn")))
    // An unknown engine makes main fail with a message listing the accepted engines.
    assertTrue(error.getMessage.contains("Invalid DbEngine"), error.getMessage)
    assertTrue(error.getMessage.contains("SqliteSql$,MySql$,PostgreSql$,H2Sql$"), error.getMessage)
  }
}
