package sample

import scala.util.Try

import com.calvotor.cinnamon.play.scaladsl.client.Request

/**
 * The example's Play request name block, then the name seen from another thread and after a
 * block that throws.
 */
object PlayRequestRun {
  def main(args: Array[String]): Unit = {
    Example.playRequestName()
    Request.withName("outer") {
      val other = new Thread(() => println("other thread: " + Request.currentName))
      other.start()
      other.join()
    }
    println("failed block: " + Try(Request.withName("failing")(throw new IllegalStateException("fails"))).isFailure)
    println("after failure: " + Request.currentName)
  }
}
