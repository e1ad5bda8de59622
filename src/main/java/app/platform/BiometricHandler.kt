/*
 * Exposes Android Keystore AES keys and a BiometricPrompt to Flutter over the
 * "flutter.dev/AndroidNative/bio" MethodChannel. register installs a handler that routes each
 * method name to generateKey, removeKey, checkKey or authenticate and sends the outcome back to
 * Dart. Keys require user authentication and are invalidated when biometrics are re-enrolled.
 * checkKey detects that by trying to initialise an AES/CBC cipher with the stored key. The shared
 * keyStore must be loaded before it is read, so removeKey and checkKey call load(null) each time.
 */
package app.platform

import android.annotation.SuppressLint
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object BiometricHandler {
    /**
     * Used only for reading and deleting entries; generateKey stores its key through the
     * KeyGenerator's AndroidKeyStore provider instead.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
    @SuppressLint("NewApi", "SuspiciousIndentation")
    fun generateKey(keyAlias: String): Boolean {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val parameterSpec = KeyGenParameterSpec
                .Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT
                )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                )
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        keyGenerator.init(parameterSpec)
        // The generator itself stores the key under keyAlias, and the returned object is only
        // tested for non-null.
        return (keyGenerator.generateKey())!=null}



    /**
     * The transformation has to match the CBC block mode and PKCS7 padding set in generateKey, or
     * init in checkKey would fail for a reason other than invalidation.
     */
    private fun createCipher():Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    fun register(binaryMessenger: BinaryMessenger,context:Context){
        MethodChannel(binaryMessenger,"flutter.dev/AndroidNative/bio").setMethodCallHandler{
            call,result-> handleCall(context,call,result)
        }}
    /**
     * bioAuthStart casts the registered context to FragmentActivity and throws if it is not one; a
     * missing keyAlias argument becomes the empty string.
     */
    private fun handleCall(context: Context,call:MethodCall,result:MethodChannel.Result){
        when (call.method){
            "bioAuthStart"-> authenticate(context as FragmentActivity,result)
            "genKey"->
                result.success(generateKey(call.argument<String>("keyAlias") ?: ""))

            "removeKey"->
                result.success(removeKey(call.argument<String>("keyAlias") ?: ""))
            "keyCheck"->{
                result.success(checkKey(call.argument<String>("keyAlias") ?: ""))

            }
            else->result.notImplemented()
        }}
    fun removeKey(keyAlias: String):Boolean{
        keyStore.load(null)
        keyStore.deleteEntry(keyAlias)
            // Deletion is judged by checkKey reporting the key missing (2), so true means no key
            // remains under that alias.
            return checkKey(keyAlias)==2
        }
    // 0: key usable, 1: key invalidated, 2: key missing
    fun checkKey(keyAlias: String):Int{
        return try {
            keyStore.load(null)
            // A missing alias gives null from getKey, and the failing cast is expected to surface
            // as the NullPointerException mapped to 2 below; other exceptions reach the caller.
            createCipher().init(Cipher.ENCRYPT_MODE, keyStore.getKey(keyAlias, null) as SecretKey)
            0
        } catch (e: KeyPermanentlyInvalidatedException) {
            1
        }catch (e: NullPointerException){
            2
        }
    }

    /**
     * The Dart result is answered only from the callbacks below. onAuthenticationFailed is not
     * overridden, so a single rejected fingerprint sends nothing and the prompt stays open.
     */
    fun authenticate(fragmentActivity: FragmentActivity,methodChannelResult: MethodChannel.Result){
        val executor = ContextCompat.getMainExecutor(fragmentActivity)
        val prompt= BiometricPrompt(fragmentActivity,executor,object :BiometricPrompt.AuthenticationCallback(){
            @SuppressLint("SwitchIntDef")
            override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
            ) {
                super.onAuthenticationError(errorCode, errString)

                // Tapping the negative "cancel" button also arrives here as an error code, so Dart
                // sees result false with that code.
                methodChannelResult.success(mapOf("result" to false,"eCode" to errorCode))
            }

            @SuppressLint("NewApi")
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
            methodChannelResult.success(mapOf("result" to  true,"eCode" to null))
            }
        } )
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authentication required")
                .setSubtitle("verify identity")
                .setNegativeButtonText("cancel")
                .setDescription("Please authenticate to show account balance")
                .build()

        // No CryptoObject is passed, so this authentication does not unlock or use the keys
        // managed above.
        prompt.authenticate(promptInfo)
    }
}
