/*
 * Repository whose query methods come from the mixed-in traits, built from a connection factory.
 */
package db

import java.sql.Connection

case class Repository(connection: () => Connection, config: ConnectionConfig)
    extends InsertQueries
    with SelectQueries
    with UpdateQueries
    with RepositoryCommon
