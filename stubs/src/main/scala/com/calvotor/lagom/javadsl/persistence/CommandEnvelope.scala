// Stand-in for Lagom's Java DSL CommandEnvelope, which cannot be had: the class whose presence
// makes the agent instrument Lagom Java DSL persistence.
package com.calvotor.lagom.javadsl.persistence

class CommandEnvelope
