package syvotia.engine.libs.hystrix

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import syvotia.engine.libs.hystrix.HystrixClientTest.callable

/**
  * Example host: starts a Kafka broker in this JVM, creates an ActorSystem that loads the extension from
  * application.conf (or -Dconfig.file) with broker-list pointed at that broker, runs each argument as a Hystrix
  * command, then prints the metrics events read back from the topic.
  */
object HystrixClientExample {

  def main(args: Array[String]): Unit = {
    val broker = new EmbeddedKafka
    val config = ConfigFactory.parseString(s"""akka.extension.hystrix-client.broker-list = "${broker.brokerList}"""")
      .withFallback(ConfigFactory.load())
    val system = ActorSystem("hystrix-client-example", config)
    try {
      for (arg <- args) println(s"$arg -> ${HystrixClient.command("example", arg)(callable(arg.toUpperCase))}")
      for (event <- broker.read(config.getString("akka.extension.hystrix-client.topic"), 5000)(_ => false))
        println(s"host=${event.getHost} timeStamp=${event.getTimeStamp} metrics=${event.getMetrics.take(100)}...")
    } finally {
      system.shutdown()
      system.awaitTermination()
      broker.shutdown()
    }
    // The Kafka producer's send thread is not a daemon thread and outlives the ActorSystem.
    sys.exit(0)
  }
}
