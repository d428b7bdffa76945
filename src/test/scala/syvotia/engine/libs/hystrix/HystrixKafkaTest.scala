/*
 * End-to-end tests of the extension as loaded by ActorSystem. One test starts an embedded broker,
 * points the section's broker-list, host and topic at it, runs two commands and reads the topic
 * until metrics for both appear. It then checks that the poller thread ends once the system stops.
 * The other test expects creating the system to fail when the section is absent.
 */
package syvotia.engine.libs.hystrix

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import qgame.engine.libs.hystrix.HystrixMetricsMessage.HystrixMetricsEvent
import syvotia.engine.libs.hystrix.HystrixClientTest.callable

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

class HystrixKafkaTest {

  @Test def extensionPublishesEachMetricToKafka(): Unit = {
    // Taken before the broker and the system start, so every event's timestamp must fall between
    // this and ended.
    val started = System.currentTimeMillis
    val broker = new EmbeddedKafka
    try {
      val system = ActorSystem("kafka-test", ConfigFactory.parseString(
        s"""akka.extension.hystrix-client { broker-list = "${broker.brokerList}", host = "kafka-test-host", topic = "kafka-test" }""")
        .withFallback(ConfigFactory.load()))
      try {
        HystrixClient.command("kafka-test", "first-command")(callable(1))
        HystrixClient.command("kafka-test", "second-command")(callable(2))
        def seen(events: Seq[HystrixMetricsEvent]) =
          // Looks for the JSON fragment "name":"first-command" in the metrics string; the read
          // stops once both names are found, or after 40 seconds.
          Seq("first-command", "second-command").forall(name => events.exists(_.getMetrics.contains(s""""name":"$name"""")))
        val events = broker.read("kafka-test", 40000)(seen)
        val ended = System.currentTimeMillis
        assertTrue(seen(events))
        for (event <- events) {
          assertEquals("kafka-test-host", event.getHost)
          assertTrue(event.getTimeStamp >= started && event.getTimeStamp <= ended)
        }
      } finally {
        system.shutdown()
        system.awaitTermination(20.seconds)
      }
      // Stopping the extension's actor shuts its poller down, so the poller's thread ends.
      def pollers = Thread.getAllStackTraces.keySet.asScala.count(_.getName == "HystrixMetricPoller")
      // pollers is a def, so each check counts the live threads again; the loop polls every 100 ms
      // for up to 5 seconds.
      val deadline = System.currentTimeMillis + 5000
      while (pollers > 0 && System.currentTimeMillis < deadline) Thread.sleep(100)
      assertEquals(0, pollers)
    } finally broker.shutdown()
  }

  @Test def loadingWithoutSectionFails(): Unit = {
    // The whole section is removed, and the test expects ActorSystem construction itself to throw,
    // with a message starting with "must setup".
    val thrown = Try(ActorSystem("no-section", ConfigFactory.load().withoutPath("akka.extension.hystrix-client"))).failed.get
    assertTrue(thrown.toString, thrown.isInstanceOf[IllegalArgumentException])
    assertTrue(thrown.getMessage.startsWith("must setup"))
  }
}
