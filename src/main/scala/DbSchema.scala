/*
 * Two command-line entry points that each build a database connection, generate a schema through
 * SchemaLogic and write it with ReadWrite under the service and environment names. DbSchema takes
 * the JDBC URL, credentials and engine as arguments. DbSchemaConfig instead builds its connection
 * from a SchemaConfig looked up by service and environment. Each main hands its args to mainargs,
 * which parses them against the annotated run method and throws on failure.
 */
import db.{ConnectionConfig, DbConnection, DbEngine, H2Sql, MySql, PostgreSql, SqliteSql}
import files.ReadWrite
import mainargs.TokensReader
import schemas.{SchemaConfig, SchemaLogic}

object DbSchema {
  /**
   * Order matters for the reader below: the first engine whose simple class name starts with the
   * token wins, so the token "s" selects SqliteSql.
   */
  val supportedDbEngines: Seq[DbEngine] = Seq(SqliteSql, MySql, PostgreSql, H2Sql)
  @mainargs.main
  def run(@mainargs.arg(short = 's', doc = "Service name")
          service: String,
          @mainargs.arg(short = 'u', doc = "jdbc URL such as jdbc:postgresql://localhost:24441/parcel_testing")
          url:String,
          @mainargs.arg(short = 'l', doc = "Option DB login, defaults to service_env like parcel_testing")
          login: Option[String],
          @mainargs.arg(short = 'p', doc = "DB password")
          password: String,
          @mainargs.arg(short = 'g', doc = "DB Engine such as postgres, MySQL (case ignored)")
          engine: DbEngine,
          @mainargs.arg(short = 'e', doc = "environment : testing, staging, production")
          environment: String): Unit = {
    // With no login, the user joins service and environment with an underscore, so service
    // "parcel" and environment "testing" give "parcel_testing".
    val user = login.getOrElse(s"${service}_${environment}")
    val config: ConnectionConfig = ConnectionConfig(url, user, password, engine)
    val dbConnection = new DbConnection(config, service, environment)
    val logic = new SchemaLogic(dbConnection, SchemaConfig(config))
    ReadWrite.writeSchema(service, environment, logic.generateSchema)
  }

  def main(args: Array[String]): Unit = mainargs.ParserForMethods(this).runOrThrow(args)

  // Picks the first engine whose class name starts with the given token, ignoring case
  implicit val dbEngineReader: TokensReader[DbEngine] = new mainargs.TokensReader[DbEngine](
    shortName = "DB Engine",
    read = strings => {
      // Only the first token is matched, and the match ignores case.
      val first = strings.head
      supportedDbEngines.collectFirst {
        case engine if engine.getClass.getSimpleName.toLowerCase.startsWith(first.toLowerCase) => engine
      }.toRight(s"Invalid DbEngine ${strings}, valid values are ${supportedDbEngines.map(_.getClass.getSimpleName).mkString(",")}")
    }
  )
}

object DbSchemaConfig {
  @mainargs.main
  def run(@mainargs.arg(short = 's', doc = "Service name, should have its entry in application.conf")
          service: String,
          @mainargs.arg(short = 'e', doc = "Environment, should be testing, staging or production")
          environment: String): Unit = {
    // Connection settings come from the config entry, not from command-line arguments.
    val schemaConfig = SchemaConfig(service, environment)
    val dbConnection = new DbConnection(schemaConfig.connection, service, environment)
    val logic = new SchemaLogic(dbConnection, schemaConfig)
    ReadWrite.writeSchema(service, environment, logic.generateSchema)
  }

  def main(args: Array[String]): Unit = mainargs.ParserForMethods(this).runOrThrow(args)
}
