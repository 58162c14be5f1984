/*
 * Exposes two promise-based methods to the React Native side: one reports whether unused-app
 * restrictions (hibernation) apply to this app, and one opens the system screen for managing them.
 * The status check asks PackageManagerCompat for a future, waits for it on the main executor and
 * turns the returned code into a boolean. The settings launch keeps its promise in one field and
 * starts an activity for a result. The listener registered in init later settles that promise when
 * the matching result comes back, then clears the field.
 */
package com.peltario.apparmor.nait

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.PackageManagerCompat
import androidx.core.content.UnusedAppRestrictionsConstants
import androidx.core.os.bundleOf
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppHibernation(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Holds the promise of the pending settings launch, or null when none is waiting.
     */
    private var hibernationSettingsPromise: Promise? = null
    var context: Context = reactContext.applicationContext

    companion object {
        const val E_PICKER_CANCELLED = "E_PICKER_CANCELLED"
        const val E_FAILED_TO_SHOW_SETTINGS = "E_FAILED_TO_SHOW_SETTINGS"
        const val E_NO_IMAGE_DATA_FOUND = "E_NO_IMAGE_DATA_FOUND"
        const val E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST"

        /**
         * The listener checks this request code so that results from other activities are ignored.
         */
        const val APP_HIBERNATION_REQUEST = 1

        const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"

        const val EXTRA_SHOW_FRAGMENT_ARGUMENTS = ":settings:show_fragment_args"

        const val EXTRA_APP_HIBERNATION_INFO = "hibernation_switch"
    }

    override fun getName() = "AppHibernation"

    /**
     * Maps a restrictions status code to true or false. For example, API_31 resolves true, while
     * ERROR resolves false.
     */
    private fun handleAppHibernationStatus(promise: Promise, responseCode: Int) {
        // Only the API 30+ restriction states count as hibernation being enabled
        when (responseCode) {
            UnusedAppRestrictionsConstants.ERROR -> promise.resolve(false)
            UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE -> promise.resolve(false)
            UnusedAppRestrictionsConstants.API_30_BACKPORT,
            UnusedAppRestrictionsConstants.API_30,
            UnusedAppRestrictionsConstants.API_31 -> promise.resolve(true)
            UnusedAppRestrictionsConstants.DISABLED -> promise.resolve(false)
            }

    }

    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
            if (requestCode == APP_HIBERNATION_REQUEST) {
                // If no promise is pending, the result is dropped.
                hibernationSettingsPromise?.let { promise ->
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            promise.resolve(true)
                            Log.d("HERE",intent?.data.toString())
                        }
                        Activity.RESULT_CANCELED -> {
                            promise.reject(E_PICKER_CANCELLED, "Settings were cancelled")
                        }
                    }
                    // Cleared once handled so that a later result cannot settle the same promise
                    // again.
                    hibernationSettingsPromise = null
                }
            }
        }

    }

    init {
        // Registered at construction so the listener is already in place before any settings
        // launch can return.
        reactContext.addActivityEventListener(activityEventListener)
    }

    @ReactMethod
    fun getAppHibernationStatus(promise: Promise) {
        val future = PackageManagerCompat.getUnusedAppRestrictionsStatus(context)
        // get() runs only inside the completion listener, so it returns the finished value on the
        // main executor without waiting.
        future.addListener({
            val appRestrictionsStatus = future.get()
            handleAppHibernationStatus(promise, appRestrictionsStatus)
        }, ContextCompat.getMainExecutor(context))
    }


    @ReactMethod
    fun launchAppHibernationSettings(promise: Promise) {
        val currentActivity = reactContext.currentActivity

        // Rejects here without touching any promise that is already pending.
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist")
            return
        }

        // Stored before launching so the activity listener can settle it; a second call before a
        // result arrives rejects the first promise before replacing it.
        hibernationSettingsPromise?.reject(E_PICKER_CANCELLED, "Settings were launched again")
        hibernationSettingsPromise = promise

        try {
            val intent = IntentCompat.createManageUnusedAppRestrictionsIntent(context, context.packageName).apply {
                // The same key and value go in as a top-level extra and again inside the
                // fragment-arguments bundle.
                putExtra(EXTRA_FRAGMENT_ARG_KEY, EXTRA_APP_HIBERNATION_INFO)
                putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, bundleOf(
                    EXTRA_FRAGMENT_ARG_KEY to EXTRA_APP_HIBERNATION_INFO
                ))
            }

            // The result comes back through activityEventListener with APP_HIBERNATION_REQUEST.
            ActivityCompat.startActivityForResult(currentActivity, intent, APP_HIBERNATION_REQUEST, null)
        } catch (e: Throwable) {
            // Any throwable from building or starting the intent rejects the stored promise and
            // clears it, so no launch stays pending.
            hibernationSettingsPromise?.reject(E_FAILED_TO_SHOW_SETTINGS, e)
            hibernationSettingsPromise = null
        }
    }
}
