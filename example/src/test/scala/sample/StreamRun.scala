package sample

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorSystem
import akka.stream.Materializer

/**
 * The example's two streams alone, then whether Materializer carries the instrumentation marker.
 */
object StreamRun {
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("streams")
    try Example.streams()
    finally Await.ready(system.terminate(), 10.seconds)
    println("marker " + classOf[Materializer].getDeclaredMethods.exists(_.getName == "cnmHasInstrumentation"))
  }
}
