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
