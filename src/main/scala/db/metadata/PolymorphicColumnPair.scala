package db.metadata

/**
 * Case class, so equality and hashing compare the table and both column descriptions.
 */
case class PolymorphicColumnPair(table: String, idColumn: ColumnDescription, typeColumn: ColumnDescription)
