/*
 * Supplies the HTTP/2 engine's telemetry stages for client requests, server bindings and server
 * connections. Each method adds an instrumentation stage when the handle from the actor system's
 * Http extension is enabled, and a pass-through stage otherwise.
 */
package akka.http.impl.engine.http2

import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.instrument.HttpContext.{ ServerRequestInstrumentation, TcpBindInstrumentation }
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.stream.scaladsl.{ BidiFlow, Flow, Tcp }
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

class TelemetrySpiImpl(system: ActorSystem) extends TelemetrySpi {

  /**
   * Fetched once at construction, but isEnabled is re-checked on every call, so the enabled-or-not
   * choice is made whenever a stage is built, not per element.
   */
  private val cnmInstrumentation: AkkaHttpInstrumentation = Http(system).cnmInstrumentation

  /**
   * When disabled, identity adds no stage, so no pool is reported and no requests are tracked.
   */
  override def client: BidiFlow[HttpRequest, HttpRequest, HttpResponse, HttpResponse, NotUsed] =
    if (cnmInstrumentation.isEnabled)
      BidiFlow.fromGraph(new ClientTelemetryBidi(cnmInstrumentation))
    else
      BidiFlow.identity

  override def serverBinding: Flow[Tcp.IncomingConnection, Tcp.IncomingConnection, NotUsed] =
    if (cnmInstrumentation.isEnabled)
      Flow.fromGraph(new TcpBindInstrumentation(cnmInstrumentation))
    else
      // With instrumentation disabled, this bare Flow passes each incoming connection through
      // unchanged.
      Flow[Tcp.IncomingConnection]

  override def serverConnection: BidiFlow[HttpResponse, HttpResponse, HttpRequest, HttpRequest, NotUsed] =
    if (cnmInstrumentation.isEnabled)
      // Only requests are instrumented; responses pass through unchanged.
      BidiFlow.fromFlows(Flow[HttpResponse], new ServerRequestInstrumentation(cnmInstrumentation))
    else
      BidiFlow.identity
}
