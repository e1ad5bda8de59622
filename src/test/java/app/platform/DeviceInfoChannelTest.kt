/*
 * Exercises the device-info channel against Robolectric shadows: memory and storage figures,
 * Google accounts, values read from and removed in the default shared preferences, intent URLs
 * started as activities or falling back to a market page, a phone call, and finishing or
 * restarting the app. Each test seeds a shadow or a preference, sends one call through
 * ChannelTest's messenger, and checks the reply and what the activity started. exitOf stops the
 * process exit that the last two calls make, so the test JVM keeps running.
 */
package app.platform

import android.accounts.Account
import android.accounts.AccountManager
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import app.MainActivity
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

class DeviceInfoChannelTest : ChannelTest("flutter.dev/AndroidNative") {
    /**
     * A getter rather than a stored value, because activity is only set in startApp, after this
     * instance is built.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity)
    private val intentUrl = "intent://pay?id=7#Intent;scheme=bank;package=com.bank.app;end"

    @Test
    fun memoryAndStorage() {
        val memory = ActivityManager.MemoryInfo().apply { availMem = 123456789L }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // availMem comes back as its decimal string, not as a number.
        assertEquals("123456789", send("memoryCheck").value)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 10, 5)
        // registerStats gives 1000 blocks in all, 10 free and 5 available, and the expected figure
        // uses 1000, so storageCheck reports total size, not free space.
        assertEquals((1000L * ShadowStatFs.BLOCK_SIZE).toString(), send("storageCheck").value)
    }

    @Test
    fun googleAccounts() {
        shadowOf(AccountManager.get(activity)).addAccount(Account("me@gmail.com", "com.google"))
        shadowOf(AccountManager.get(activity)).addAccount(Account("me@work", "com.example"))
        // Only the account of type com.google is listed; the com.example one is left out.
        assertEquals(listOf("me@gmail.com"), send("getGoogleAccount").value)
    }

    @Test
    fun loginInfo() {
        // With nothing stored yet, langCode is USA; once lang is 4 it becomes KHM below.
        assertEquals("USA", send("getLoginInfo", "dataType" to "langCode").value)
        prefs.edit().putString("KEY_MY_USER_ID", "kim").putInt("KEY_SELECT_LANGUAGE", 4).commit()
        assertEquals("kim", send("getLoginInfo", "dataType" to "userId").value)
        // pinNumber, never stored, answers an empty string, while password answers null.
        assertEquals("", send("getLoginInfo", "dataType" to "pinNumber").value)
        assertEquals(4, send("getLoginInfo", "dataType" to "lang").value)
        assertEquals("KHM", send("getLoginInfo", "dataType" to "langCode").value)
        assertNull(send("getLoginInfo", "dataType" to "password").value)
    }

    @Test
    fun bioInfo() {
        prefs.edit().putBoolean("KEY_USE_BIOMETRIC_VERIFICATION_DURING_PAYMENT", true).commit()
        assertEquals(true, send("getBioInfo", "dataType" to "useBioPay").value)
        assertEquals(false, send("getBioInfo", "dataType" to "useBio").value)
        // Passing the preference key itself as dataType answers false even though that key is
        // true, so only the short name useBioPay reads it.
        assertEquals(false, send("getBioInfo", "dataType" to "KEY_USE_BIOMETRIC_VERIFICATION_DURING_PAYMENT").value)
    }

    @Test
    fun deleteAndRemovePrefs() {
        prefs.edit().putString("KEY_MY_ANI", "0101").putString("KEY_MY_ANI_2", "0102").commit()
        // deletePrefKey replies null and removes only the named key, as the next line shows.
        assertNull(send("deletePrefKey", "key" to "KEY_MY_ANI").value)
        assertEquals(setOf("KEY_MY_ANI_2"), prefs.all.keys)
        assertEquals(true, send("removePref").value)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun startIntents() {
        // startIntent replies Unit rather than null.
        assertEquals(Unit, send("startIntent", "intentUrl" to intentUrl).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("bank://pay?id=7", started.dataString)
        assertEquals("com.bank.app", started.`package`)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        send("startIntentWithNewTask", "intentUrl" to intentUrl)
        // startIntentWithNewTask differs only in adding FLAG_ACTIVITY_NEW_TASK.
        assertTrue(shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun startIntentsOpenMarketWhenNothingHandles() {
        // With activity checking on, starting an intent that nothing resolves throws, so the bank
        // intent fails and the app must fall back; only the market intent is given a resolver
        // below.
        shadowOf(activity.application).checkActivities(true)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bank.app"))
        val store = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(market, store)
        for (method in listOf("startIntent", "startIntentWithNewTask")) {
            send(method, "intentUrl" to intentUrl)
            // Both methods fall back to the market page for com.bank.app, the package named in the
            // intent URL.
            assertEquals(market.dataString, shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun actionCall() {
        // getActionCall replies null and starts ACTION_CALL with a tel: URI built from
        // phoneNumber.
        assertNull(send("getActionCall", "phoneNumber" to "15881234").value)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:15881234", call.dataString)
    }

    @Test
    fun unknownMethod() {
        assertEquals(NotImplemented, send("getBattery").value)
    }

    @Test
    fun appFinish() {
        // appFinish finishes the activity, exits with status 0 and starts nothing.
        assertEquals("exit 0", exitOf("appFinish"))
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun appReStart() {
        assertEquals("exit 0", exitOf("appReStart"))
        assertTrue(activity.isFinishing)
        // appReStart also finishes and exits, but first starts MainActivity again.
        assertEquals(ComponentName(activity, MainActivity::class.java), shadowOf(activity).nextStartedActivity.component)
    }

    /** How the process was ended by [method]: a security manager stops the exit and tells its status. */
    private fun exitOf(method: String): String? {
        // checkPermission does nothing so that other permission checks, including the one for
        // installing this manager, pass; checkExit throws with the status, and the exception
        // leaves send in place of the exit.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            send(method)
            // null means the method returned without trying to exit.
            return null
        } catch (e: SecurityException) {
            return e.message
        } finally {
            // Removed whatever happened, so later tests and the runner itself can exit normally.
            System.setSecurityManager(null)
        }
    }
}
