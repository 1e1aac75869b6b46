package sample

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
  }
}
