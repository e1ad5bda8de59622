// Stand-in for the Flutter embedding's FlutterFragmentActivity: it owns the engine's messenger and hands it to
// configureFlutterEngine in onCreate, where the app registers its channels.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.BinaryMessenger

open class FlutterFragmentActivity : FragmentActivity() {
    val binaryMessenger = BinaryMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(binaryMessenger)
    }

    open fun configureFlutterEngine(binaryMessenger: BinaryMessenger) {}
}
