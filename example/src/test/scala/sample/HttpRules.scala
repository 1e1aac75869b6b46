/*
 * Prints each call's result as a Try, so a failed call prints a Failure instead of ending the
 * program. AkkaHttpTest matches these lines against the plugin's endpoint names.
 */
package sample

import java.net.ServerSocket

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.server.Directives._
import akka.stream.scaladsl.{ Sink, Source }

/**
 * Routes for the path matcher's rules, each called once; then a request to a server that closes
 * the connection without answering.
 */
object HttpRules {
  /**
   * x comes before y, so the call to /y checks the name given by a later alternative.
   */
  val route = concat(
    path("a" / "b")(complete("no extraction")),
    path("orders" / IntNumber / Segment)((id, item) => complete(s"order $id $item")),
    path("x")(complete("first alternative")),
    path("y")(complete("second alternative")),
    pathPrefix("v1")(pathPrefix("shop")(path("items" / LongNumber)(id => complete(s"item $id")))))

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("rules", Example.config)
    try {
      val binding = Await.result(Http().newServerAt("localhost", 0).bind(akka.http.scaladsl.server.Route.toFunction(route)), 10.seconds)
      def call(port: Int, path: String) = Try(Await.result(Source.single(HttpRequest(uri = path))
        .via(Http().connectionTo("localhost").toPort(port).http2WithPriorKnowledge()).runWith(Sink.head), 10.seconds))
      Seq("/a/b", "/orders/3/book", "/y", "/v1/shop/items/12").foreach(path => println(s"response $path: ${call(binding.localAddress.getPort, path).map(_.status)}"))

      val closing = new ServerSocket(0)
      // Accepts one connection, reads at most 16 bytes and closes without replying, so the HTTP/2
      // call fails and isFailure prints true.
      val server = new Thread(() => { val socket = closing.accept(); socket.getInputStream.read(new Array[Byte](16)); socket.close() })
      server.start()
      println(s"response /abrupt: ${call(closing.getLocalPort, "/abrupt").isFailure}")
      closing.close()
    } finally Await.ready(system.terminate(), 10.seconds)
  }
}
