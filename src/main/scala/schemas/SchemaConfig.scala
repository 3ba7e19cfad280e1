/*
 * Loads connection settings and an optional table list from the default config at
 * service.environment.schema.
 */
package schemas

import db.ConnectionConfig
import pureconfig._
import pureconfig.generic.auto._

case class SchemaConfig(connection: ConnectionConfig, tables: Seq[String] = Nil)

object SchemaConfig {

  def apply(service: String, environment: String): SchemaConfig =
    // loadOrThrow throws if that path is missing or does not parse into SchemaConfig.
    ConfigSource.default.at(service).at(environment).at("schema").loadOrThrow[SchemaConfig]
}
