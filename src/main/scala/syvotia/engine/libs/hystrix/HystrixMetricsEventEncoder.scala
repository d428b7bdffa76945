package syvotia.engine.libs.hystrix

import kafka.serializer.Encoder
import qgame.engine.libs.hystrix.HystrixMetricsMessage.HystrixMetricsEvent

/**
  * Kafka encoder that writes an event as its protobuf bytes.
  */
class HystrixMetricsEventEncoder extends Encoder[HystrixMetricsEvent] {
  override def toBytes(event: HystrixMetricsEvent): Array[Byte] = event.toByteArray
}
