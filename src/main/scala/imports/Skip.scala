package imports

/**
 * Skip the record
 */
case object Skip extends ExistingIdBehaviour
