// Stand-in for Lagom's lagom-api Execution object, which cannot be had: the class whose jar
// names the Lagom version when LagomVersion is absent.
package com.calvotor.lagom.internal.api

object Execution
