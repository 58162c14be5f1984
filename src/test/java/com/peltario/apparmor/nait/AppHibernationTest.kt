/*
 * Checks the module's two bridge methods under Robolectric by recording every promise settlement
 * in one list and comparing that list. Status tests change the shadow package and user managers,
 * and settings tests replay activity results through the React context.
 */
package com.peltario.apparmor.nait

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.UserManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHibernationTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val reactContext = ReactApplicationContext(activity)
    private val module = AppHibernationPackage().createNativeModules(reactContext)[0] as AppHibernation
    private val settled = mutableListOf<String>()
    /**
     * Each resolve or reject appends its method name and first argument, so a rejection records
     * only its code, for example "reject E_PICKER_CANCELLED".
     */
    private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        settled += "${method.name} ${args[0]}"
        null
    } as Promise

    /**
     * The returned list is cumulative, so each assertion also repeats the results of earlier
     * calls.
     */
    private fun status(): List<String> {
        module.getAppHibernationStatus(promise)
        shadowOf(Looper.getMainLooper()).idle()
        return settled
    }

    @Test
    fun statusIsTrueOnlyWhileRestrictionsApply() {
        assertEquals(listOf("resolve true"), status())
        // Exempting the app from auto-revoke turns the status false.
        shadowOf(activity.packageManager).setAutoRevokeWhitelisted(true)
        assertEquals(listOf("resolve true", "resolve false"), status())
        // With the user locked, the status stays false even after the exemption is removed.
        shadowOf(activity.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        shadowOf(activity.packageManager).setAutoRevokeWhitelisted(false)
        assertEquals(listOf("resolve true", "resolve false", "resolve false"), status())
    }

    @Test
    fun settingsResultSettlesThePromiseOnce() {
        reactContext.onHostResume(activity)
        module.launchAppHibernationSettings(promise)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals("hibernation_switch", started.intent.getStringExtra(":settings:fragment_args_key"))
        val arguments = started.intent.getParcelableExtra(":settings:show_fragment_args", Bundle::class.java)
        assertEquals("hibernation_switch", arguments?.getString(":settings:fragment_args_key"))
        // A result for request code 2 is ignored, and only code 1 settles the promise.
        reactContext.onActivityResult(activity, 2, Activity.RESULT_OK, null)
        assertEquals(listOf<String>(), settled)
        reactContext.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        // This second result for code 1 adds nothing, because the promise is already settled.
        reactContext.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("resolve true"), settled)
        module.launchAppHibernationSettings(promise)
        module.launchAppHibernationSettings(promise)
        // One cancelled result rejects both pending launches, so two entries appear.
        reactContext.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("resolve true", "reject E_PICKER_CANCELLED", "reject E_PICKER_CANCELLED"), settled)
    }

    @Test
    fun settingsRejectWithoutActivityOrSettingsScreen() {
        // Before onHostResume there is no current activity, so this launch is rejected at once.
        module.launchAppHibernationSettings(promise)
        reactContext.onHostResume(activity)
        // With this check on, starting an intent that no activity handles fails, which gives
        // E_FAILED_TO_SHOW_SETTINGS, and the later result settles nothing.
        shadowOf(activity.application).checkActivities(true)
        module.launchAppHibernationSettings(promise)
        reactContext.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        assertEquals(listOf("reject E_ACTIVITY_DOES_NOT_EXIST", "reject E_FAILED_TO_SHOW_SETTINGS"), settled)
    }
}
