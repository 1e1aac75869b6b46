// Stand-in for the maker's Akka HTTP server API, which cannot be had: the directive that names a
// route's endpoint. NamedStandardRoute exists only where the agent defines it.
package com.calvotor.cinnamon.akka.http.scaladsl.server

import akka.http.scaladsl.server.{ NamedStandardRoute, Route }

object EndpointNameDirectives {
  def endpointName(name: String)(route: Route): Route = new NamedStandardRoute(name, route)
}
