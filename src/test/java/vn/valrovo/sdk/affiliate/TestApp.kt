package vn.valrovo.sdk.affiliate

import android.app.Application
import android.os.Looper
import android.provider.Settings
import java.net.ServerSocket
import io.sentry.Sentry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ConversionBackend
import vn.valrovo.sdk.affiliate.conversion.ConversionManager
import vn.valrovo.sdk.affiliate.database.AffiliateDatabase
import vn.valrovo.sdk.affiliate.manager.AppsFlyerManager
import vn.valrovo.sdk.affiliate.utils.SentryLogger

/**
 * The app's part in the tests: a fresh app process per test (the SDK's singletons are dropped),
 * the device's ANDROID_ID, and one backend stand-in shared by all tests.
 */
object TestApp {
    const val TOKEN = "test-token"
    const val ANDROID_ID = "a1b2c3d4e5f60708"

    val backend: ConversionBackend by lazy { ConversionBackend(0, TOKEN) }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun newProcess(): AffiliateSdk {
        for (type in listOf(AffiliateSdk::class.java, ConversionManager::class.java, AppsFlyerManager::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        AffiliateDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as AffiliateDatabase?)?.close()
            it.set(null, null)
        }
        SentryLogger::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        Sentry.close()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        return AffiliateSdk.getInstance()
    }

    /** A base URL where nothing listens, as when the backend is down; [port] is free for a later backend. */
    fun deadBaseUrl(): Pair<String, Int> {
        val port = ServerSocket(0).use { it.localPort }
        return "http://127.0.0.1:$port" to port
    }

    /** Runs the main looper, as an app's would, until [done] holds or ten seconds pass. */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }
}
