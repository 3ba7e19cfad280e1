import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ArchiveTest {

  @Test def dbArchiveCopiesOlderRowsWithTheirNulls(): Unit = {
    TestDb.reset(TestDb.source)
    TestDb.reset(TestDb.copy, withRows = false)
    // rows before 2020, one load per row
    DbArchive.main(Array("backendtest"))
    assertEquals(List(List("10", "1", "5", "2019-01-01 10:00:00"), List("13", null, null, "2019-03-03 03:00:00")),
      TestDb.rows(TestDb.copy, "SELECT * FROM parcel ORDER BY id"))
    // tabs, newlines and backslashes within a cell are kept
    assertEquals(List(List("fragile\n\thandle with care \\")), TestDb.rows(TestDb.copy, "SELECT text FROM comment"))
  }
}
