/*
 * Runs the module end to end under Robolectric and prints each promise settlement instead of
 * asserting, so the output shows what JavaScript would receive from each call.
 */
package com.peltario.apparmor.nait

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Stands in for the React Native host: it registers AppHibernationPackage, calls both methods as
// JavaScript would, and hands the settings screen's result (-Dresult, RESULT_OK by default) back.
@RunWith(RobolectricTestRunner::class)
class AppHibernationExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reactContext = ReactApplicationContext(activity)
        reactContext.onHostResume(activity)
        val module = AppHibernationPackage().createNativeModules(reactContext)[0] as AppHibernation
        // A dynamic proxy takes the Promise's place, so every resolve or reject is printed with
        // its arguments.
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            println("${method.name} ${args.toList()}")
        } as Promise
        print("getAppHibernationStatus: ")
        module.getAppHibernationStatus(promise)
        // Draining the main looper lets the work the status call posted there finish, so its
        // settlement prints before the settings launch.
        shadowOf(Looper.getMainLooper()).idle()
        module.launchAppHibernationSettings(promise)
        val started = shadowOf(activity).nextStartedActivityForResult
        println("launchAppHibernationSettings started ${started.intent} ${started.intent.extras} for request ${started.requestCode}")
        print("settings result: ")
        // For example, -Dresult=0 (RESULT_CANCELED) takes the rejection path instead of resolving.
        val result = System.getProperty("result", Activity.RESULT_OK.toString()).toInt()
        // The recorded request code must be passed back, or the pending promise is never settled.
        reactContext.onActivityResult(activity, started.requestCode, result, null)
    }
}
