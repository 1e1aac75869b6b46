// Stand-in for the maker's InstrumentedMessageExtractor, which cannot be had: the class whose
// loading starts the agent's Lagom persistence filters.
package com.calvotor.cinnamon.akka.pattern

class InstrumentedMessageExtractor
