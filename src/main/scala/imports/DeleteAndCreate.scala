package imports

/**
 * Delete then re-create/re-insert the record
 */
case object DeleteAndCreate extends ExistingIdBehaviour
