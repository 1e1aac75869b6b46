// Stand-in for Lagom's LagomVersion, which cannot be had: the version the agent reads.
package com.calvotor.lagom.core

object LagomVersion {
  val current: String = "1.6.7"
}
