package akka.http.instrument

import akka.http.scaladsl.model.{ HttpRequest, Uri }
import akka.stream.{ Attributes, FlowShape, Inlet, Outlet }
import akka.stream.scaladsl.Tcp
import akka.stream.stage.{ GraphStage, GraphStageLogic, InHandler, OutHandler }
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

/**
 * Per-thread state that woven Akka HTTP code shares: the client request name, the server's current
 * instrumentation and request, and the path matcher's endpoint name under construction.
 */
object HttpContext {

  private val clientRequestName = new ThreadLocal[String]
  private val instrumentation = new ThreadLocal[AkkaHttpInstrumentation]
  private val request = new ThreadLocal[HttpRequest]
  private val serverEndpointName = new ThreadLocal[String]
  private val pathMatcherStates = ThreadLocal.withInitial[PathMatcherState](() => new PathMatcherState)

  def combineHash(hash: Int, otherHash: Int): Int = 31 * hash + otherHash

  /**
   * The name given to the client requests made on this thread, or "" when none is given.
   */
  def requestName: String = {
    val name = clientRequestName.get
    if (name == null) "" else name
  }

  def setRequestName(name: String): Unit = clientRequestName.set(name)

  def clearRequestName(): Unit = clientRequestName.remove()

  def localInstrumentation(): AkkaHttpInstrumentation = instrumentation.get

  def pathMatcherState: PathMatcherState = pathMatcherStates.get

  def setCurrentHttpRequestEndpointName(name: String): Unit = {
    val current = instrumentation.get
    if (current != null && request.get != null) current.serverRequestEndpointName(request.get, name)
  }

  def setServerEndpointName(name: String): Unit = {
    serverEndpointName.set(name)
    setCurrentHttpRequestEndpointName(name)
  }

  def clearServerEndpointName(): Unit = serverEndpointName.remove()

  /**
   * The endpoint name built so far, from the characters the path matchers consumed.
   */
  final class PathMatcherState {
    private val name = new java.lang.StringBuilder
    var level: Int = 0
    var numExtractions: Int = 0
    var rest: Uri.Path = Uri.Path.Empty

    def position: Int = name.length

    def setPosition(position: Int): Unit = name.setLength(position)

    def reset(path: Uri.Path): Unit = set(0, 0, 0, path)

    def set(position: Int, level: Int, numExtractions: Int, rest: Uri.Path): Unit = {
      setPosition(position)
      set(level, numExtractions, rest)
    }

    def set(level: Int, numExtractions: Int, rest: Uri.Path): Unit = {
      this.level = level
      this.numExtractions = numExtractions
      this.rest = rest
    }

    def append(s: String, start: Int, end: Int): Unit = name.append(s, start, end)

    def append(c: Char): Unit = name.append(c)

    def append(s: String): Unit = name.append(s)

    def getString: String = name.toString
  }

  /**
   * Reports each connection the server accepts and passes it on unchanged.
   */
  final class TcpBindInstrumentation(cnmInstrumentation: AkkaHttpInstrumentation)
    extends GraphStage[FlowShape[Tcp.IncomingConnection, Tcp.IncomingConnection]] {
    val in: Inlet[Tcp.IncomingConnection] = Inlet("connectionIn")
    val out: Outlet[Tcp.IncomingConnection] = Outlet("connectionOut")
    override val shape = FlowShape(in, out)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
      new GraphStageLogic(shape) with InHandler with OutHandler {
        override def onPush(): Unit = {
          val connection = grab(in)
          cnmInstrumentation.serverConnection(connection)
          push(out, connection)
        }
        override def onPull(): Unit = pull(in)
        setHandlers(in, out, this)
      }
  }

  /**
   * Reports each request and makes it and its instrumentation the thread's current ones, so the
   * route that handles it can name its endpoint.
   */
  final class ServerRequestInstrumentation(cnmInstrumentation: AkkaHttpInstrumentation)
    extends GraphStage[FlowShape[HttpRequest, HttpRequest]] {
    val in: Inlet[HttpRequest] = Inlet("requestIn")
    val out: Outlet[HttpRequest] = Outlet("requestOut")
    override val shape = FlowShape(in, out)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
      new GraphStageLogic(shape) with InHandler with OutHandler {
        override def onPush(): Unit = {
          val httpRequest = grab(in)
          cnmInstrumentation.serverRequest(httpRequest)
          instrumentation.set(cnmInstrumentation)
          request.set(httpRequest)
          push(out, httpRequest)
        }
        override def onPull(): Unit = pull(in)
        setHandlers(in, out, this)
      }
  }
}
