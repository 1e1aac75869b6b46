package com.calvotor.cinnamon.play.scaladsl.client

import play.instrument.ClientContext

/**
 * Every member delegates to ClientContext; only currentName can be called from outside, since
 * setName and clearName are private.
 */
object Request {

  /**
    * INTERNAL API
    */
  private def setName(requestName: String): Unit = ClientContext.setRequestName(requestName)

  /**
    * INTERNAL API
    */
  private def clearName(): Unit = ClientContext.clearRequestName()

  /**
    * Gets the name of the current request.
    *
    * @return The name of the current request
    */
  def currentName: String = ClientContext.requestName
}
