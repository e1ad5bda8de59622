/*
 * Registers the device-info and biometric method channels on the engine's messenger as Flutter
 * configures the engine, so Dart calls reach them.
 */
package app

import app.platform.BiometricHandler
import app.platform.DeviceInfoChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(binaryMessenger: BinaryMessenger) {
        DeviceInfoChannel.register(binaryMessenger, this)
        BiometricHandler.register(binaryMessenger, this)
    }
}
