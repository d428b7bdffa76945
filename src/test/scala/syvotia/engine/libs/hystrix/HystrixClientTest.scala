/*
 * JUnit tests of HystrixClient's blocking, Future and Observable entry points, each given a
 * callable that returns a value or throws. The companion's callable helper is also imported by the
 * Kafka test and the example host.
 */
package syvotia.engine.libs.hystrix

import java.util.concurrent.{Callable, ExecutionException, TimeUnit}

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

object HystrixClientTest {
  def callable[R](body: => R): Callable[R] = new Callable[R] {
    override def call(): R = body
  }
}

class HystrixClientTest {
  import HystrixClientTest.callable

  /**
   * Follows getCause until it gives null, so a test finds the original exception however deeply it
   * was wrapped.
   */
  private def causes(e: Throwable): Stream[Throwable] = Stream.iterate(e)(_.getCause).takeWhile(_ != null)

  @Test def commandReturnsTheCallablesValueOrWrapsItsFailure(): Unit = {
    assertEquals(42, HystrixClient.command("test", "blocking-ok")(callable(6 * 7)))

    val boom = new IllegalStateException("boom")
    // failed.get takes the thrown exception; if the command returned instead, get throws and the
    // test fails.
    val thrown = Try(HystrixClient.command("test", "blocking-fail")(callable[Int](throw boom))).failed.get
    assertTrue(thrown.isInstanceOf[ExecutionException])
    assertTrue(causes(thrown).contains(boom))
  }

  @Test def asyncCommandAsFutureCompletesOrFails(): Unit = {
    assertEquals("done", Await.result(HystrixClient.asyncCommandAsFuture("test", "future-ok")(callable("done")), 10.seconds))

    val boom = new IllegalStateException("boom")
    val failed = HystrixClient.asyncCommandAsFuture("test", "future-fail")(callable[String](throw boom))
    val thrown = Try(Await.result(failed, 10.seconds)).failed.get
    assertTrue(causes(thrown).contains(boom))
  }

  @Test def asyncCommandAsObservableEmitsOnceAndCompletes(): Unit = {
    // toList gathers every emission, so the singleton list checks for exactly one value followed
    // by completion within 10 seconds.
    val values = HystrixClient.asyncCommandAsObservable("test", "observable")(callable("once"))
      .toList.toBlocking.toFuture.get(10, TimeUnit.SECONDS)
    assertEquals(java.util.Collections.singletonList("once"), values)
  }
}
