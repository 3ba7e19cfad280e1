/*
 * Writes each row of a DataRows batch into its table, choosing per row whether to insert, update,
 * delete, skip or fail. A row is matched against the database by the values of its table's
 * configured id columns. The table's ExistingIdBehaviour, together with whether a match exists,
 * picks the action, and each action prints one progress character.
 */
package imports

import db.{DataRows, DbConnection}
import org.slf4j.LoggerFactory

import scala.collection.immutable.ListMap

final case class ImportLogic(dbConnection: DbConnection, importConfig: ImportConfig) {

  val logger = LoggerFactory.getLogger(getClass)

  def writeTable(
    dataRows: DataRows
  ): Unit = {

    logger.info(s"processing ${dataRows.data.length} rows for ${dataRows.tableName}")
    dataRows.data.foreach(processRow(_, dataRows))
  }

  private def processRow(values: Vector[String], dataRows: DataRows): Unit = {

    val tableName = dataRows.tableName
    val tableMetaData = dbConnection.tableMetadata(tableName)

    for {
      tableConf <- importConfig.tableConfig(tableName)
      // Tables with no config, or with no id columns, get no writes at all.
      if tableConf.idColumns.nonEmpty
    } {
      val ids = tableConf.idColumns
      val columns = dataRows.columns(ids)
      // Each id column's value is read by its position in the row, so an id column at index 0
      // gives values(0).
      val data = ids.map(i => values(dataRows.columnIndex(i)))
      val columnsAndData = columns.zip(data)
      val valueAlreadyExists = dbConnection.repository.counts(tableName, columnsAndData) > 0

      (tableConf.idBehaviour, valueAlreadyExists) match {
        case (Create, true) =>
          throw FailedImport(tableName, columns.map(_.name).mkString(","), data.mkString(","))

        case (DeleteAndCreate, true) =>
          print("D")
          dbConnection.repository.deleteRow(tableName, columnsAndData)
          dbConnection.repository.insertRow(values, dataRows)

        case (Update, true) =>
          print("U")
          val keys = (tableMetaData.foreignKeys.map(_.foreignColumn) ++ tableMetaData.primaryKeyColumns).toSet
          val mappedValues = ListMap.from(dataRows.columns.zip(values))
          // key columns are left out of the update
          val keylessMappedValues = mappedValues.filterNot(m => keys(m._1.name))
          dbConnection.repository.update(tableName, keylessMappedValues, columnsAndData)

        case (Skip, true) =>
          print(".")

        // Delete matches whether or not the row exists, so it never falls through to the insert
        // case below.
        case (Delete, _) =>
          print("D")
          dbConnection.repository.deleteRow(tableName, columnsAndData)

        // Every other behaviour inserts when no row matches.
        case (_, false) =>
          print("C")
          dbConnection.repository.insertRow(values, dataRows)
      }
    }
  }

}

case class FailedImport(tableName: String, columnName: String, value: String)
  extends RuntimeException(s"a row with $columnName=$value already exists in table $tableName")
