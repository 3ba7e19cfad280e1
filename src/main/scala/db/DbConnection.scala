/*
 * Opens JDBC connections to one configured database, either a plain session or one tuned for bulk
 * loading. Each call registers the drivers again and then opens a new connection through
 * DriverManager. The two repositories receive connection factories rather than connections, so
 * every connection they use is opened on demand. Table metadata is built eagerly when the instance
 * is created, from this same instance.
 */
package db
import java.sql.{ Connection, DriverManager }
import java.util.Properties

import db.metadata.{DatabaseMetadata, TableMetaData}
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

case class DbConnection(connectionConfig: ConnectionConfig, service: String, environment: String) {
  val logger = LoggerFactory.getLogger(this.getClass)

  val metadata = new DatabaseMetadata(this)
  def tableMetadata(tableName: String): TableMetaData = metadata.allTables(tableName)

  /**
   * Lazy, so neither repository is created until first use; each one calls the function whenever
   * it needs a connection.
   */
  lazy val repository = new Repository(() => connection(), connectionConfig)
  lazy val perfRepository = new Repository(() => perfConnection(), connectionConfig)

  def connection(): Connection = {
    registerDriver(connectionConfig.engine.driver)
    logger.debug(s"Connecting to database ${connectionConfig.url} as ${connectionConfig.user}")
    val c = DriverManager.getConnection(connectionConfig.url, jdbcProperties(connectionConfig.user, connectionConfig.password))
    logger.debug(s"Connected !")
    c
  }

  // Session tuned for bulk loading: unique and foreign key checks disabled, batched rewrites and local infile allowed
  def perfConnection(): Connection = {
    registerDriver(connectionConfig.engine.driver)
    logger.debug(s"Connecting to database ${connectionConfig.url} as ${connectionConfig.user} (skipping unicity and FK checks)")
    val properties = jdbcProperties(connectionConfig.user, connectionConfig.password, Map(
      "sessionVariables" -> "unique_checks=0,foreign_key_checks=0",
      "rewriteBatchedStatements" -> "true",
      "allowLoadLocalInfile" -> "true",
      "useConfigs" -> "maxPerformance"
    ))
    val c = DriverManager.getConnection(connectionConfig.url, properties)
    logger.debug(s"Connected !")
    c
  }

  /**
   * The map from extra is appended last, so it overrides the base keys on a clash. Null values are
   * dropped because Properties rejects them; with a null password, only user and
   * cacheResultsetMetadata are set.
   */
  private def jdbcProperties(user: String, password: String, extra: Map[String, String] = Map.empty): Properties = {
    val properties = new java.util.Properties()
    val all = Map(
      "user" -> user,
      "password" -> password,
      "cacheResultsetMetadata" -> "true") ++ extra
    properties.putAll(all.filter(_._2 != null).asJava)
    properties
  }

  /**
   * Loading each class runs its static initialiser, which for JDBC drivers registers it with
   * DriverManager. The P6Spy driver is loaded first, and the configured driver's instance is
   * returned.
   */
  private def registerDriver(driver: String): Object = {
    Class.forName("com.p6spy.engine.spy.P6SpyDriver").getDeclaredConstructor().newInstance()
    Class.forName(driver).getDeclaredConstructor().newInstance()
  }
}
