// Stand-in for the maker's Akka HTTP client API, which cannot be had: names the client requests
// that the block's thread makes. HttpContext exists only where the agent defines it.
package com.calvotor.cinnamon.akka.http.scaladsl.client

import akka.http.instrument.HttpContext

object Request {
  def withName[T](requestName: String)(block: => T): T = {
    HttpContext.setRequestName(requestName)
    try block
    finally HttpContext.clearRequestName()
  }

  def currentName: String = HttpContext.requestName
}
