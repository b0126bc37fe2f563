package com.qualetra.onechartpatient.global.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.models.BranchHelper
import com.qualetra.onechartpatient.global.viewModels.DataViewModel

/**
 * The launcher: the toolbar as the support action bar above the main navigation host, which
 * starts at the login screen. A DATA_INVALIDATED broadcast refreshes the shared patient state, and
 * every start or new intent hands the intent to Branch.
 */
class AppContainerActivity : AppCompatActivity() {
    private val dataInvalidatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ViewModelProvider(this@AppContainerActivity).get(DataViewModel::class.java).update()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val filter = IntentFilter(DataViewModel.DATA_INVALIDATED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataInvalidatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dataInvalidatedReceiver, filter)
        }
    }

    override fun onStart() {
        super.onStart()
        BranchHelper.instance.initializeAppContainerActivity(this, intent, this, findViewById<View>(R.id.mainNavHostFragment))
    }

    /** Use of the app's screens keeps the signed-in session alive, as in the library's screens. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        IAuthenticationComponentHostingApplication.getInstance().resetIdleTimer()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        BranchHelper.instance.initializeAppContainerActivity(this, intent, this, findViewById<View>(R.id.mainNavHostFragment))
    }

    override fun onDestroy() {
        unregisterReceiver(dataInvalidatedReceiver)
        super.onDestroy()
    }
}
