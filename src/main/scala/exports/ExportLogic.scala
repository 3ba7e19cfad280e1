package exports

import db.*
import db.metadata.{ColumnDescription, GuessedMetadata, TableMetaData}
import org.slf4j.LoggerFactory

import scala.annotation.tailrec

/* actual export */
final case class ExportLogic(dbConnection: DbConnection, exportConfig: ExportConfig) {

  /** links between tables, guessed from DB metadata
    */
  val links: Seq[TableLink] = {
    val metadata = dbConnection.metadata
    GuessedMetadata(metadata, exportConfig.connection.skippedTables, exportConfig.skippedLinks, exportConfig.guessMissingForeignKeys).links
  }

  /** retrieve data
    *
    * @param tableName the name of the root table
    */
  case class ExportLogicForTable(tableName: String) {

    val tableConfig: Option[TableConfig] = exportConfig.tableConfig(tableName)
    val tableMetaData: TableMetaData = dbConnection.metadata.allTables(tableName)

    val logger = LoggerFactory.getLogger(ExportLogicForTable.this.getClass)

    /**
     * Lazy so the root query runs once, shared by explored and readTableRecursively.
     */
    lazy val tableContent: DataRows = {
      val maybeFilterOnIds: Option[(ColumnDescription, Seq[String])] =
        for {
          config <- exportConfig.tableConfig(tableName)
          id <- config.idColumnName
          if config.idValues.nonEmpty
          // Case-insensitive match among non-skipped columns; if the id column is absent or
          // skipped, no filter applies and the whole table is selected.
          column <- columns.find(_.name.toLowerCase == id.toLowerCase)
        } yield (column, config.idValues)

      val columnFilter: List[ColumnFilter] =
        maybeFilterOnIds.map{ case (cd, values) => ColumnFilter(cd, values)}.toList
      dbConnection.repository.select(columns.map(_.name), TableFilter(tableName, null, columnFilter), tableConfig, tableMetaData)
    }

    /** primary key values of the table content, considered as already explored
      */
    lazy val explored: Seq[ExploredData] =
      // Seeds the explored set with the root table's key values so links leading back to the root
      // don't fetch those rows again; only the first matching primary key column is used.
      tableMetaData.columns
        .find(c => tableMetaData.primaryKeyColumns.exists(_.toLowerCase == c.name.toLowerCase))
        .fold(Vector.empty[ExploredData])(id => tableContent.map(id.name).flatten.map(data => ExploredData(tableName, id.name, data)))

    /** browse table, following rows to attach
      * @return rows of the table and rows attached to them
      */
    def readTableRecursively(): Seq[DataRows] = {
      /** follow related data recursively
        * @param newRows new rows retrieved to follow
        * @param acc accumulated rows retrieved
        * @param explored already seen data (to avoid loops)
        * @return all rows retrieved
        */
      @tailrec
      def readRec(newRows: List[DataRows], acc: Seq[DataRows], explored: Set[ExploredData] = Set.empty): Seq[DataRows] = newRows match {
        case Nil =>
          acc
        // Empty results are dropped without following their links.
        case head :: tail if head.size == 0 =>
          logger.debug(s"skipping empty ${head.tableName}")
          readRec(tail, acc, explored)
        case head :: tail =>
          logger.info(s"exploring ${head.tableName} (${head.data.size} rows), with ${tail.map(_.tableName)} next")
          val (nextRows, newExplored) = {
            // A new instance for the head's table, so that table's own columns and config drive
            // the follow-up queries.
            ExportLogicForTable(head.tableName).followLinks(explored)(head).unzip
          }
          // Merging with the pending tail and the accumulator groups rows by table, and growing
          // the explored set stops revisits, so the recursion ends once links yield only known
          // keys.
          readRec(DataRows.aggregate(nextRows ++ tail), DataRows.aggregate(acc ++ nextRows), explored ++ newExplored.flatten)
      }

      val all = {
        // Without followKeys only the root table is exported, still anonymized.
        if (exportConfig.tableConfig(tableName).exists(_.followKeys))
          readRec(List(tableContent), Seq(tableContent), explored.toSet)
        else Seq(tableContent)
      }
      all.foreach(rows => logger.info(s"${rows.data.size} rows from ${rows.tableName} (links from ${rows.parentTables.mkString(",")})"))
      all.map(replaceForAnonymity)
    }

    /** follow links
      * @param dataRows initial rows
      * @param explored foreign keys already read
      * @return rows "attached", and keys followed
      */
    private def followLinks(explored: Set[ExploredData])(dataRows: DataRows): Seq[(DataRows, Set[ExploredData])] =
      if (!dataRows.isEmpty)
        links.collect {
          // Only links that the relevant extractor matches for these rows are followed, using the
          // rows it binds.
          case link @ TableLink(from @ dataRows.relevant(rows), to, _) =>
            logger.info(s"follow link $from -> $to")
            ExportLogicForTable(to.table).followLink(rows, link, explored)
        }
      else Nil

    /** follow one link
      * @param originals initial rows
      * @param link link to follow
      * @param explored foreign keys already red
      * @return rows found by following this link, and keys followed
      */
    private def followLink(originals: DataRows, link: TableLink, explored: Set[ExploredData]): (DataRows, Set[ExploredData]) = {
      val column = columns.find(_.name == link.to.idColumn).getOrElse(throw new RuntimeException(s"Unknown column ${link.from.idColumn} in $tableName"))
      // Duplicate values and the literal string "null" are dropped before querying.
      val askedValues: Seq[String] = originals.map(link.from.idColumn).flatten.distinct.filter(_ != "null")
      /* check if something has already been red from this table and column */
      val neededValues = askedValues.filter(v => !explored(ExploredData(tableName, column.name, v)))
      val found: DataRows =
        if (neededValues.nonEmpty) {
          val rows = dbConnection.repository.select(columns.map(_.name), link.to.withValues(column, neededValues), tableConfig, tableMetaData)
          rows.copy(parentTables = List(originals.tableName))
        }
        else DataRows(tableName)
      // Only the first ten values are logged to keep lines short.
      logger.info(s"${found.data.size} rows in $tableName where ${column.name} in (${neededValues.take(10).mkString(",")})")
      (found, neededValues.toSet.map(v => ExploredData(tableName, column.name, v)))
    }

    /** take into account skipped columns, both in the table config and in skippedColumns */
    private def columns: Seq[ColumnDescription] = {
      val columns = exportConfig.tableConfig(tableName) match {
        case Some(tableConfig) if tableConfig.skipped.nonEmpty => tableMetaData.columns.filterNot(c => tableConfig.skipped(c.name))
        case _ => tableMetaData.columns
      }
      columns.filterNot( c => exportConfig.skippedColumns(c.name))
    }

  }

  /** replace data in row for anonymity */
  private def replaceForAnonymity(rows: DataRows): DataRows = {
    val tableConfig = exportConfig.tableConfig(rows.tableName)
    val colsToReplace: Seq[(String, String)] = tableConfig.fold(Seq.empty[(String, String)])(_.columns.collect{ case ColumnConfig(name, Some(replace), _) => name -> replace})
    colsToReplace.foldLeft(rows){ case (rows, (column, replace)) => rows.replace(column, replace)}
  }

}

/* a pointer to data to export */
case class KeyToFollow(table: String, idInTable: String, fromId: String)

/* an exported data */
case class ExploredData(table: String, key: String, value: String)
