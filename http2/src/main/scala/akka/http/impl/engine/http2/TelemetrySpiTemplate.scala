package akka.http.impl.engine.http2

import akka.actor.ActorSystem

/**
 * Template, never loaded: Http2Instrumenter weaves this create into TelemetrySpi's companion, so
 * Akka HTTP's HTTP/2 client and server use the agent's telemetry.
 */
abstract class TelemetrySpiTemplate {
  def create(system: ActorSystem): TelemetrySpi = new TelemetrySpiImpl(system)
}
