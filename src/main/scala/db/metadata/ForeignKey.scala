/*
 * Immutable four-string record with a macro-derived uPickle ReadWriter for JSON reading and
 * writing.
 */
package db.metadata

import upickle.default.{ReadWriter, macroRW}

case class ForeignKey(name: String, primaryColumn: String, primaryTable: String, foreignColumn: String)

object ForeignKey {
  implicit val readWriter: ReadWriter[ForeignKey] = macroRW
}
