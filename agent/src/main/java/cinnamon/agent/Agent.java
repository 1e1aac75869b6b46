/*
 * Serves as the JVM agent entry point: each of the three static entry methods hands a new Agent to
 * CoreAgent, which then calls back through the AgentDelegate methods to get the list of
 * instrumenters and a greeting line. The agent's own version string comes from Version.current. It
 * is used both to register the module at premain and in the greeting.
 */
package cinnamon.agent;

import cinnamon.agent.akka.actor.AkkaActorInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterTypedInstrumenter;
import cinnamon.agent.akka.cluster.sharding.AkkaClusterShardingInstrumenter;
import cinnamon.agent.akka.cluster.sharding.typed.AkkaClusterShardingTypedInstrumenter;
import cinnamon.agent.akka.cluster.tools.AkkaClusterToolsInstrumenter;
import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.persistence.AkkaPersistenceInstrumenter;
import cinnamon.agent.akka.persistence.typed.AkkaPersistenceTypedInstrumenter;
import cinnamon.agent.akka.remote.AkkaRemoteInstrumenter;
import cinnamon.agent.akka.sbr.AkkaSplitBrainResolverInstrumenter;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter;
import cinnamon.agent.akka.typed.actor.AkkaActorTypedInstrumenter;
import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter;
import cinnamon.agent.cinnamon.CinnamonInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.datadog.DatadogInstrumenter;
import cinnamon.agent.jaeger.JaegerInstrumenter;
import cinnamon.agent.java.future.JavaFutureInstrumenter;
import cinnamon.agent.lagom.LagomProjectionInstrumenter;
import cinnamon.agent.play.PlayAhcWSInstrumenter;
import cinnamon.agent.play.PlayInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.agent.scala.future.ScalaFutureInstrumenter;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

public class Agent implements AgentDelegate {
    /**
     * Called when the agent is attached at JVM start. It registers the "agent" module version with
     * CoreAgent before delegating, so that version is recorded before CoreAgent runs its setup.
     */
    public static void premain(final String agentArgs, final Instrumentation instrumentation) {
        CoreAgent.addModuleVersion("agent", Version.current);
        CoreAgent.premain(agentArgs, instrumentation, new Agent());
    }

    /**
     * Used when attaching to a JVM that is already running. Unlike premain it does not register
     * the agent module version; otherwise it reuses CoreAgent.premain.
     */
    public static void agentmain(final String agentArgs, final Instrumentation instrumentation) {
        CoreAgent.premain(agentArgs, instrumentation, new Agent());
    }

    /**
     * Runs the agent as a standalone program, passing the command-line arguments and a delegate to
     * CoreAgent.main.
     */
    public static void main(final String[] args) {
        CoreAgent.main(args, new Agent());
    }

    /**
     * Private so that instances come only from the static entry points.
     */
    private Agent() {
    }

    @Override
    public List<TransformerFilterAdder> getTransformerFilterAdders() {
        // Builds a fixed-size list of the singleton instrumenters that CoreAgent consumes, each a
        // TransformerFilterAdder. A new list is created on every call.
        return Arrays.asList(JavaFutureInstrumenter.instance,
            ScalaInstrumenter.instance,
            ScalaFutureInstrumenter.instance,
            AkkaActorInstrumenter.instance,
            AkkaActorTypedInstrumenter.instance,
            AkkaPersistenceInstrumenter.instance,
            AkkaPersistenceTypedInstrumenter.instance,
            AkkaRemoteInstrumenter.instance,
            AkkaClusterInstrumenter.instance,
            AkkaClusterShardingInstrumenter.instance,
            AkkaClusterShardingTypedInstrumenter.instance,
            AkkaClusterToolsInstrumenter.instance,
            AkkaSplitBrainResolverInstrumenter.instance,
            AkkaClusterTypedInstrumenter.instance,
            AkkaStreamInstrumenter.instance,
            AlpakkaKafkaInstrumenter.instance,
            AkkaHttpInstrumenter.instance,
            CinnamonInstrumenter.instance,
            PlayInstrumenter.instance,
            PlayAhcWSInstrumenter.instance,
            LagomProjectionInstrumenter.instance,
            DatadogInstrumenter.instance,
            JaegerInstrumenter.instance);
    }

    @Override
    public String infoGreetingMessage() {
        // Produces, for example, "Agent version 2.17.2" from Version.current.
        return "Agent version " + Version.current;
    }
}
