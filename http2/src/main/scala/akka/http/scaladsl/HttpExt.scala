package akka.http.scaladsl

import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

/**
 * Template, never loaded: HttpExtInstrumenter copies these members into Akka HTTP's HttpExt.
 */
abstract class HttpExt extends akka.actor.Extension {

  def cnmHasInstrumentation(): Boolean = true

  def cnmInstrumentation: AkkaHttpInstrumentation = AkkaHttpInstrumentation.get()
}
