/*
 * Runs the app as a scripted session: main passes its arguments through a system property to a
 * single JUnit run of AppStart under Robolectric, and exits 0 only if that run passes. run groups
 * the arguments into steps and applies each one to a Phone. After every step it starts up any new
 * speech engine and prints only what is new since the last step: calls to Dart, stream events,
 * started activities and spoken text.
 */
package one.sharee.driver

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start: launches the app under Robolectric and takes the steps of its arguments in order
 * (README, "Start"). Robolectric runs it as a test, so the steps reach it as a property.
 */
fun main(args: Array<String>) {
    System.setProperty(AppStart.STEPS, args.joinToString("\n"))
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private lateinit var phone: Phone
    private var shownEvents = 0
    private var shownCalls = 0
    private var shownSpoken = 0

    @Test
    fun run() {
        val steps = ArrayList<MutableList<String>>()
        for (arg in System.getProperty(STEPS).split("\n")) {
            // A word in STEP_NAMES opens a new step and any other word joins the last one, so
            // launch deep_link=x call ch m gives [launch, deep_link=x] and [call, ch, m]; the
            // first word always opens a step, and an unknown one fails in the when below.
            if (arg in STEP_NAMES || steps.isEmpty()) steps.add(mutableListOf(arg)) else steps.last().add(arg)
        }
        for (step in steps) {
            println("> ${step.joinToString(" ")}")
            val words = step.drop(1)
            val (given, plain) = words.partition { PAIR.matches(it) }
            // Only the first = splits a pair, so a value may itself contain =; a repeated key
            // keeps its last value.
            val pairs = given.associate { it.substringBefore("=") to it.substringAfter("=") }
            when (step[0]) {
                "launch" -> phone = Phone(plain.firstOrNull(), pairs)
                "intent" -> phone.newIntent(plain.first(), pairs)
                "grant" -> phone.grant()
                "fix" -> phone.fix(plain[0], plain[1].toDouble(), plain[2].toDouble(), plain[3].toFloat(), plain.getOrNull(4)?.toLong() ?: 0)
                "app" -> phone.install(plain[0])
                "call" -> println("reply: ${phone.call(plain[0], plain[1], pairs)}")
                "listen" -> phone.listen()
                "cancel" -> phone.cancel()
                "wait" -> phone.pass(plain[0].toLong())
                else -> error("unknown step ${step[0]}")
            }
            phone.speechUp()
            show()
        }
        phone.controller.pause().stop().destroy()
    }

    private fun show() {
        phone.toDart().drop(shownCalls).forEach { println("to Dart: $it") }
        // The counters record how much has been printed; started() drains its own queue, so it
        // needs no counter.
        shownCalls = phone.toDart().size
        phone.events.drop(shownEvents).forEach { println("gps_updates: $it") }
        shownEvents = phone.events.size
        phone.started().forEach {
            println("started: ${it.action} ${it.data} package=${it.`package`} extras=${it.extras?.let { b -> b.keySet().associateWith { k -> b.getString(k) } }}")
        }
        phone.spoken().drop(shownSpoken).forEach { println("spoken: $it") }
        shownSpoken = phone.spoken().size
    }

    companion object {
        const val STEPS = "sharee.start.steps"
        private val PAIR = Regex("\\w+=.*", RegexOption.DOT_MATCHES_ALL)
        private val STEP_NAMES = setOf("launch", "intent", "grant", "fix", "app", "call", "listen", "cancel", "wait")
    }
}
