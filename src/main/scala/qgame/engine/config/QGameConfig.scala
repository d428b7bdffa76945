package qgame.engine.config

import com.typesafe.config.Config

/**
  * A Typesafe Config whose getters give None where the path is missing.
  */
class QGameConfig(config: Config) {

  def getConfig(path: String): Option[QGameConfig] = get(path)(p => new QGameConfig(config.getConfig(p)))

  def getInt(path: String): Option[Int] = get(path)(config.getInt)

  def getString(path: String): Option[String] = get(path)(config.getString)

  private def get[T](path: String)(read: String => T): Option[T] =
    if (config.hasPath(path)) Some(read(path)) else None
}
