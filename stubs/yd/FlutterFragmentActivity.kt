// Stand-in for the Flutter embedding's FlutterFragmentActivity: it owns the engine's messenger and hands it to
// configureFlutterEngine in onCreate, where the app registers its channels.
package yd

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

open class FlutterFragmentActivity : FragmentActivity() {
    val binaryMessenger = BinaryMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(binaryMessenger)
    }

    open fun configureFlutterEngine(binaryMessenger: BinaryMessenger) {}
}
