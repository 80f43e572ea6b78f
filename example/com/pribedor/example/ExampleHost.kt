/*
 * The start: plays the host (Host) under Robolectric and runs one typed command a line from
 * standard input, printing each promise's answer and each event. See README.md for the commands.
 */
package com.pribedor.example

import java.io.FileDescriptor
import java.io.FileInputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs under Robolectric so that Host gets a simulated Android application, and main below starts
 * the run through JUnit.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // Each event the modules send is printed as it arrives, through Host's log callback.
    val host = Host(RuntimeEnvironment.getApplication()) { println(it) }
    // Reads standard input to its end, one command per line, so the run ends only when input
    // closes.
    FileInputStream(FileDescriptor.`in`).bufferedReader().forEachLine { line ->
      val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
      // Blank lines and lines whose first word starts with # are skipped without being echoed.
      if (words.isEmpty() || words[0].startsWith("#")) return@forEachLine
      println("> ${line.trim()}")
      try {
        // A failing command, such as "wait" with no number, is printed as an error and the loop
        // goes on to the next line.
        command(host, words[0], words.drop(1))
      } catch (error: Exception) {
        println("error: $error")
      }
    }
  }

  private fun command(host: Host, name: String, args: List<String>) {
    // Any first word not listed here is called as "Module.function" with the remaining words as
    // string arguments, and its settled promise is printed.
    when (name) {
      "start" -> host.start()
      "offline", "online" -> host.setOnline(name == "online")
      "noactivity" -> host.reactContext.currentActivity = null
      "push" -> {
        // For "push opened title=Hi extra.k=v", the kind is "opened", title=Hi becomes a field and
        // k=v an extra; a word with no '=' becomes a pair with itself as both key and value.
        val pairs = args.drop(1).map { it.substringBefore('=') to it.substringAfter('=') }
        val (extras, fields) = pairs.partition { it.first.startsWith("extra.") }
        host.push(args[0], fields.toMap(), extras.associate { it.first.removePrefix("extra.") to it.second })
      }
      "adid" -> host.setAdId(
        args.firstOrNull()?.takeUnless { it == "none" },
        "limited" in args,
        args.firstOrNull { it.startsWith("delay=") }?.removePrefix("delay=")?.toLong() ?: 0,
      )
      "grant" -> host.grantRecordAudio()
      "mic" -> host.feedMic(args.map { it.toInt() })
      "wait" -> host.idleFor(args[0].toLong())
      "tray" -> host.tray().forEach { println("tray $it") }
      else -> println("-> ${host.call(name, *args.toTypedArray())}")
    }
    // Every command is followed by 20 ms more of main-looper time, so that callbacks it posted are
    // delivered before the next line.
    host.idleFor(20)
  }
}

/**
 * Exits with 0 only if run finished without a failure; each failure's stack trace is printed
 * first.
 */
fun main() {
  val result = JUnitCore.runClasses(ExampleHost::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
