package com.qualetra.onechartpatient.global.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.models.BranchHelper
import com.qualetra.onechartpatient.global.viewModels.DataViewModel

import epic.mychart.android.library.api.shared.WPAPIPersonManager
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.pushnotifications.PushNotificationManager

/**
 * The launcher: the toolbar as the support action bar above the main navigation host, which
 * starts at the login screen. A DATA_INVALIDATED broadcast refreshes the shared patient state, and
 * every start or new intent hands the intent to Branch. A tapped notification's link goes to the
 * portal library, which opens it after sign-in (at once when someone is signed in). It hosts the
 * library's home page (the Home tab's health feed), whose alerts show here and whose other screens
 * open in the library's component host.
 */
class AppContainerActivity : AppCompatActivity(), IComponentHost {
    /**
     * Starts true until a caller turns pop-ups off through setAllowPopUpInterruptions.
     */
    private var allowPopUps = true

    private val dataInvalidatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Gets the activity-scoped DataViewModel, the same instance the activity's fragments
            // get.
            ViewModelProvider(this@AppContainerActivity).get(DataViewModel::class.java).update()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val filter = IntentFilter(DataViewModel.DATA_INVALIDATED)
        // The export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataInvalidatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dataInvalidatedReceiver, filter)
        }
        // Only on a fresh start. After recreation the intent is the one already handed on.
        if (savedInstanceState == null) {
            handOnPushLink(intent)
        }
    }

    private fun handOnPushLink(intent: Intent?) {
        // Only links with the epicmychart scheme go to the library; other intents pass through
        // untouched.
        if (intent?.data?.scheme == "epicmychart") {
            PushNotificationManager.getInstance().setPendingUrl(intent.dataString)
            // With nobody signed in, the link stays pending for the library to open after sign-in.
            if (WPAPIPersonManager.getCurrentPerson() != null) {
                DeepLinkManager.launchPushDeepLink(this, true)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back from the background hands the current intent to
        // Branch again.
        BranchHelper.instance.initializeAppContainerActivity(this, intent, this, findViewById<View>(R.id.mainNavHostFragment))
    }

    /** Use of the app's screens keeps the signed-in session alive, as in the library's screens. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        IAuthenticationComponentHostingApplication.getInstance().resetIdleTimer()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent() makes the getIntent() read in onStart see this intent rather than the one
        // the activity was launched with.
        setIntent(intent)
        handOnPushLink(intent)
        BranchHelper.instance.initializeAppContainerActivity(this, intent, this, findViewById<View>(R.id.mainNavHostFragment))
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate. Leaving it out leaks the receiver along with
        // the activity.
        unregisterReceiver(dataInvalidatedReceiver)
        super.onDestroy()
    }

    override fun launchComponentFragment(fragment: Fragment, navigationType: NavigationType) {
        // Only dialog alerts show over this activity; everything else opens in a new
        // ComponentActivity. If createIntent returns null, nothing opens.
        if (navigationType == NavigationType.ALERT && fragment is DialogFragment) {
            fragment.show(supportFragmentManager, fragment.javaClass.name)
        } else {
            ComponentActivity.createIntent(this, fragment)?.let { startActivity(it) }
        }
    }

    /**
     * The shared elements are dropped, so these launches run without a shared-element transition.
     */
    override fun launchComponentFragment(fragment: Fragment, navigationType: NavigationType, sharedElements: Array<Pair<View, String>>?) =
        launchComponentFragment(fragment, navigationType)

    /**
     * No component fragment lives in this activity, so there is nothing to close or retitle.
     */
    override fun closeComponentFragment(resultCode: Int) {}

    override fun setComponentTitle(title: String?) {}

    /**
     * Returning false reports the failure as not handled here.
     */
    override fun handleWebServiceTaskFailed(exception: WebServiceFailedException?) = false

    override fun handleWebServiceTaskFailedAndClose(exception: WebServiceFailedException?) = false

    override fun setAllowPopUpInterruptions(allow: Boolean) {
        allowPopUps = allow
    }

    override fun allowPopUpInterruptions() = allowPopUps
}
