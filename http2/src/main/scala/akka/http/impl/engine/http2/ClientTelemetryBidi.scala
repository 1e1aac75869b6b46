/*
 * A bidirectional stream stage that reports each request and response of one client connection to
 * an instrumentation hook. Each outgoing request gets a dispatched context, which is stored in an
 * in-flight map and attached to the request as an attribute. When the matching response arrives
 * with that attribute, it is reported, removed from the map and stripped of the attribute. If the
 * response side ends, fails or the stage stops, any requests still in flight are reported as
 * failures. The pool context opened in preStart is closed in postStop.
 */
package akka.http.impl.engine.http2

import java.util.concurrent.atomic.AtomicLong

import scala.util.{ Failure, Success }

import akka.http.impl.engine.http2.TelemetryAttributes.ClientMeta
import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ AttributeKey, HttpRequest, HttpResponse, RequestResponseAssociation }
import akka.stream.{ Attributes, BidiShape, Inlet, Outlet }
import akka.stream.stage.{ GraphStage, GraphStageLogic, InHandler, OutHandler }
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

object ClientTelemetryBidi {
  /**
   * The response handler expects to find this association on every response, under the key below.
   */
  case class ContextAssociation(request: HttpRequest, dispatchedContext: AnyRef) extends RequestResponseAssociation
  val ContextAttrKey = AttributeKey[ContextAssociation]("tel_context")

  /**
   * A counter shared by every instance of the stage; each connection takes the next value, so the
   * first connection is named "#1".
   */
  val uniqueConnectionId = new AtomicLong(0L)
}

class ClientTelemetryBidi(cnmInstrumentation: AkkaHttpInstrumentation) extends GraphStage[BidiShape[HttpRequest, HttpRequest, HttpResponse, HttpResponse]] {

  import ClientTelemetryBidi._

  val in1: Inlet[HttpRequest] = Inlet("reqIn")
  val out1: Outlet[HttpRequest] = Outlet("reqOut")

  val in2: Inlet[HttpResponse] = Inlet("resIn")
  val out2: Outlet[HttpResponse] = Outlet("resOut")

  override val shape = BidiShape(in1, out1, in2, out2)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new GraphStageLogic(shape) {

      // Option.get throws at materialization if no ClientMeta attribute was inherited.
      private val clientMeta = inheritedAttributes.get[ClientMeta].get

      // Set in preStart, then used by every request dispatch and by postStop.
      var poolContext: AnyRef = null

      // Keyed by the modified request, the same instance stored in the association, so the
      // response handler's remove finds the entry.
      val inFlightRequests = new java.util.HashMap[HttpRequest, AnyRef]()

      override def preStart(): Unit = {
        val actualUid = uniqueConnectionId.incrementAndGet()
        val name = s"#$actualUid"
        // Mixes this logic instance's identity hash with the hash of the name.
        val uid = HttpContext.combineHash(hashCode(), name.hashCode)

        poolContext = cnmInstrumentation.clientPoolStarted(clientMeta.remote.getHostName, clientMeta.remote.getPort, name, uid)
      }

      def completeOutstandingRequests(ex: Throwable): Unit = {
        if (!inFlightRequests.isEmpty) {
          val failure = Failure(ex)
          inFlightRequests.forEach { (request, dispatchedContext) =>
            val responseContext = cnmInstrumentation.clientResponse(request, failure, dispatchedContext)
            cnmInstrumentation.clientResponseCompleted(responseContext)
          }
          // Clearing the map means a later call, such as postStop after the upstream has finished,
          // reports nothing twice.
          inFlightRequests.clear()
        }
      }

      override def postStop(): Unit = {
        // Reaches the hook only for requests that no response or earlier upstream end has already
        // settled.
        completeOutstandingRequests(new RuntimeException("Abrupt termination of connection with outstanding requests"))
        cnmInstrumentation.clientPoolStopped(poolContext)
      }

      setHandlers(in1, out1, new InHandler with OutHandler {
        override def onPush(): Unit = {
          val request = grab(in1)

          // an empty request name is passed on as null
          val name = HttpContext.requestName match {
            case "" => null
            case s  => s
          }
          val requestContext = cnmInstrumentation.clientRequest(request, name)
          val dispatchedContext = cnmInstrumentation.clientRequestDispatched(request, requestContext, poolContext)
          val newRequest = cnmInstrumentation.clientModifyRequest(request, dispatchedContext)

          val contextAssociation = ContextAssociation(newRequest, dispatchedContext)
          // The attribute goes on the copy that is pushed downstream, while the map key remains
          // newRequest.
          val reqWithContext = newRequest.addAttribute(ContextAttrKey, contextAssociation)

          inFlightRequests.put(newRequest, dispatchedContext)

          push(out1, reqWithContext)
        }
        override def onPull(): Unit =
          pull(in1)

        override def onUpstreamFinish(): Unit = complete(out1)
        override def onUpstreamFailure(ex: Throwable): Unit = fail(out1, ex)
      })

      setHandlers(in2, out2, new InHandler with OutHandler {
        override def onPull(): Unit = pull(in2)

        override def onPush(): Unit = {
          val response = grab(in2)
          response.attributes(ContextAttrKey) match {
            case ContextAssociation(request, dispatchedContext) =>
              val responseContext = cnmInstrumentation.clientResponse(request, Success(response), dispatchedContext)
              cnmInstrumentation.clientResponseCompleted(responseContext)
              inFlightRequests.remove(request)
              // TODO: could we avoid removing/adding if no one produced the attribute
              val responseWithoutContext = response.removeAttribute(ContextAttrKey)
              push(out2, responseWithoutContext)
          }
        }

        override def onUpstreamFinish(): Unit = {
          // Outstanding requests are reported before out2 completes, so the hook sees every
          // pending failure first.
          completeOutstandingRequests(new RuntimeException("Unexpected completion of connection with outstanding requests"))
          complete(out2)
        }
        override def onUpstreamFailure(ex: Throwable): Unit = {
          completeOutstandingRequests(ex)
          fail(out2, ex)
        }
      })
    }
}
