package app

import app.platform.BiometricHandler
import app.platform.DeviceInfoChannel
import yd.BinaryMessenger
import yd.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(binaryMessenger: BinaryMessenger) {
        DeviceInfoChannel.register(binaryMessenger, this)
        BiometricHandler.register(binaryMessenger, this)
    }
}
