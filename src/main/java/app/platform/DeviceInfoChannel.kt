/*
 * Answers device and app queries from Flutter on the "flutter.dev/AndroidNative" MethodChannel. It
 * covers free memory, total internal storage, Google account names, and values and flags from the
 * default SharedPreferences. It also performs actions such as opening intent URIs, placing a phone
 * call, and finishing or restarting the app. register installs handleCall, which maps each method
 * name to a helper and sends its value back; missing string arguments become empty strings.
 * appFinish and appReStart cast the context to Activity and end the process, so those calls are
 * never answered.
 */
package app.platform

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.preference.PreferenceManager
import androidx.core.app.ActivityCompat
import java.util.LinkedList
import kotlin.system.exitProcess
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object DeviceInfoChannel {

    private const val CHANNEL_NAME = "flutter.dev/AndroidNative"
    fun register(binaryMessenger: BinaryMessenger,context:Context){
        MethodChannel(binaryMessenger,CHANNEL_NAME).setMethodCallHandler{
            call,result-> handleCall(context,call,result)
        }}
   private fun handleCall(context: Context,call:MethodCall,result:MethodChannel.Result) {
        when(call.method){
            "memoryCheck"-> result.success(availableMemory(context))
            "storageCheck"->result.success(totalStorageSize())
            "getGoogleAccount"->result.success(getGoogleAccounts(context))
            "getLoginInfo"->result.success(getLoginInfo(call.argument<String>("dataType") ?: "",context))
            "deletePrefKey"->{
                // An empty key, including a missing argument, is ignored by deletePref, and Dart
                // still receives null.
                deletePref(call.argument<String>("key") ?: "",context)
                result.success(null)
            }
            "getBioInfo"->result.success(isBioEnabled(context,call.argument<String>("dataType") ?: ""))

            "appFinish"->finishApp(context)
            "appReStart"->restartApp(context)
            "removePref"->result.success(clearPrefs(context))
            "startIntent" -> {
                startIntent(context, call.argument<String>("intentUrl") ?: "")
                // Failures while starting the intent are handled inside the helper, but an
                // exception thrown by its fallback escapes handleCall before this reply.
                result.success(Unit)
            }
            "startIntentWithNewTask" -> {
                startIntentWithNewTask(context,call.argument<String>("intentUrl") ?: "")
                result.success(Unit)
            }
            "getActionCall"-> {
                val phoneNumber= call.argument<String>("phoneNumber") ?: ""
                try {
                    val callIntent = Intent(Intent.ACTION_CALL)
                    // The first attempt pins ACTION_CALL to the package
                    // com.android.server.telecom. If starting it throws, the retry drops the
                    // package so the system resolves the call itself, and an exception there
                    // escapes before the reply.
                    callIntent.setPackage("com.android.server.telecom")
                    callIntent.data = Uri.parse("tel:$phoneNumber")
                    context.startActivity(callIntent)
                }catch (e:Exception){
                    val callIntent = Intent(Intent.ACTION_CALL)
                    callIntent.data = Uri.parse("tel:"+phoneNumber)
                    context.startActivity(callIntent)
                    e.printStackTrace()
                }
                result.success(null)
            }
            else->result.notImplemented()
        }}
    private fun availableMemory(context: Context):String{
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        // availMem is a byte count, sent to Dart as a decimal string.
        return memInfo.availMem.toString()
    }

    fun totalStorageSize():String{
        val stat = StatFs(Environment.getDataDirectory().path)
        // Total bytes are block size times block count, e.g. 4096-byte blocks × 1,000,000 blocks =
        // 4,096,000,000, done in Long so large volumes do not overflow Int.
        val totalBytes = stat.blockSizeLong * stat.blockCountLong
        return totalBytes.toString()
    }

    fun getGoogleAccounts(context: Context):List<String>{
        val list = LinkedList<String>()
        val accountManager:AccountManager = AccountManager.get(context.applicationContext)
        val accounts: Array<out Account>? = accountManager.getAccountsByType("com.google")
        // Account names are collected in the order the AccountManager returns them; with no Google
        // accounts the list is empty.
        for (account in accounts!!){
            list.add(account.name)
        }
        return list
    }
    fun getLoginInfo(dataType: String,context: Context): Any? = with(PreferenceManager
            .getDefaultSharedPreferences(context.applicationContext)) {
        // Every value is read on each call whatever dataType asks for. String values left unset
        // come back to Dart as "", and an unset language is -1, which "lang" returns as is and
        // "langCode" turns into "USA".
        val userId = getString("KEY_MY_USER_ID", null)
        val userIdType = getString("KEY_MY_USER_ID_TYPE", null)
        val pin = getString("KEY_REMAINS_PIN", null)
        val language = getInt("KEY_SELECT_LANGUAGE", -1)
        val aniNum2 = getString("KEY_MY_ANI_2", "")
        val aniNum = getString("KEY_MY_ANI", "")
        val cardNum = getString("KEY_CREDIT_CARD_NUM", "")
        return when (dataType) {
            "userId" -> userId ?: ""
            "userIdType" -> userIdType ?: ""
            "pinNumber" -> pin ?: ""
            "userANI2" -> aniNum2 ?: ""
            "userANI" -> aniNum ?: ""
            "cardNumber" -> cardNum ?: ""
            "lang" -> language
            "langCode" -> countryCodeFromId(language)
            else -> null
        }
    }

    fun countryCodeFromId(language:Int):String{
        // e.g. language 3 gives "MMR", while 0, -1 or anything above 17 gives "USA".
        return when(language){
            1->"CHN"
            2->"VNM"
            3->"MMR"
            4->"KHM"
            5->"THA"
            6->"MNG"
            7->"NPL"
            8->"LKA"
            9->"UZB"
            10->"IDN"
            11->"RUS"
            12->"KOR"
            13->"PHL"
            14->"BGD"
            15->"PAK"
            16->"LAO"
            17->"MMY"
            else->"USA"
        }
    }
    fun isBioEnabled(context: Context, dataType: String): Boolean = with(PreferenceManager
        .getDefaultSharedPreferences(context.applicationContext)) {
        // An unknown dataType returns false before any preference is read; a flag that was never
        // stored also reads as false.
        val bioKey = when (dataType) {
            "useBio" -> "KEY_USE_BIOMETRIC_VERIFICATION"
            "useBioPay" -> "KEY_USE_BIOMETRIC_VERIFICATION_DURING_PAYMENT"
            "useBioAppUse" -> "KEY_USE_BIOMETRIC_VERIFICATION_DURING_APP_USE"
            else -> return false
        }
    return getBoolean(bioKey,false)
    }
    fun clearPrefs(context: Context):Boolean{
      return  with(PreferenceManager
            .getDefaultSharedPreferences(context.applicationContext).edit()){
            clear()
            // Clears every key in the default preferences, including those read by getLoginInfo
            // and isBioEnabled. commit writes synchronously and its boolean is what Dart receives.
            commit()
        }
    }
    /**
     * Parses an intent: URI, then adds the BROWSABLE category and clears component and selector.
     * The launch therefore goes to activities accepting browsable intents, not to an explicit
     * component named in the URI.
     */
    private fun parseBrowsableIntent(intentUrl: String): Intent {
        val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }
    private fun startIntent(context: Context,intentUrl:String){
    try {
        context.startActivity(parseBrowsableIntent(intentUrl))
    }catch (e:Exception){
        val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
        val marketIntent = Intent(Intent.ACTION_VIEW)
        marketIntent.data = Uri.parse("market://details?id=" + intent.getPackage())
        context.startActivity(marketIntent)
        e.printStackTrace()
    }
    }
    private fun startIntentWithNewTask(context: Context, intentUrl:String){
    try {
        val intent=parseBrowsableIntent(intentUrl)
        // NEW_TASK lets the start work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }catch (e:Exception){
        val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
        val marketIntent = Intent(Intent.ACTION_VIEW)
        marketIntent.data = Uri.parse("market://details?id=" + intent.getPackage())
        context.startActivity(marketIntent)
        e.printStackTrace()
    }
    }
    fun deletePref(key:String,context: Context){
        if (key!=""){
            with(PreferenceManager
                    .getDefaultSharedPreferences(context.applicationContext).edit()){
                remove(key)
                // apply writes in the background, unlike the synchronous commit in clearPrefs.
                apply()

            }
        }
    }
    private fun restartApp(context: Context){
            val packageManager = context.packageManager
    // The launch intent is fetched before finishing. finishAffinity closes this activity and those
    // below it with the same affinity, the launch intent is started, and System.exit then ends the
    // process.
    val intent = packageManager.getLaunchIntentForPackage(context.packageName)
    ActivityCompat.finishAffinity(context as Activity)
    context.startActivity(intent)
    System.exit(0)
    }

    private fun finishApp(context: Context){
    ActivityCompat.finishAffinity(context as Activity)
    // The process exits here, so the pending Dart result is never answered.
    exitProcess(0)
    }
}
