package com.qualetra.onechartpatient

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualetra.onechartpatient.global.fragments.BottomNavigationFragment
import com.qualetra.onechartpatient.scenes.proxy.fragments.UserListFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import com.qualetra.onechartpatient.global.network.epic.routers.EpicAPIRouters
import com.qualetra.onechartpatient.global.network.findadoctor.routers.FindADoctorRouter
import com.qualetra.onechartpatient.global.network.findaloctation.routers.FindALocationRouter
import org.junit.Assert.assertTrue
import epic.mychart.android.library.api.authentication.WPAPIAuthentication
import epic.mychart.android.library.api.user.WPAPIUserManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import epic.mychart.android.library.LibraryTestSupport
import io.branch.referral.Branch
import stubs.server.StubServer
import com.brivitra.patientengagement.homepage.R as HomePageR

/** Starts the app as the host does, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set only by launch. Reading it before launch throws.
     */
    lateinit var activity: AppContainerActivity

    @Before
    fun pointAtServer() {
        // Branch's session starts anew on this test's Application, as in a new process.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
        // The Find a Doctor, Find a Location and scheduling routers all hang off the one base URL
        // that startLibrary returns.
        val base = LibraryTestSupport.startLibrary()
        FindADoctorRouter.baseUrl = "$base/findadoctor"
        FindALocationRouter.baseUrl = "$base/findalocation"
        EpicAPIRouters.baseUrl = "$base/scheduling"
        // Branch gets its own secure server, not the library's base URL.
        Branch.setAPIUrl(StubServer.startSecure() + "/branch/")
    }

    private var controller: ActivityController<AppContainerActivity>? = null

    /** Starts the app as its launcher icon does, or with a link that opens it. */
    fun launch(intent: Intent? = null): AppContainerActivity {
        // setup takes the activity to resumed. idle then runs the work it posted.
        controller = Robolectric.buildActivity(AppContainerActivity::class.java, intent).setup()
        activity = controller!!.get()
        idle()
        return activity
    }

    /** A link opens the app while it runs. */
    fun open(intent: Intent) {
        // Needs an earlier launch. The link goes to the running activity's onNewIntent, not to a
        // new activity.
        controller!!.newIntent(intent)
        idle()
    }

    /** Another screen (such as a system dialog) covers the app while something happens. */
    fun covered(during: () -> Unit) {
        // Only pauses, never stops, as a partly covering screen would.
        controller!!.pause()
        during()
        controller!!.resume()
        idle()
    }

    /** Closes the app as the user would, so screens reset the state they share. */
    @After
    fun close() {
        // Logs out only when the app was launched and is signed in, so the next test starts at the
        // login screen.
        if (controller != null && WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED) {
            WPAPIAuthentication.logout(activity)
        }
        // A test that never launched has no controller and skips this.
        controller?.pause()?.stop()?.destroy()
        idle()
    }

    /** Runs the main looper until the condition holds, letting the server answer meanwhile. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Uses wall-clock time, up to 10 s, because server replies arrive off the main thread. The
        // looper is idled on every 20 ms pass.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            // Once the time is up, prints the screen's texts before the assertion fails.
            if (System.currentTimeMillis() >= end && ::activity.isInitialized) println("STATE " + texts(activity.window.decorView))
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Runs only tasks that are already due. Delayed tasks wait for advance.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The fragment shown by the main navigation host. */
    fun screen(): Fragment = (activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

    fun <T : View> find(id: Int): T = activity.findViewById(id)

    /** The screens the Home tab's home page opened by itself at sign-in (the hospital stay's Now screen). */
    val openedAtSignIn = mutableListOf<Intent>()

    /** Signs in on the login screen with the stand-in portal's user and waits for the tabs and the home page's feed. */
    fun signIn(intent: Intent? = null) {
        launch(intent)
        find<EditText>(R.id.usernameText).setText(LibraryTestSupport.USER)
        find<EditText>(R.id.passwordText).setText(LibraryTestSupport.PASSWORD)
        find<Button>(R.id.loginButton).performClick()
        // Waits for both the tabs screen and its first tab, since the bottom host fills in after
        // the screen appears.
        waitFor("the signed-in tabs") { screen() is BottomNavigationFragment && tab() != null }
        // A missing feed counts as 0 items. More than one item means the feed has loaded.
        waitFor("the home feed") { (activity.findViewById<ViewGroup>(HomePageR.id.wp_feed)?.getChildAt(0) as RecyclerView?)?.adapter?.itemCount ?: 0 > 1 }
        // Records and drains the starts, so later checks see only what the test opens.
        openedAtSignIn.addAll(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity })
    }

    /** Selects a bottom tab and returns the fragment it shows. */
    fun openTab(id: Int): Fragment {
        // Setting the selection fires the tab listener, as a tap would.
        find<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = id
        idle()
        return tab()!!
    }

    /** Chooses another patient as the user does: Profile, Switch Patient, the patient's row. */
    fun switchPatient(name: String) {
        // single fails if the row is missing or appears twice.
        rowsWith(openTab(R.id.profileFragment).requireView().findViewById(R.id.profileMenuRecyclerView), "Switch Patient").single().performClick()
        idle()
        // The patient list is a dialog added under this tag to the activity's manager.
        val sheet = activity.supportFragmentManager.findFragmentByTag("BottomUserListDialog") as UserListFragment
        rowsWith(sheet.requireView().findViewById(R.id.userProxyListRecyclerView), name).single().performClick()
        idle()
    }

    /** The fragment shown by the bottom navigation host. */
    fun tab(): Fragment? = (screen().childFragmentManager.findFragmentById(R.id.bottomNavigationHostFragment) as NavHostFragment?)
        ?.childFragmentManager?.primaryNavigationFragment

    /** The rows of a RecyclerView, laid out. */
    fun rows(list: RecyclerView): List<View> {
        // Lays rows out 1080 px wide and up to 20000 px tall so that all rows exist. Rows beyond
        // that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Lets debounced input and queued work run: advances the main looper's clock. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Rows of a list whose texts include the given one. */
    fun rowsWith(list: RecyclerView, text: String): List<View> = rows(list).filter { row -> texts(row).any { it.contains(text) } }

    /** The view under root whose text is the given one. */
    fun withText(root: View, text: String): View? = when {
        // Matches the whole text exactly. The search is depth-first and the first match wins.
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { withText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The list row that holds a view. */
    fun itemOf(view: View): View = if (view.parent is RecyclerView) view else itemOf(view.parent as View)

    /**
     * Empty texts are dropped. Order is depth-first.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }.filter { it.isNotEmpty() }
}
