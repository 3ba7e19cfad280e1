/*
 * Renders selected database tables as a PlantUML class diagram inside a fenced plantuml block. The
 * constructor picks the tables once; generateSchema then joins the header, one table block per
 * table, one arrow line per real or guessed link, and the footer. An arrow is drawn only when its
 * target table is also in the diagram.
 */
package schemas

import db.DbConnection
import db.metadata.{ColumnDescription, ForeignKey, GuessedMetadata, TableMetaData}
import exports.TableLink

final case class SchemaLogic(dbConnection: DbConnection, schemaConfig: SchemaConfig) {
  private val tables = {
    // A non-empty configured list wins over all tables; for example, tables [a, b] with b skipped
    // keeps only a.
    val keptNames = (if(schemaConfig.tables.nonEmpty) schemaConfig.tables else dbConnection.metadata.allTables.keys)
      .filterNot(schemaConfig.connection.skippedTables).toSet
    // Configured names with no metadata entry are silently dropped here.
    dbConnection.metadata.allTables
      .collect { case (name, tableMetaData) if keptNames(name) => tableMetaData}
  }
  private val tableNames = tables.map(_.tableName).toSet

  private val header =
    """
      |```plantuml
      |@startuml
      |
      |!define table(x) class x << (T,#FFAAAA) >>
      |
      |hide methods
      |hide stereotypes
      |
      |left to right direction
      |
      |""".stripMargin
  private val footer =
    """
      |@enduml
      |```
      |""".stripMargin

  def generateSchema: String = {
    val metadata = new GuessedMetadata(dbConnection.metadata, schemaConfig.connection.skippedTables)
    s"""
       |$header
       |
       |${tables.map(tableSchema).mkString("\n")}
       |
       |${tables.map(_.tableName).flatMap(foreignKeys(metadata)).mkString("\n")}
       |
       |$footer
       |""".stripMargin
  }

  private def tableSchema(tableMetaData: TableMetaData) =
    s"""
       |table(${tableMetaData.tableName}) {
       |  ${tableMetaData.columns.map(tableColumn(tableMetaData)).mkString("\n  ")}
       |}
       |""".stripMargin

  private def tableColumn(tableMetaData: TableMetaData)(column: ColumnDescription): String = {
    // Primary key columns are underlined with <u>.
    val columnName = if(tableMetaData.primaryKeyColumns.contains(column.name)) s"<u>${column.name}</u>" else column.name
    s"$columnName ${column.typeName}"
  }

  private def foreignKeys(databaseMetadata: GuessedMetadata)(tableName: String) = {
    val realForeignKeys: Seq[FkLink] =
      databaseMetadata.standardDbMetadata.allTables(tableName).foreignKeys.collect {
        // Keys pointing at tables outside the diagram are dropped, so no arrow targets an
        // undeclared class.
        case ForeignKey(name, pColumn, pTable, fColumn) if tableNames(pTable) =>
          FkLink(tableName, fColumn, pTable, pColumn, name)
      }
    val guessedLinks = databaseMetadata.links.collect {
      // Only links whose third field is false are drawn, and only those starting at this table.
      case TableLink(from, to, false) if from.table == tableName && tableNames(to.table) =>
        FkLink(from.table, from.idColumn, to.table, to.idColumn, "guessed")
    }

    // links that differ only by name are kept once, real foreign keys first
    (realForeignKeys ++ guessedLinks)
      .distinctBy(_.productIterator.toList.init)
      .map(_.toString)
  }
}

case class FkLink(fromTable: String, fromColumn: String, toTable: String, toColumn: String, name: String) {
  /**
   * FkLink("order","user_id","user","id","guessed") renders as "order::user_id --> user::id :
   * guessed".
   */
  override def toString: String = s"$fromTable::$fromColumn --> $toTable::$toColumn : $name"
}
