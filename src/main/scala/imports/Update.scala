package imports

/**
 * Update the record with new values
 */
case object Update extends ExistingIdBehaviour
