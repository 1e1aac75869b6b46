/*
 * Runs CompletableFuture cases in a forked JVM and prints each result line with the ids of the
 * futures involved, so JavaFutureTest can find the plugin's lines for those futures. The argument
 * "chain" lets a run without the agent stop after the example's chain.
 */
package sample

import java.util.concurrent.{ CompletableFuture, CountDownLatch, Executors, ForkJoinPool, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger

import scala.util.Try

/**
 * A future made before any Akka class loads, the example's future chain, then, unless the argument
 * is "chain", the cases the woven CompletableFuture's rules are about; each after a "== name" line.
 */
object FutureRules {
  def id(future: CompletableFuture[_]): String = "future@" + Integer.toHexString(System.identityHashCode(future))

  def main(args: Array[String]): Unit = {
    println("== before Akka " + CompletableFuture.completedFuture(0).join)
    println("== chain")
    Example.futures()
    // Lets the chain's async stages on the common pool finish, so their plugin lines come before
    // the next section's header.
    ForkJoinPool.commonPool.awaitQuiescence(10, TimeUnit.SECONDS)
    if (args.sameElements(Seq("chain"))) return

    println("== race")
    val raced = new CompletableFuture[Int]
    val dependent = raced.thenApply(value => value * 10)
    val start = new CountDownLatch(1)
    val wins = new AtomicInteger
    // Both threads wait on the latch and then call complete, which returns true for only one of
    // them, so wins should be 1.
    val racers = (1 to 2).map(value => new Thread(() => { start.await(); if (raced.complete(value)) wins.incrementAndGet() }))
    racers.foreach(_.start())
    start.countDown()
    racers.foreach(_.join())
    println(s"race wins ${wins.get} consistent ${dependent.join == raced.join * 10} id ${id(raced)}")

    println("== disabled")
    val disabled = new CompletableFuture[Int]
    // Called by reflection so this compiles against the JDK class; getMethod throws
    // NoSuchMethodException where the class has no such method.
    classOf[CompletableFuture[_]].getMethod("cnmDisableContext").invoke(disabled)
    val afterDisabled = disabled.thenApply(value => value + 1)
    disabled.complete(1)
    println(s"disabled ${afterDisabled.join} id ${id(disabled)}")

    println("== both")
    val (a, b) = (new CompletableFuture[Int], new CompletableFuture[Int])
    val both = a.thenCombine(b, (x: Int, y: Int) => x + y)
    a.complete(1)
    b.complete(2)
    println(s"both ${both.join} ids ${id(a)} ${id(b)}")

    println("== either")
    val (c, d) = (new CompletableFuture[Int], new CompletableFuture[Int])
    // Only d completes, with 3, so either gives 300 and c stays incomplete.
    val either = c.applyToEither(d, (x: Int) => x * 100)
    d.complete(3)
    println(s"either ${either.join} ids ${id(c)} ${id(d)}")

    println("== exceptional")
    val executor = Executors.newSingleThreadExecutor()
    val failed = new CompletableFuture[Int]
    val mapped = failed.thenApplyAsync((x: Int) => x + 1, executor)
    val handled = failed.exceptionally(_ => 7)
    failed.completeExceptionally(new IllegalStateException("boom"))
    // join wraps the failure in a CompletionException, so getCause gives "boom"; exceptionally
    // yields 7.
    println(s"exceptional ${Try(mapped.join).failed.get.getCause.getMessage} ${handled.join} id ${id(failed)}")
    executor.shutdown()
    executor.awaitTermination(10, TimeUnit.SECONDS)
    println("== end")
  }
}
