/*
 * Immutable record pairing a from string with a to string.
 */
package db.metadata

case class Link(
  from: String,
  to: String,
)
