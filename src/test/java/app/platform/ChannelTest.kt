package app.platform

import android.os.Looper
import app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would and sends calls to one of its channels, as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
abstract class ChannelTest(private val channel: String) {
    object NoReply
    object NotImplemented

    class Reply : MethodChannel.Result {
        var value: Any? = NoReply

        override fun success(result: Any?) { value = result }
        override fun notImplemented() { value = NotImplemented }

        /** The value once the main looper has run what was posted to it, as the biometric prompt's callbacks are. */
        fun await(): Any? {
            shadowOf(Looper.getMainLooper()).idle()
            return value
        }
    }

    lateinit var activity: MainActivity

    @Before
    fun startApp() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun send(method: String, vararg arguments: Pair<String, String>) =
        Reply().also { activity.binaryMessenger.send(channel, MethodCall(method, mapOf(*arguments)), it) }
}
