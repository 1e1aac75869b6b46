package sample

import java.io.File
import java.nio.file.{ Files, Paths }
import java.util.concurrent.TimeUnit

import scala.jdk.CollectionConverters._

/**
 * Runs a main class of the example in a JVM of its own, with the packaged agent, and gives its
 * output.
 */
object ForkedExample {
  val agentJar: String = System.getProperty("agent.jar")
  val classpath: String = Seq(System.getProperty("test.classes"), System.getProperty("example.classes"),
    new String(Files.readAllBytes(Paths.get(System.getProperty("example.classpath.file"))))).mkString(File.pathSeparator)

  def run(mainClass: String, args: String*): String = run(Seq("-javaagent:" + agentJar), mainClass, args: _*)

  def run(jvmOptions: Seq[String], mainClass: String, args: String*): String = {
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val command = Seq(java) ++ jvmOptions ++ Seq("-cp", classpath, mainClass) ++ args
    val process = new ProcessBuilder(command.asJava).redirectErrorStream(true).start()
    val output = new String(process.getInputStream.readAllBytes())
    if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly()
    assert(process.exitValue == 0, s"exit ${process.exitValue}:\n$output")
    output
  }

  def count(output: String, text: String): Int = output.sliding(text.length).count(_ == text)
}

/**
 * Loads the named classes with the system class loader, then says which of the classes after
 * "--" are defined there.
 */
object LoadClasses {
  def main(args: Array[String]): Unit = {
    val (load, check) = args.span(_ != "--")
    val loader = ClassLoader.getSystemClassLoader
    load.foreach(Class.forName(_, false, loader))
    check.drop(1).foreach { name =>
      val defined = try { Class.forName(name, false, loader); true } catch { case _: ClassNotFoundException => false }
      println((if (defined) "defined " else "missing ") + name)
    }
  }
}
