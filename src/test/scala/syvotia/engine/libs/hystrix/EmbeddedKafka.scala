/*
 * Starts a ZooKeeper server and a Kafka broker inside the test JVM when the class is constructed,
 * each on a loopback port chosen at runtime, with all their data under one temporary directory.
 * The constructor's order matters: ZooKeeper is listening before the broker is built, because the
 * broker's config carries zkConnect. Each read call makes its own consumer, and shutdown stops the
 * broker before ZooKeeper and then deletes the directory.
 */
package syvotia.engine.libs.hystrix

import java.io.File
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.file.Files
import java.util.Properties

import kafka.consumer.{Consumer, ConsumerConfig, ConsumerTimeoutException}
import kafka.server.{KafkaConfig, KafkaServer}
import kafka.utils.Utils
import org.apache.zookeeper.server.{NIOServerCnxnFactory, ZooKeeperServer}
import qgame.engine.libs.hystrix.HystrixMetricsMessage.HystrixMetricsEvent

/**
  * Test helper: a real ZooKeeper and Kafka 0.8 broker in this JVM, on free loopback ports.
  */
class EmbeddedKafka {

  private val dir = Files.createTempDirectory("embedded-kafka").toFile

  /**
   * Snapshots and transaction log share one directory; 500 is ZooKeeper's tick time in
   * milliseconds.
   */
  private val zookeeper = new ZooKeeperServer(new File(dir, "zookeeper"), new File(dir, "zookeeper"), 500)
  private val connections = new NIOServerCnxnFactory
  // Port 0 makes the OS pick a free port, which getLocalPort then reports for zkConnect; 32 caps
  // client connections.
  connections.configure(new InetSocketAddress("127.0.0.1", 0), 32)
  connections.startup(zookeeper)
  val zkConnect = s"127.0.0.1:${connections.getLocalPort}"

  /**
   * The socket is closed at once so that the broker can bind the port it found free.
   */
  private val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
  val brokerList = s"127.0.0.1:$port"
  private val kafka = new KafkaServer(new KafkaConfig(properties("broker.id" -> "0", "host.name" -> "127.0.0.1",
    "port" -> port.toString, "log.dir" -> new File(dir, "kafka").getPath, "zookeeper.connect" -> zkConnect)))
  kafka.startup()

  /**
    * Reads the topic from its start until `done` holds for the events read, or `millis` ms have passed.
    */
  def read(topic: String, millis: Long)(done: Seq[HystrixMetricsEvent] => Boolean): Seq[HystrixMetricsEvent] = {
    // A new group id on every call has no committed offsets, so smallest starts at the topic's
    // first message; the 200 ms timeout makes next() throw instead of blocking forever.
    val consumer = Consumer.create(new ConsumerConfig(properties("zookeeper.connect" -> zkConnect,
      "group.id" -> s"reader-${System.nanoTime}", "auto.offset.reset" -> "smallest", "consumer.timeout.ms" -> "200")))
    try {
      val messages = consumer.createMessageStreams(Map(topic -> 1))(topic).head.iterator()
      val deadline = System.currentTimeMillis + millis
      var events = Vector.empty[HystrixMetricsEvent]
      // done sees the events read so far, starting with the empty vector, and the deadline is
      // checked only between reads, so a call can overrun by one 200 ms timeout.
      while (!done(events) && System.currentTimeMillis < deadline) {
        // A timeout only means no message came yet, so it is swallowed and the loop checks done
        // and the deadline again.
        try events :+= HystrixMetricsEvent.parseFrom(messages.next().message())
        catch { case _: ConsumerTimeoutException => }
      }
      events
    } finally consumer.shutdown()
  }

  /**
    * Kafka goes first: a 0.8 broker whose ZooKeeper is gone waits for it forever.
    */
  def shutdown(): Unit = {
    kafka.shutdown()
    kafka.awaitShutdown()
    connections.shutdown()
    Utils.rm(dir)
  }

  private def properties(entries: (String, String)*): Properties = {
    val props = new Properties
    for ((key, value) <- entries) props.setProperty(key, value)
    props
  }
}
