/*
 * Wraps a route so that the given name is set as the server endpoint name while the route runs,
 * then cleared.
 */
package akka.http.scaladsl.server

import akka.http.instrument.HttpContext
import scala.concurrent.Future

class NamedStandardRoute(name: String, route: Route) extends StandardRoute {
  override def apply(context: RequestContext): Future[RouteResult] = {
    try {
      HttpContext.setServerEndpointName(name)
      route(context)
    } finally {
      // This runs even when the route throws, so the name is cleared as soon as apply returns.
      HttpContext.clearServerEndpointName()
    }
  }
}
