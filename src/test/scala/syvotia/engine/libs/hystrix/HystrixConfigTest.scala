/*
 * Builds HystrixConfig directly from a QGameConfig around a hand-written section holding all nine
 * keys. The tests check that each value is read, that removing any one key fails with an
 * IllegalArgumentException naming that key, and that an unrecognised overflow strategy gives
 * dropHead.
 */
package syvotia.engine.libs.hystrix

import akka.stream.OverflowStrategy
import com.typesafe.config.{Config, ConfigFactory, ConfigValueFactory}
import org.junit.Assert._
import org.junit.Test
import qgame.engine.config.QGameConfig

import scala.util.Try

class HystrixConfigTest {

  private val full = ConfigFactory.parseString(
    """delay = 500
      |host = "node-1"
      |broker-list = "127.0.0.1:9092"
      |topic = "metrics"
      |client-id = "client"
      |high-water-mark = 16
      |low-water-mark = 4
      |buffer-size = 100
      |overflow-strategy = "dropTail"
      |""".stripMargin)

  /**
   * Keys sit at the root with no akka.extension prefix, because the section itself is what gets
   * passed.
   */
  private def settings(config: Config) = new HystrixClientExt.HystrixConfig(new QGameConfig(config))

  @Test def fullSectionIsRead(): Unit = {
    val s = settings(full)
    assertEquals(500, s.delay)
    assertEquals("node-1", s.host)
    assertEquals("127.0.0.1:9092", s.brokerList)
    assertEquals("metrics", s.topic)
    assertEquals("client", s.clientId)
    assertEquals(16, s.highWatermark)
    assertEquals(4, s.lowWatermark)
    assertEquals(100, s.bufferSize)
    assertEquals(OverflowStrategy.dropTail, s.overflowStrategy)
  }

  @Test def missingKeyThrowsNamingIt(): Unit = {
    for (key <- Seq("delay", "host", "broker-list", "topic", "client-id", "high-water-mark", "low-water-mark",
      "buffer-size", "overflow-strategy")) {
      // withoutPath returns a copy lacking just that key, so each round differs from full by one
      // key; the key also labels the assertion that fails.
      val thrown = Try(settings(full.withoutPath(key))).failed.get
      assertTrue(key, thrown.isInstanceOf[IllegalArgumentException])
      assertTrue(thrown.getMessage, thrown.getMessage.contains(key))
    }
  }

  @Test def unknownOverflowStrategyFallsBackToDropHead(): Unit = {
    // Swaps in a name that matches no strategy; the test expects dropHead rather than an error.
    val s = settings(full.withValue("overflow-strategy", ConfigValueFactory.fromAnyRef("dropEverything")))
    assertEquals(OverflowStrategy.dropHead, s.overflowStrategy)
  }
}
