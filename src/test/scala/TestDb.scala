import java.sql.DriverManager

import scala.util.Using

/** The tests' MariaDB databases (see src/test/resources/application.conf), filled with a small sample. */
object TestDb {
  val source = "jdbc:mysql://localhost:3306/backend_test"
  val copy = "jdbc:mysql://localhost:3306/backend_test_copy"

  def execute(url: String, statements: String*): Unit =
    Using.resource(DriverManager.getConnection(url, "backend_test", "backend_test")) { c =>
      statements.foreach(sql => Using.resource(c.createStatement())(_.execute(sql)))
    }

  /** The rows of a query, each cell as its text or null. */
  def rows(url: String, sql: String): List[List[String]] =
    Using.resource(DriverManager.getConnection(url, "backend_test", "backend_test")) { c =>
      val rs = c.createStatement().executeQuery(sql)
      Iterator.continually(rs).takeWhile(_.next())
        .map(r => (1 to r.getMetaData.getColumnCount).map(i => r.getString(i)).toList).toList
    }

  /** The server's open connections of the tests' user, once those just closed are gone. */
  def openConnections(): Int = {
    Thread.sleep(300)
    rows(source, "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'backend_test'").head.head.toInt
  }

  /** Customers, their parcels with a foreign key, and comments on either (polymorphic), sample rows or none. */
  def reset(url: String, withRows: Boolean = true): Unit = {
    execute(url,
      "DROP TABLE IF EXISTS comment, parcel, customer, parcel_report, note",
      "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(100))",
      """CREATE TABLE parcel (id INT PRIMARY KEY, customer_id INT, weight INT, created_at DATETIME,
        | FOREIGN KEY (customer_id) REFERENCES customer(id))""".stripMargin,
      "CREATE TABLE comment (id INT PRIMARY KEY, customer_id INT, commentable_type VARCHAR(50), commentable_id INT, text VARCHAR(200))")
    if (withRows) execute(url,
      "INSERT INTO customer VALUES (1, 'Alice'), (2, 'Bob'), (3, 'Carol')",
      """INSERT INTO parcel VALUES (10, 1, 5, '2019-01-01 10:00:00'), (11, 1, 7, '2021-06-01 12:30:00'),
        | (12, 2, 3, '2022-02-02 02:00:00'), (13, NULL, NULL, '2019-03-03 03:00:00')""".stripMargin,
      """INSERT INTO comment VALUES (100, 1, 'Parcel', 10, 'fragile\n\thandle with care \\'),
        | (101, NULL, 'Customer', 2, 'vip'), (102, 3, 'Parcel', 12, 'late')""".stripMargin)
  }
}
