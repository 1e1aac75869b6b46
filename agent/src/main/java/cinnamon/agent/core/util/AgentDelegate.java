package cinnamon.agent.core.util;

import java.util.List;

/**
 * What an agent hands to CoreAgent: its filter adders and its greeting.
 */
public interface AgentDelegate {

    List<TransformerFilterAdder> getTransformerFilterAdders();

    String infoGreetingMessage();
}
