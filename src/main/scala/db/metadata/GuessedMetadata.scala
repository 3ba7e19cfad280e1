/*
 * Builds the table-to-table links of a database from declared foreign keys, name-based guesses for
 * missing ones, and polymorphic id/type column pairs whose targets the repository supplies. Each
 * link is added in both directions. Self-links, links touching a skipped table and links matching
 * a skipped from/to pattern pair are then dropped. Constructing an instance computes and logs
 * every link at once.
 */
package db.metadata

import exports._
import com.hypertino.inflector.{English => Inflector}

case class GuessedMetadata(standardDbMetadata: DatabaseMetadata, skippedTables:Set[String] = Set.empty,
                           skippedLinks: Set[Link] = Set.empty, guessMissingForeignKeys:Boolean=true) {
  /**
   * Reversing before filtering lets a skip rule catch either direction of a link.
   */
  lazy val links = (fkLinks ++ polymorphicLinks).flatMap(l ⇒ Seq(l, l.reverse)).filterNot(l ⇒ (l.from == l.to) || skip(l.from.table, l.to.table))

  private lazy val polymorphicLinks: Seq[TableLink] =
    for (table ← standardDbMetadata.allTables.values.toSeq;
         columnPair ← polymorphicColumns(table);
         targetEntity ← standardDbMetadata.dbConnection.repository.selectTargets(columnPair);
         targetTableName = GuessedMetadata.toSnakeCase(targetEntity);
         targetTable ← standardDbMetadata.allTables.values.filter(_.tableName.matches(targetTableName + "s?"));
         targetTableColumn ← targetTable.columns.find(c ⇒ targetTable.primaryKeyColumns.headOption.contains(c.name))) yield {
      TableLink(TableFilter(table.tableName, columnPair.idColumn.name, List(ColumnFilter(columnPair.typeColumn, List(targetEntity)))),
        TableFilter(targetTable.tableName, targetTableColumn.name))
    }

  private def polymorphicColumns(tableMetaData: TableMetaData, polymorphicIdSuffix: String = "_id", polymorphicTypeSuffix: String = "_type"): Seq[PolymorphicColumnPair] = {
    for {typeColumn ← tableMetaData.columns
         typeName = typeColumn.name
         if typeName.endsWith(polymorphicTypeSuffix)
         idColumn ← tableMetaData.columns
         idName = idColumn.name
         if idName.endsWith(polymorphicIdSuffix)
         // Pairs columns sharing a stem, such as owner_type with owner_id.
         if typeName.dropRight(polymorphicTypeSuffix.length) == idName.dropRight(polymorphicIdSuffix.length)
    } yield PolymorphicColumnPair(tableMetaData.tableName, idColumn, typeColumn)
  }

  private def skip(from: String, to: String) = {
    def check(from: String, to: String): Boolean = {
      skippedLinks exists { link ⇒
        // Link patterns must match the whole table name, not just part of it.
        if (link.from.r matches from) {
          if (link.to.r matches to) {
            logger info s"Skipping link from $from to $to"; true
          }
          else false
        }
        else false
      }
    }
    (skippedTables(from) || skippedTables(to)) || check(from, to)
  }

  private lazy val fkLinks =
    for (table ← standardDbMetadata.allTables.values.toSeq;
         tableKey ← table.primaryKeyColumns;
         otherTable ← standardDbMetadata.allTables.values;
         fkLink ← linksWith(otherTable, table.tableName, tableKey, guessMissingForeignKeys)) yield fkLink

  private def linksWith(table: TableMetaData, primaryTable: String, idColumn: String, allowGuesses: Boolean): Option[TableLink] = {
    def link(foreignColumn: String) = TableLink(TableFilter(table.tableName, foreignColumn), TableFilter(primaryTable, idColumn))
    // A declared foreign key takes priority, so guessing runs only when none exists.
    table.foreignKeys.find(fk ⇒ fk.primaryTable == primaryTable && fk.primaryColumn == idColumn) match {
      case Some(fk) ⇒ Some(link(fk.foreignColumn))
      case _ ⇒ if (allowGuesses) {
        // Guess a column named after the singular primary table, followed by "id" or the primary key column
        val nameRe = ("(?i)" + GuessedMetadata.singular(primaryTable) + "_?(id|" + idColumn + ")").r
        table.columns.find(c ⇒ (nameRe matches c.name)).map(c ⇒ link(c.name))
      }
      else None
    }
  }

  /**
   * Declared before the logging loop, because computing links calls skip, which logs through this
   * logger.
   */
  val logger = org.slf4j.LoggerFactory.getLogger(this.getClass)
  for (link ← links) {
    logger info (link.from.table + "." + link.from.idColumn + " -> " + link.to.table + "." + link.to.idColumn)
  }
}

object GuessedMetadata {
  def toSnakeCase(s: String) = {
    // Maps BlogPost to blog_post; the lookahead keeps a leading capital from gaining an
    // underscore.
    s.replaceAll("(?!^)[A-Z]", "_$0").toLowerCase
  }

  def singular(tableName: String) =
    // Turns user_roles into (user|user)_(roles|role), accepting each word's plural or singular
    // form.
    tableName.split("_") map { w ⇒ w + "|" + Inflector.singular(w) } mkString ("(", ")_(", ")")
}
