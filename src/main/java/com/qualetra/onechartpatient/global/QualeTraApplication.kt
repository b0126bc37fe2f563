package com.qualetra.onechartpatient.global

import android.app.Application
import android.content.Context

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.qualetra.onechartpatient.global.utils.AppPreferences

/**
 * The app's Application: keeps the application context for the classes that have none, and
 * starts the preferences, logging and the SDKs before any screen runs.
 */
class QualeTraApplication : Application() {
    companion object {
        private lateinit var instance: QualeTraApplication

        fun applicationContext(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppPreferences.init(this)
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
