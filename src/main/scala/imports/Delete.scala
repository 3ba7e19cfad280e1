package imports

/**
 * Just delete the record and move on
 */
case object Delete extends ExistingIdBehaviour
