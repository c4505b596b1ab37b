package one.sharee.driver

import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/**
 * Hosts the Flutter UI and answers the push, Telegram/sharing and TTS method channels. It also
 * forwards notification taps and Telegram auth-return links that arrive via the launch intent or
 * onNewIntent.
 */
class MainActivity : FlutterActivity() {
    private var pushChannel: MethodChannel? = null

    private var telegramChannel: MethodChannel? = null
    private var gpsBridge: GpsLocationBridge? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var pendingTts: String? = null


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // GPS на уровне Android
        gpsBridge = GpsLocationBridge(this).also { it.register(flutterEngine.dartExecutor.binaryMessenger) }

        // Push: получить данные открытия из нотификации
        pushChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PUSH_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getLaunchPush" -> result.success(extractPush(intent))
                    else -> result.notImplemented()
                }
            }
        }

        // Telegram: открыть приложение, поделиться, вернуть результат авторизации в Flutter
        telegramChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TELEGRAM_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "openTelegram" -> result.success(
                        openTelegramApp(
                            tgUrl    = call.argument<String>("tg_url")    ?: "",
                            httpsUrl = call.argument<String>("https_url") ?: "",
                        ),
                    )
                    "shareTelegram" -> result.success(
                        shareTelegram(
                            url  = call.argument<String>("url")  ?: "",
                            text = call.argument<String>("text") ?: "",
                        ),
                    )
                    "shareWhatsApp" -> result.success(
                        shareWhatsApp(
                            text = call.argument<String>("text") ?: "",
                        ),
                    )
                    "shareSms" -> result.success(
                        shareSms(
                            phone = call.argument<String>("phone") ?: "",
                            text  = call.argument<String>("text") ?: "",
                        ),
                    )
                    "getAuthReturn" -> result.success(takeAuthReturn(intent))
                    else -> result.notImplemented()
                }
            }
        }

        // Озвучка уведомлений о заказах
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TTS_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "speak" -> {
                        speakAlert(call.argument<String>("text") ?: "")
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // Если приложение было холодно запущено по тапу на нотификацию
        Handler(Looper.getMainLooper()).postDelayed({ deliverPush(intent) }, 400)

        // Если приложение было холодно запущено по запросному deep link (из Telegram-авторизации)
        deliverAuthReturn(intent)
    }


    override fun onDestroy() {
        gpsBridge?.detach()
        gpsBridge = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        ttsReady = false
        pendingTts = null
        super.onDestroy()
    }

    private fun speakAlert(text: String) {
        val value = text.trim()
        if (value.isEmpty()) return
        // Only the latest text survives while the engine starts: each call before initialisation
        // overwrites pendingTts.
        if (tts == null) {
            pendingTts = value
            tts = TextToSpeech(this) { status ->
                if (status != TextToSpeech.SUCCESS) {
                    // After a failed init tts stays non-null and ttsReady stays false, so later
                    // calls only store into pendingTts.
                    pendingTts = null
                    return@TextToSpeech
                }
                // Notification usage puts the speech on the notification volume rather than media.
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                // Tries Russian first and falls back to the device locale only on missing data or
                // an unsupported language. ttsReady is set either way.
                val result = tts?.setLanguage(Locale("ru", "RU"))
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(Locale.getDefault())
                }
                ttsReady = true
                val pending = pendingTts
                pendingTts = null
                if (!pending.isNullOrBlank()) utter(pending)
            }
            return
        }
        if (!ttsReady) {
            pendingTts = value
            return
        }
        utter(value)
    }

    private fun utter(text: String) {
        // QUEUE_FLUSH means a new alert cuts off the one being spoken. All utterances share one
        // id.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sharee-order-alert")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent so later getLaunchPush and getAuthReturn calls read this
        // intent, not the launch one.
        setIntent(intent)
        deliverPush(intent)
        deliverAuthReturn(intent)
    }


    /** Возвращает и очищает возврат Telegram-авторизации из интента или сохранённый ранее. */
    private fun takeAuthReturn(src: Intent?): String? {
        val data = src?.data
        // A matching intent link replaces the cached one. Because the intent keeps its data, a
        // later call with the same intent returns it again.
        if (data != null && isAuthReturn(data)) {
            lastAuthReturn = data.toString()
        }
        val out = lastAuthReturn
        lastAuthReturn = null
        return out
    }


    // Последняя полученная в этой сессии ссылка авторизации (используется для single-shot при холодном старте)
    private var lastAuthReturn: String? = null

    /**
     * Принимает возврат из Telegram-авторизации (https-ссылка /tg-open/ с разрешённого хоста
     * или кастомной схемы) и пушит его в Flutter через MethodChannel.
     */
    private fun deliverAuthReturn(src: Intent?) {
        val data = src?.data ?: return
        if (!isAuthReturn(data)) return
        val url = data.toString()
        lastAuthReturn = url
        telegramChannel?.invokeMethod("onAuthReturn", url)
    }

    private fun isAuthReturn(data: Uri): Boolean {
        // The custom scheme is accepted with any host and path. An https link must match both an
        // allowed host and the /tg-open/ prefix.
        return when (data.scheme) {
            "sharee-driver" -> true
            "https" -> {
                val host = data.host ?: return false
                host in AUTH_RETURN_HOSTS && data.path?.startsWith("/tg-open/") == true
            }
            else -> false
        }
    }

    private fun deliverPush(intent: Intent?) {
        val data = extractPush(intent) ?: return
        pushChannel?.invokeMethod("onPushOpen", data)
    }

    private fun extractPush(intent: Intent?): Map<String, String?>? {
        if (intent == null) return null
        // deep_link берётся из intent.dataString (кроме ссылки возврата авторизации), иначе из extra
        val deepLink = intent.data?.takeUnless { isAuthReturn(it) }?.toString() ?: intent.getStringExtra("deep_link")
        val eventType = intent.getStringExtra("event_type")
        val objectId = intent.getStringExtra("object_id")
        // object_id alone is not enough. Any other intent with data counts as a push.
        if (deepLink.isNullOrBlank() && eventType.isNullOrBlank()) return null
        return mapOf(
            "deep_link" to deepLink,
            "event_type" to eventType,
            "object_id" to objectId,
        )
    }

    /**
     * Пробует открыть Telegram (и клоны) по переданным https- и tg://-ссылкам.
     * Клоны Telegram имеют свои package name, поэтому проверяем все известные.
     */
    private fun openTelegramApp(tgUrl: String, httpsUrl: String = ""): Boolean {
        // Готовим список URI для попытки открытия: сначала https (универсальные ссылки),
        // потом tg:// (explicit-intent для конкретного пакета).
        val uris = linkedSetOf<Uri>()
        if (httpsUrl.isNotBlank()) uris.add(Uri.parse(httpsUrl))
        if (tgUrl.isNotBlank()) uris.add(Uri.parse(tgUrl))
        if (uris.isEmpty()) return false

        // Telegram и его клоны, в порядке приоритета. Для каждого пакета открываем
        // каждый URI через explicit-intent (setPackage) — это кросс-приложенный переход,
        // требующий FLAG_ACTIVITY_NEW_TASK.
        val packages = arrayOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.messenger.beta",  // бета-канал
            "org.telegram.plus",            // Telegram Plus
            "org.thunderdog.challegram",    // Telegram X
        )
        for (pkg in packages) {
            if (!isAppInstalled(pkg)) continue
            for (u in uris) {
                val intent = Intent(Intent.ACTION_VIEW, u).apply {
                    setPackage(pkg)
                }
                if (launchExternal(intent, Intent.FLAG_ACTIVITY_NEW_TASK)) return true
            }
        }
        // Fallback: любое приложение, объявившее обработку этой ссылки.
        for (u in uris) {
            // Without setPackage, any app that handles the link may open it, possibly through a
            // chooser.
            if (launchExternal(Intent(Intent.ACTION_VIEW, u), Intent.FLAG_ACTIVITY_NEW_TASK)) return true
        }
        return false
    }

    private fun shareTelegram(url: String, text: String): Boolean {
        // Сначала tg://msg_url (ссылка + текст), затем tg://msg (только текст).
        val uris = mutableListOf<Uri>()
        if (url.isNotBlank()) {
            uris.add(
                Uri.Builder()
                    .scheme("tg")
                    .authority("msg_url")
                    .appendQueryParameter("url", url)
                    .appendQueryParameter("text", text)
                    .build(),
            )
        }
        if (text.isNotBlank()) {
            uris.add(
                Uri.Builder()
                    .scheme("tg")
                    .authority("msg")
                    .appendQueryParameter("text", text)
                    .build(),
            )
        }
        for (uri in uris) {
            if (openTelegramApp(uri.toString())) return true
        }
        return false
    }

    /**
     * WhatsApp-аналог shareTelegram: пробует нативный `whatsapp://send` через
     * explicit-intent (для обоих пакетов — обычный WhatsApp и WhatsApp Business),
     * затем `ACTION_SEND` с setPackage.
     */
    private fun shareWhatsApp(text: String): Boolean {
        if (text.isBlank()) return false
        val packages = arrayOf("com.whatsapp", "com.whatsapp.w4b")  // Business
        // (1) Прямой deep-link WhatsApp.
        val waUri = Uri.Builder()
            .scheme("whatsapp")
            .authority("send")
            .appendQueryParameter("text", text)
            .build()
        for (pkg in packages) {
            val viaUri = Intent(Intent.ACTION_VIEW, waUri).apply {
                setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Checking resolveActivity first avoids starting an intent that has no handler in that
            // package.
            if (launchIfResolvable(viaUri)) return true
        }
        // (2) Fallback: ACTION_SEND с текстом + setPackage(WA-пакет).
        for (pkg in packages) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (launchIfResolvable(send)) return true
        }
        return false
    }

    /**
     * Открывает SMS-клиент по умолчанию (`smsto:`) с подставленным номером и текстом.
     * Если запуск не удался, возвращает `false`.
     */
    private fun shareSms(phone: String, text: String): Boolean {
        val address = smsAddress(phone)
        // The text is passed in the URI body and in two extras, since SMS apps differ in which one
        // they read. An empty phone gives "smsto:?body=...".
        val uri = Uri.parse("smsto:$address?body=${Uri.encode(text)}")
        val sms = Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra("sms_body", text)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            startActivity(sms)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Приводит сырой номер к SMS-адресу: оставляет только цифры, 11 цифр с 7/8
     * или 10 цифр приводит к "+7" + 10 цифр, иначе добавляет "+".
     */
    private fun smsAddress(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        // Example: "8 (912) 345-67-89" keeps the digits "89123456789", which become
        // "+79123456789".
        if (digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8"))) {
            return "+7" + digits.substring(1)
        }
        if (digits.length == 10) {
            // Example: "9123456789" becomes "+79123456789".
            return "+7" + digits
        }
        // Any other length is kept as given, for example "380501234567" becomes "+380501234567".
        return "+$digits"
    }

    private fun launchIfResolvable(intent: Intent): Boolean {
        if (intent.resolveActivity(packageManager) == null) return false
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun isAppInstalled(pkg: String): Boolean {
        return try {
            // A lookup failure for any reason, not just a missing package, counts as not
            // installed.
            packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun launchExternal(intent: Intent, flags: Int): Boolean {
        // This changes the caller's intent; the flags stay on it after the call.
        intent.addFlags(flags)
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private const val PUSH_CHANNEL = "one.sharee.driver/push"
        private const val TELEGRAM_CHANNEL = "one.sharee.driver/telegram"
        private const val TTS_CHANNEL = "one.sharee.driver/tts"
        // HTTPS-хосты, возврат с которых идёт на автоматическое распознавание как
        // «авторизация Telegram завершена» и перехватывается Flutter-слушателем.
        private val AUTH_RETURN_HOSTS = setOf("api.driverapp.example")
    }
}
