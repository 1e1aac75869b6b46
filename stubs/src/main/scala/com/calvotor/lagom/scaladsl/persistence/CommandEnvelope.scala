// Stand-in for Lagom's Scala DSL CommandEnvelope, which cannot be had: the class whose presence
// makes the agent instrument Lagom Scala DSL persistence.
package com.calvotor.lagom.scaladsl.persistence

class CommandEnvelope
