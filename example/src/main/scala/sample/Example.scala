package sample

import java.util.concurrent.CompletableFuture

import scala.annotation.nowarn
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.{ ActorMaterializer, ActorMaterializerSettings, Materializer }
import akka.stream.scaladsl.{ Sink, Source }
import akka.testkit.CallingThreadDispatcher
import com.calvotor.cinnamon.akka.http.scaladsl.client.{ Request => HttpClientRequest }
import com.calvotor.cinnamon.akka.http.scaladsl.server.EndpointNameDirectives.endpointName
import com.calvotor.cinnamon.play.scaladsl.client.{ Request => PlayRequest }
import com.typesafe.config.{ Config, ConfigFactory }

/**
 * A short application on the libraries that the agent instruments. Run it with the agent, and with
 * the printing plugins named in cinnamon.instrumentations, to see what the agent finds and reports.
 */
object Example {

  /**
   * A class of each library the agent detects; loading one is what starts the agent's decision.
   */
  val libraryClasses: Seq[String] = Seq(
    "akka.actor.ActorCell",
    "akka.actor.typed.ActorSystem",
    "akka.persistence.Persistence",
    "akka.persistence.typed.scaladsl.EventSourcedBehavior",
    "akka.remote.RemoteActorRefProvider",
    "akka.cluster.Cluster",
    "akka.cluster.typed.Cluster",
    "akka.cluster.sharding.ClusterSharding",
    "akka.cluster.sharding.typed.scaladsl.ClusterSharding",
    "akka.cluster.pubsub.DistributedPubSub",
    "akka.cluster.sbr.SplitBrainResolverProvider",
    "akka.stream.Materializer",
    "akka.http.scaladsl.Http",
    "akka.kafka.ConsumerSettings",
    "play.core.server.AkkaHttpServer",
    "play.libs.ws.ahc.AhcWSClient",
    "com.calvotor.cinnamon.akka.pattern.InstrumentedMessageExtractor",
    "com.calvotor.lagom.internal.projection.ProjectionRegistryActor"
  )

  def main(args: Array[String]): Unit = {
    libraryClasses.foreach(Class.forName(_, false, getClass.getClassLoader))
    println("Loaded " + libraryClasses.size + " library classes")

    implicit val system: ActorSystem = ActorSystem("example", config)
    try {
      http()
      streams()
      futures()
      playRequestName()
    } finally Await.ready(system.terminate(), 10.seconds)
  }

  /**
   * HTTP/2 with prior knowledge, and one dispatcher thread: the HTTP/2 server runs each route in a
   * Future on the default dispatcher, so the route sees its request's instrumentation, which the
   * request flow sets per thread, only on the thread that took the request.
   */
  val config: Config = ConfigFactory.parseString("""
    akka.http.server.preview.enable-http2 = on
    akka.actor.default-dispatcher.executor = thread-pool-executor
    akka.actor.default-dispatcher.thread-pool-executor.fixed-pool-size = 1
    """).withFallback(ConfigFactory.load())

  val route: Route = concat(
    path("users" / IntNumber)(id => complete(s"user $id")),
    pathPrefix("shop")(path("items" / Segment)(item => complete(s"item $item"))),
    path("health")(named("health-check")(complete("ok"))))

  /**
   * The route named through the endpoint name directive; without the agent, which defines the
   * named route, the route as it is.
   */
  def named(name: String)(route: Route): Route =
    try endpointName(name)(route)
    catch { case _: NoClassDefFoundError => route }

  /**
   * An HTTP/2 server, without TLS, and an HTTP/2 client (prior knowledge) that calls each route, one
   * request at a time. The named request runs on the calling thread, where its name is set.
   */
  def http()(implicit system: ActorSystem): Unit = {
    @nowarn("cat=deprecation") // the settings are the way to give a materializer its dispatcher
    val callingThread = ActorMaterializer(ActorMaterializerSettings(system).withDispatcher(CallingThreadDispatcher.Id))
    import system.dispatcher
    val binding = Await.result(Http().newServerAt("localhost", 0).bind(Route.toFunction(route)), 10.seconds)
    val connection = Http().connectionTo("localhost").toPort(binding.localAddress.getPort).http2WithPriorKnowledge()
    def call(path: String, materializer: Materializer = Materializer.matFromSystem): String = Await.result(
      Source.single(HttpRequest(uri = path)).via(connection)
        .mapAsync(1)(response => Unmarshal(response.entity).to[String].map(body => s"${response.status} $body"))
        .runWith(Sink.head)(materializer), 10.seconds)

    Seq("/users/42", "/shop/items/book", "/health").foreach(path => println(s"response $path: ${call(path)}"))
    withAgent(println("named response /users/7: " + HttpClientRequest.withName("get-user")(call("/users/7", callingThread))))
    Await.result(binding.unbind(), 10.seconds)
  }

  /**
   * A mapAsync and a mapAsyncUnordered stream over a few elements.
   */
  def streams()(implicit system: ActorSystem): Unit = {
    import system.dispatcher
    val ordered = Source(1 to 3).mapAsync(2)(i => Future(i * 10)).runWith(Sink.seq)
    println("mapAsync results " + Await.result(ordered, 10.seconds).mkString(", "))
    val unordered = Source(1 to 3).mapAsyncUnordered(2)(i => Future(i * 100)).runWith(Sink.seq)
    println("mapAsyncUnordered results " + Await.result(unordered, 10.seconds).sorted.mkString(", "))
  }

  /**
   * A CompletableFuture chain: supplyAsync, thenApply, thenCombine with an already completed
   * future, exceptionally after a failing stage, and thenCompose.
   */
  def futures(): Seq[Int] = {
    val supplied = CompletableFuture.supplyAsync(() => 20)
    val applied = supplied.thenApply(value => value + 1)
    val combined = applied.thenCombine(CompletableFuture.completedFuture(21), (a: Int, b: Int) => a + b)
    val recovered = combined.thenApply[Int](_ => throw new IllegalStateException("no")).exceptionally(_ => -1)
    val composed = recovered.thenCompose(value => CompletableFuture.supplyAsync(() => value * 2))
    val results = Seq(supplied, applied, combined, recovered, composed).map(_.join)
    println("future results " + results.mkString(", "))
    results
  }

  /**
   * A block run under a Play client request name.
   */
  def playRequestName(): Unit = withAgent {
    PlayRequest.withName("list-users")(println("Play request name inside: " + PlayRequest.currentName))
    println("Play request name after: " + PlayRequest.currentName)
  }

  /**
   * The request-name APIs use classes that only the agent defines.
   */
  def withAgent(block: => Unit): Unit =
    try block
    catch { case missing: NoClassDefFoundError => println(s"needs the agent: ${missing.getMessage} is not defined") }
}
