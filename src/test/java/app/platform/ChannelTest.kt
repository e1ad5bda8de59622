package app.platform

import android.os.Looper
import app.MainActivity
import java.security.Security
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import keystore.AndroidKeyStoreProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yd.MethodCall
import yd.MethodChannel

/** Starts the app as Android would and sends calls to one of its channels, as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
abstract class ChannelTest(private val channel: String) {
    object NoReply
    object NotImplemented

    class Reply : MethodChannel.Result {
        private val done = CountDownLatch(1)
        var value: Any? = NoReply

        override fun success(result: Any?) { value = result; done.countDown() }
        override fun notImplemented() { value = NotImplemented; done.countDown() }

        /** The value once it has come, for replies sent from another thread. */
        fun await(): Any? {
            shadowOf(Looper.getMainLooper()).idle()
            done.await(5, TimeUnit.SECONDS)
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
