/*
 * An Akka extension that, when created, starts an actor which polls Hystrix metrics as JSON and
 * streams each sample, tagged with the host and a timestamp, into a Kafka producer. The poller
 * calls a listener on its own thread, and the listener tells the stream's source actor. From there
 * events pass through a buffer to a producer subscriber. The pumper actor switches between idle,
 * streaming and paused behaviours on private messages, and only preStart sends one. A second
 * object wraps a Callable in a Hystrix observable command and returns it as a command, an
 * Observable, a Future or a blocking result.
 */
package syvotia.engine.libs.hystrix

import java.util.concurrent.Callable

import akka.actor.SupervisorStrategy.Resume
import akka.actor.{Actor, ActorInitializationException, ActorKilledException, ActorLogging, ActorRef, ExtendedActorSystem, Extension, ExtensionKey, OneForOneStrategy, Props}
import akka.stream.actor.{ActorSubscriber, WatermarkRequestStrategy}
import akka.stream.{ActorMaterializer, OverflowStrategy}
import com.netflix.hystrix.HystrixObservableCommand.Setter
import com.netflix.hystrix.contrib.metrics.eventstream.HystrixMetricsPoller
import com.netflix.hystrix.contrib.metrics.eventstream.HystrixMetricsPoller.MetricsAsJsonPollerListener
import com.netflix.hystrix.{HystrixCommandGroupKey, HystrixCommandKey, HystrixObservableCommand}
import com.softwaremill.react.kafka.{ProducerProperties, ReactiveKafka}
import org.reactivestreams.Subscriber
import qgame.engine.config.QGameConfig
import qgame.engine.libs.hystrix.HystrixMetricsMessage.HystrixMetricsEvent
import rx.{Observable, Subscriber => RxSubscriber}

import scala.concurrent.{Future, Promise}
import scala.util.control.NonFatal

/**
  * Collect Metrics from hystrix, and send to kafka.
  */
class HystrixClientExt(system: ExtendedActorSystem) extends Extension {

  /**
   * Every setting is required, so a missing section or key throws IllegalArgumentException while
   * the extension is being constructed.
   */
  private val config = new HystrixClientExt.HystrixConfig(new QGameConfig(system.settings.config).getConfig("akka.extension.hystrix-client")
    .getOrElse(throw new IllegalArgumentException("must setup akka.extension.hystrix-client")))

  /**
   * Creating this actor is what starts the pipeline, because its preStart queues StartPoller.
   */
  private val streamer = system.actorOf(HystrixClientExt.HystrixMetricsPumper.props(config), "hystrix-metrics-streamer")

}

object HystrixClientExt {

  /**
    * @param config config should points to the akka.extension.hystrix-client section.
    */
  class HystrixConfig(config: QGameConfig) {
    /**
     * The delay is handed to HystrixMetricsPoller as the interval between polls.
     */
    val delay = config.getInt("delay").getOrElse(throw new IllegalArgumentException("please setup delay."))
    val host = config.getString("host").getOrElse(throw new IllegalArgumentException(s"please setup host in akka.extension.hystrix-client section."))
    val brokerList = config.getString("broker-list").getOrElse(throw new IllegalArgumentException(s"please setup broker-list in akka.extension.hystrix-client section."))
    val topic = config.getString("topic").getOrElse(throw new IllegalArgumentException(s"please setup topic akka.extension.hystrix-client section."))
    val clientId = config.getString("client-id").getOrElse(throw new IllegalArgumentException(s"please setup client-id akka.extension.hystrix-client section."))
    val highWatermark = config.getInt("high-water-mark").getOrElse(throw new IllegalArgumentException("please setup high-water-mark akka.extension.hystrix-client section."))
    val lowWatermark = config.getInt("low-water-mark").getOrElse(throw new IllegalArgumentException("please setup low-water-mark akka.extension.hystrix-client section."))
    val bufferSize = config.getInt("buffer-size").getOrElse(throw new IllegalArgumentException("please setup buffer-size akka.extension.hystrix-client section."))
    /**
     * The match is case-sensitive, and any other value falls back to dropHead; for example
     * "DropTail" gives dropHead.
     */
    val overflowStrategy = config.getString("overflow-strategy").getOrElse(throw new IllegalArgumentException("please setup overflow-strategy akka.extension.hystrix-client section.")) match {
      case "dropHead" => OverflowStrategy.dropHead
      case "dropTail" => OverflowStrategy.dropTail
      case "dropBuffer" => OverflowStrategy.dropBuffer
      case "dropNew" => OverflowStrategy.dropNew
      case "fail" => OverflowStrategy.fail
      case _ => OverflowStrategy.dropHead
    }
  }

  /**
    * Pump hystrix metrics into kafka.
    */
  object HystrixMetricsPumper {
    def props(config: HystrixConfig): Props = Props(new HystrixMetricsPumper(config))

    private sealed trait HystrixMetricsPumperCommand

    private object StartPoller extends HystrixMetricsPumperCommand

    private object PausePoller extends HystrixMetricsPumperCommand

    private object StopPoller extends HystrixMetricsPumperCommand

    /**
     * Called on the poller's thread, so it only builds an event and tells the actor. The timestamp
     * is the local clock when the JSON arrives, not when Hystrix sampled it.
     */
    class HystrixMetricsActorListener(ref: ActorRef, host: String) extends MetricsAsJsonPollerListener {
      override def handleJsonMetric(json: String): Unit = {
        ref ! HystrixMetricsEvent.newBuilder()
          .setHost(host)
          .setTimeStamp(System.currentTimeMillis())
          .setMetrics(json)
          .build()
      }
    }

  }

  class HystrixMetricsPumper(config: HystrixConfig) extends Actor with ActorLogging {

    import HystrixMetricsPumper._
    import akka.stream.scaladsl._

    implicit private val system = context.system

    implicit private val materializer = ActorMaterializer()

    private val kafka = new ReactiveKafka()

    /**
     * The producer actor asks for demand by watermarks: it requests more once outstanding demand
     * falls below lowWatermark, topping up toward highWatermark.
     */
    private val subscriberProps = kafka.producerActorProps(
      ProducerProperties(config.brokerList, config.topic, config.clientId, new HystrixMetricsEventEncoder())
        .asynchronous(1024, 2000)
        .requestRequiredAcks(0),
      () => new WatermarkRequestStrategy(config.highWatermark, config.lowWatermark)
    )

    private val subscriber: Subscriber[HystrixMetricsEvent] = ActorSubscriber(context.actorOf(subscriberProps))

    /**
     * There are two buffers. The source's buffer applies the configured overflow strategy, and
     * behind it a backpressuring buffer is three times larger. With bufferSize 100, up to 300
     * events wait downstream and 100 at the source before dropping or failing starts.
     */
    private val flow = Source.actorRef[HystrixMetricsEvent](config.bufferSize, config.overflowStrategy)
      .buffer(config.bufferSize * 3, OverflowStrategy.backpressure)
      .to(Sink(subscriber))

    /**
     * Running the graph materializes the source's ActorRef, and the listener sends every event to
     * it.
     */
    private val kafkaProxyActor = flow.run() //Actor to send message to subscriber

    /**
     * Kept so postStop can shut down whichever poller is live, even when the behaviour has
     * changed.
     */
    private var currentPoller: Option[HystrixMetricsPoller] = None

    /**
     * Idle behaviour: only StartPoller is handled here, so stop and pause arrive unhandled.
     */
    override def receive: Receive = {
      case StartPoller =>
        log.debug("starting Poller")
        // Each start from idle makes a new listener and poller, because a poller that was shut
        // down is not reused.
        val listener = new HystrixMetricsActorListener(kafkaProxyActor, config.host)
        val poller = new HystrixMetricsPoller(listener, config.delay)
        poller.start()
        currentPoller = Some(poller)
        context.become(streaming(poller))
    }

    /**
     * StartPoller is unhandled while streaming, so a repeated start can't launch a second poller.
     */
    def streaming(poller: HystrixMetricsPoller): Receive = {
      case StopPoller =>
        poller.shutdown()
        context.become(receive)
      case PausePoller =>
        poller.pause()
        context.become(paused(poller))
    }

    /**
     * Resuming restarts the same paused poller instead of building a new one.
     */
    def paused(poller: HystrixMetricsPoller): Receive = {
      case StartPoller =>
        poller.start()
        context.become(streaming(poller))
      case StopPoller =>
        poller.shutdown()
        context.become(receive)
    }

    /**
     * Applies to the child producer actor: fatal lifecycle failures stop it, while other
     * exceptions resume it with its state kept.
     */
    override def supervisorStrategy: akka.actor.SupervisorStrategy = {
      OneForOneStrategy() {
        case _: ActorInitializationException => akka.actor.SupervisorStrategy.Stop
        case _: ActorKilledException => akka.actor.SupervisorStrategy.Stop
        case _: akka.actor.DeathPactException => akka.actor.SupervisorStrategy.Stop
        case _: Exception => Resume
      }
    }

    @throws[Exception](classOf[Exception])
    override def preStart(): Unit = {
      // Sent to self so the poller starts only after construction has finished, and it then runs
      // inside the idle behaviour.
      self ! StartPoller
      super.preStart()
    }

    /**
     * Runs on stop and before a restart; the restarted actor builds a new stream and poller.
     */
    override def postStop(): Unit = {
      currentPoller.foreach(_.shutdown())
      // Shutting down the materializer also stops the stream and its source actor.
      materializer.shutdown()
      super.postStop()
    }
  }

}

object HystrixClient extends ExtensionKey[HystrixClientExt] {

  /**
   * construct runs the callable synchronously inside the subscription and emits exactly one value,
   * then completes. A non-fatal exception becomes onError, and fatal errors propagate.
   */
  class AsyncCommand[R](groupName: String, commandName: String)(callable: Callable[R]) extends
    HystrixObservableCommand[R](Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupName))
      .andCommandKey(HystrixCommandKey.Factory.asKey(commandName))) {
    override def construct(): Observable[R] = {
      Observable.create(new Observable.OnSubscribe[R] {
        override def call(t: RxSubscriber[_ >: R]): Unit = {
          try {
            t.onStart()
            t.onNext(callable.call())
            t.onCompleted()
          } catch {
            case NonFatal(e) => t.onError(e)
          }
        }
      })
    }
  }

  /**
   * Builds a new command on every call, since a Hystrix command instance runs only once.
   */
  def asyncCommand[R](groupName: String, commandName: String)(callable: Callable[R]): AsyncCommand[R] = {
    new AsyncCommand[R](groupName, commandName)(callable)
  }

  def asyncCommandAsObservable[R](groupName: String, commandName: String)(callable: Callable[R]): Observable[R] = {
    // toObservable is lazy, so the callable runs only when something subscribes.
    new AsyncCommand[R](groupName, commandName)(callable).toObservable()
  }

  def asyncCommandAsFuture[R](groupName: String, commandName: String)(callable: Callable[R]): Future[R] = {
    // The first onNext completes the promise. Errors, including those Hystrix raises itself, fail
    // it.
    val p = Promise[R]()
    asyncCommandAsObservable(groupName, commandName)(callable).subscribe(new RxSubscriber[R]() {
      override def onError(e: Throwable): Unit = p.failure(e)

      // Completion needs no action because the single value has already completed the promise.
      override def onCompleted(): Unit = () //do nothing

      override def onNext(t: R): Unit = p.trySuccess(t)
    })
    p.future
  }

  def command[R](groupName: String, commandName: String)(callable: Callable[R]): R = {
    // Blocks the caller until the value arrives. A Java Future's get wraps a failure in
    // ExecutionException.
    asyncCommandAsObservable(groupName, commandName)(callable).toBlocking.toFuture.get()
  }

}
