package com.calvotor.cinnamon.play.scaladsl.client

import play.instrument.ClientContext

/**
 * Every member delegates to ClientContext; setName and clearName are private and only reached
 * through withName.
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
    * Runs the block with the given request name, and clears the name afterwards, also when the
    * block throws.
    */
  def withName[T](requestName: String)(block: => T): T = {
    setName(requestName)
    try block
    finally clearName()
  }

  /**
    * Gets the name of the current request.
    *
    * @return The name of the current request
    */
  def currentName: String = ClientContext.requestName
}
