package imports

import pureconfig.generic.semiauto._
import pureconfig.ConfigReader

sealed trait ExistingIdBehaviour
object ExistingIdBehaviour {
  /**
   * Config values must match a case-object subtype name in kebab-case.
   */
  implicit val behaviourConvert: ConfigReader[ExistingIdBehaviour] = deriveEnumerationReader
}

/**
 * Ask the database to create a new record with a new generated key
 */
case object Create extends ExistingIdBehaviour

/**
 * Just delete the record and move on
 */
case object Delete extends ExistingIdBehaviour

/**
 * Delete then re-create/re-insert the record
 */
case object DeleteAndCreate extends ExistingIdBehaviour

/**
 * Skip the record
 */
case object Skip extends ExistingIdBehaviour

/**
 * Update the record with new values
 */
case object Update extends ExistingIdBehaviour
