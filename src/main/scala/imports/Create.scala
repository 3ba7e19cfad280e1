package imports

/**
 * Ask the database to create a new record with a new generated key
 */
case object Create extends ExistingIdBehaviour
