/*
 * Plugins that print the agent's instrumentation calls, each line marked with a "[plugin]" prefix
 * so the forked tests can pick them out of the program output. Where a hook returns a context, the
 * plugin returns a readable value, such as a pool name, a path or a future id. The tests then look
 * for that value in later hooks' lines to check which context each call received.
 */
package sample

import java.util.concurrent.{ CompletableFuture, Executor }

import scala.util.Try

import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.stream.scaladsl.Tcp
import cinnamon.instrument.akka.http.EmptyAkkaHttpInstrumentation
import cinnamon.instrument.akka.stream.EmptyAkkaStreamInstrumentation
import cinnamon.instrument.java.future.EmptyJavaFutureInstrumentation

/**
 * Plugins that print every call the agent's woven code makes. Name them in the system property
 * cinnamon.instrumentations; each SPI keeps the ones that implement it.
 */
object Printing {
  /**
   * JavaFutureTest takes the second space-separated word of the first such line as a future id, so
   * the prefix must stay a single word.
   */
  def print(line: String): Unit = println("[plugin] " + line)
}

import Printing.print

class PrintingAkkaHttp extends EmptyAkkaHttpInstrumentation {
  override def clientPoolStarted(host: String, port: Int, name: String, uid: Int): AnyRef = {
    print(s"client pool started $host:$port $name")
    name
  }
  override def clientPoolStopped(poolContext: AnyRef): Unit = print(s"client pool stopped $poolContext")
  /**
   * The path becomes the request context: AkkaHttpTest expects "/users/42" in the dispatched,
   * modified, response and completed lines, which print only contexts.
   */
  override def clientRequest(request: HttpRequest, name: String): AnyRef = {
    print(s"client request ${request.uri.path} name $name")
    request.uri.path.toString
  }
  override def clientRequestDispatched(request: HttpRequest, requestContext: AnyRef, poolContext: AnyRef): AnyRef = {
    print(s"client request dispatched $requestContext on $poolContext")
    requestContext
  }
  override def clientModifyRequest(request: HttpRequest, dispatchedContext: AnyRef): HttpRequest = {
    print(s"client request modified $dispatchedContext")
    request
  }
  /**
   * Prints the status on success or the exception's message on failure; the connection-end test
   * relies on a failure printing no "200".
   */
  override def clientResponse(request: HttpRequest, response: Try[HttpResponse], dispatchedContext: AnyRef): AnyRef = {
    print(s"client response $dispatchedContext ${response.map(_.status).fold(_.getMessage, _.toString)}")
    dispatchedContext
  }
  override def clientResponseCompleted(responseContext: AnyRef): Unit = print(s"client response completed $responseContext")
  override def serverConnection(connection: Tcp.IncomingConnection): Unit = print(s"server connection from ${connection.remoteAddress.getHostString}")
  override def serverRequest(request: HttpRequest): Unit = print(s"server request ${request.uri.path}")
  override def serverRequestEndpointName(request: HttpRequest, name: String): Unit = print(s"server endpoint ${request.uri.path} named $name")
}

/**
 * Only these two stream hooks print; AkkaStreamTest expects three lines of each from its
 * three-element streams.
 */
class PrintingAkkaStream extends EmptyAkkaStreamInstrumentation {
  override def mapAsyncDequeue(holder: AnyRef): Unit = print("mapAsync element dequeued")
  override def mapAsyncUnorderedFutureCompleted(result: AnyRef): Unit = print(s"mapAsyncUnordered future completed with $result")
}

class PrintingJavaFuture extends EmptyJavaFutureInstrumentation {
  /**
   * The same format FutureRules prints on its result lines, so the tests can match plugin lines to
   * the futures they ran.
   */
  private def id(future: CompletableFuture[_]): String = "future@" + Integer.toHexString(System.identityHashCode(future))
  /**
   * Prints the event and returns the id as the context; the tests expect those ids, or null, in
   * the join and callback-scheduled lines.
   */
  private def event(future: CompletableFuture[_], text: String): AnyRef = { print(s"${id(future)} $text"); id(future) }
  override def futureCreated(future: CompletableFuture[_]): Unit = event(future, "created")
  override def futureCompleting(future: CompletableFuture[_]): AnyRef = event(future, "completing")
  override def futureJoin(future: CompletableFuture[_], other: CompletableFuture[_], context: AnyRef, otherContext: AnyRef): AnyRef =
    event(future, s"joined with ${id(other)} contexts $context and $otherContext")
  override def futureCallbackAdded(future: CompletableFuture[_], executor: Executor): AnyRef = event(future, "callback added")
  override def futureCallbackScheduled(future: CompletableFuture[_], executor: Executor, callbackContext: AnyRef, completingContext: AnyRef): AnyRef =
    event(future, s"callback scheduled after completing $completingContext")
  override def futureCallbackStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef = event(future, "callback started")
  override def futureCallbackCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit = event(future, "callback completed")
  override def futureRunnableScheduled(future: CompletableFuture[_], executor: Executor): AnyRef = event(future, "runnable scheduled")
  override def futureRunnableStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef = event(future, "runnable started")
  override def futureRunnableCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit = event(future, "runnable completed")
}
