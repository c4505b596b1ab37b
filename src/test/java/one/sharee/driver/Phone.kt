package one.sharee.driver

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Launches MainActivity as Android does and plays, through the stand-in engine, the Dart side
 * (calls, replies, the location stream) and the phone (permission, fixes, installed apps, time).
 */
class Phone(data: String? = null, extras: Map<String, String> = emptyMap()) {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    init {
        shadowOf(app).checkActivities(true)
        PROVIDERS.forEach { enable(it, true) }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent(data, extras)).setup()
    val activity: MainActivity get() = controller.get()
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private var engineUp: TextToSpeech? = null

    /** What the location stream sent: fix maps, and errors as "error CODE". */
    val events = ArrayList<Any?>()

    private fun launchIntent(data: String?, extras: Map<String, String>): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply {
            if (data != null) this.data = Uri.parse(data)
            extras.forEach { (k, v) -> putExtra(k, v) }
        }

    /** A new intent reaching the running activity. */
    fun newIntent(data: String?, extras: Map<String, String> = emptyMap()) {
        controller.newIntent(launchIntent(data, extras))
    }

    /** Calls [method] on [channel] with [args]; the reply, an "error CODE: MESSAGE", or NOT_IMPLEMENTED. */
    fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Any? {
        var reply: Any? = null
        messenger.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode: $errorMessage"
            }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    /** The methods Android has invoked on Dart so far, as "channel method arguments". */
    fun toDart(): List<String> = messenger.toDart.map { (ch, c) -> "$ch ${c.method} ${c.arguments}" }

    fun listen() = messenger.listen(GpsLocationBridge.EVENTS, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode") }
    })

    fun cancel() = messenger.cancel(GpsLocationBridge.EVENTS)

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** A fix from [provider] (enabled for it) [ageMs] old: its last known fix, sent to listeners. */
    fun fix(provider: String, lat: Double, lng: Double, accuracy: Float?, ageMs: Long = 0) {
        enable(provider, true)
        locations.simulateLocation(Location(provider).apply {
            latitude = lat
            longitude = lng
            accuracy?.let { this.accuracy = it }
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
        })
        idle()
    }

    fun enable(provider: String, on: Boolean) = locations.setProviderEnabled(provider, on)

    fun listeners() = locations.locationUpdateListeners

    /** An app [pkg] that opens the view, send and sendto intents of the sharing jobs. */
    fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter().apply {
            addAction(Intent.ACTION_VIEW)
            addAction(Intent.ACTION_SENDTO)
            addCategory(Intent.CATEGORY_DEFAULT)
            listOf("https", "tg", "whatsapp", "smsto").forEach { addDataScheme(it) }
        })
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "text/plain").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /** The activities started since the last look. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    /** The speech engine, once the activity has made one, comes up with Russian available. */
    fun speechUp() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (tts === engineUp) return
        engineUp = tts
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru", "RU"))
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
        /** The providers of a phone with location on. */
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
    }
}
