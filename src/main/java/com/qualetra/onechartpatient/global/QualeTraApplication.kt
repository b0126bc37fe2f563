package com.qualetra.onechartpatient.global

import android.app.Application
import android.content.Context

import com.google.firebase.FirebaseApp
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.utils.AppPreferences

import io.branch.referral.Branch

/**
 * The app's Application: keeps the application context for the classes that have none, and
 * starts the preferences, logging and the SDKs before any screen runs.
 */
class QualeTraApplication : Application() {
    companion object {
        /**
         * Set in onCreate. Calling applicationContext() before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: QualeTraApplication

        fun applicationContext(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the initializers below, so anything they call can already reach the context.
        instance = this
        // The portal library starts once per process: a second Application in the same process
        // (as under a test runner) finds it started, and its start refuses.
        try {
            // A failure here is logged and start-up goes on, so the rest of the app starts even
            // without the library.
            epic.mychart.android.library.customobjects.MyChartManager.initialize(this)
        } catch (e: Exception) {
            android.util.Log.w("QualeTraApplication", e.message ?: "portal library not started")
        }
        AppPreferences.init(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        // Firebase reads its project settings from the google_* string resources.
        FirebaseApp.initializeApp(this)
        // The App Center secret comes from a string resource, so each build can carry its own.
        AppCenter.start(this, getString(R.string.app_center_secret), Analytics::class.java, Crashes::class.java)
        // Made here so the Branch instance exists before any activity's onStart hands it an
        // intent.
        Branch.getAutoInstance(this)
    }
}
