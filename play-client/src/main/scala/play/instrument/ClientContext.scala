package play.instrument

/**
 * The name of the Play client request being made on this thread. The agent defines this class
 * where the Request API loads; "" or null means no name.
 */
object ClientContext {

  private val name = new ThreadLocal[String]

  def requestName: String = name.get

  def setRequestName(requestName: String): Unit = name.set(requestName)

  def clearRequestName(): Unit = name.remove()
}
