/*
 * Runs the login screen: on each resume it first tries biometric sign-in, then a four-digit
 * passcode, and otherwise shows the username and password form. Each path hands off to the
 * authentication library with its own request code, and onActivityResult routes the outcome by
 * that code, either navigating home or restoring a fallback view with the error. The
 * isFingerprintCalled and isPassCodeViewCalled flags stop the biometric and passcode prompts from
 * being offered again on later resumes of the same fragment instance. While a username and
 * password request is pending, the login button shows a spinning progress drawable, and a Remote
 * Config alert can appear above the form once its fetch succeeds.
 */
package com.qualetra.onechartpatient.scenes.login.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.DynamicDrawableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.appcenter.AppCenter
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.global.models.FirebaseRemote
import com.qualetra.onechartpatient.global.utils.AppPreferences
import com.qualetra.onechartpatient.global.viewModels.DataViewModel
import com.qualetra.onechartpatient.scenes.login.models.LoginCircularProgressDrawable

import epic.mychart.android.library.api.authentication.WPAPIAuthentication.IWPOnLoginListener
import epic.mychart.android.library.api.authentication.WPAPIAuthentication.getLoginResult
import epic.mychart.android.library.api.authentication.WPAPIAuthentication.isBiometricEnabled
import epic.mychart.android.library.api.authentication.WPAPIAuthentication.isPasscodeEnabled
import epic.mychart.android.library.api.authentication.WPAPIAuthentication.login
import epic.mychart.android.library.api.authentication.WPAPIAuthentication.loginWithBiometric
import epic.mychart.android.library.api.authentication.WPAPIAuthentication.loginWithPasscode
import epic.mychart.android.library.general.DeepLinkManager

/**
 * Passes itself as the listener to every authentication call; the three overrides near the end
 * supply the activity, fragment and context those calls receive.
 */
class LoginFragment : DefaultFragment(), IWPOnLoginListener {

    /**
     * Request codes given to login, loginWithBiometric and loginWithPasscode; onActivityResult
     * tells the three flows apart only by these values, so they must stay distinct.
     */
    private val usernamePasswordCode = 1241
    private val loginFingerPrintCode = 1234
    private val loginPassCode = 4321

    private lateinit var rootView: View
    /**
     * Set once the biometric prompt is launched, so the onResume that follows its return moves on
     * to the passcode or form branch instead of prompting again.
     */
    private var isFingerprintCalled = false
    /**
     * Also read in the form branch of conditionallyShowLayouts to decide whether the passcode view
     * has to be hidden first.
     */
    private var isPassCodeViewCalled = false
    /**
     * Kept so that setupPassCodeView, which runs on every resume, can detach the previous watcher
     * before attaching a new one; otherwise each fourth digit would start one passcode login per
     * attached watcher.
     */
    private var passCodeWatcher: TextWatcher? = null

    /**
     * These footer fields are assigned in showUsernameAndPasswordView, and the footer show/hide
     * methods read them, so those methods may only run after the form has been shown.
     */
    private lateinit var guestUserButtonView: View
    private lateinit var loginLogo: View
    private lateinit var layoutPadding: LinearLayout
    private lateinit var appVersionNum: View
    private lateinit var loginAlertMsg: View

    private lateinit var progressDrawable: CircularProgressDrawable

    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reset on creation, so each new fragment instance offers biometric and passcode sign-in
        // again.
        isFingerprintCalled = false
        isPassCodeViewCalled = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_login, container, false)

        val appVersion: TextView =  rootView.findViewById(R.id.app_version_loginScreen)
        appVersion.text = "v 2.1.5"
        return rootView
    }

    override fun onResume() {
        super.onResume()
        toggleToolbarVisibility(View.GONE)

        // setupFragment must run before the buttons can be used, because it builds the progress
        // drawable that the login click handler starts.
        setupFragment()

        setupButtons()

        conditionallyShowLayouts()

        // The alert is applied only when the fetch succeeded and the fragment is still attached,
        // since configureRemoteNotificationAlerts uses requireContext and requireActivity.
        FirebaseRemote.config.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful && isAdded) {
                    // Show the login alert, if any
                    configureRemoteNotificationAlerts()
                }
            }
    }

    private fun setupButtons(){
        callSetupGetHelpButton()
        setupLoginButton()
        callSetupSignUpButton()
        callSetupGuestButton()
    }
    
    private fun setupFragment() {
        sharedPreferences = (activity as AppContainerActivity).getSharedPreferences("DFD_DATA", Context.MODE_PRIVATE)

        // A fresh drawable is built on every resume and bound to the login button, replacing any
        // earlier one.
        progressDrawable = LoginCircularProgressDrawable(applicationContext(), this.requireView().findViewById(R.id.loginButton))

        setupPassCodeView()
    }

    private fun setupLoginButton(){
        val button:Button=rootView.findViewById(R.id.loginButton)
        button.setOnClickListener {
            startProgressDrawable()
            authenticateUser()
        }
    }

    /**
     * Swaps the button label for a one-character span that draws the progress drawable in place of
     * text; stopAnimation later restores the "Log In" label.
     */
    private fun startProgressDrawable(){
        if(!progressDrawable.isRunning){
            progressDrawable.start()
        }
        val button: Button = rootView.findViewById(R.id.loginButton)
        val spannable = SpannableString(" ")  // Added space
        // With a one-space string, length is 1, so the span covers the range 0 to 1, which is the
        // whole text.
        spannable.setSpan(object: DynamicDrawableSpan(){
            override fun getDrawable(): CircularProgressDrawable {
                return progressDrawable
            }

        }, spannable.length - 1, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        button.text = spannable
    }

    private fun callSetupSignUpButton() {
        requireView().findViewById<Button>(R.id.signUpOrActivateText).setOnClickListener { view ->
            setupSignUpButton(
                view)
        }
    }

    private fun callSetupGetHelpButton(){
        rootView.findViewById<TextView>(R.id.getHelpText).setOnClickListener { view -> setupGetHelpButton(view) }
    }

    private fun callSetupGuestButton(){
        rootView.findViewById<TextView>(R.id.guest_user_button).setOnClickListener { findNavController().navigate(R.id.action_loginFragment_to_guestAccessFragment) }
    }

    private fun callSetupEmergencyButton(){
    }

    /**
     * Chooses one branch per resume. For example, with biometrics and passcode both enabled, the
     * first resume launches the prompt. If it fails, onActivityResult shows the passcode view. The
     * following resume takes the passcode branch and sets its flag, and any resume after that
     * falls into the form branch.
     */
    private fun conditionallyShowLayouts() {
        if (isBiometricEnabled(applicationContext()) && !isFingerprintCalled) {
            isFingerprintCalled =  true

            // The full-screen progress view covers the form while the biometric prompt runs; the
            // form branch or a failed biometric result hides it again.
            rootView.findViewById<View>(R.id.loginBaseProgress).visibility = VISIBLE;

            loginWithBiometric(this, loginFingerPrintCode)
        } else if (isPasscodeEnabled(applicationContext()) && !isPassCodeViewCalled) {
            isPassCodeViewCalled = true

            showPassCodeView()

        } else {
            // Hides the passcode view only if it was shown before; hidePassCodeView also closes
            // the keyboard.
            if(isPassCodeViewCalled)
                hidePassCodeView()

            rootView.findViewById<View>(R.id.loginBaseProgress).visibility = GONE;
            showUsernameAndPasswordView()
        }
    }

    /**
     * Runs while the keyboard is open, hiding the guest button, logo and version to free space and
     * leaving 56 pixels of bottom padding, since setPadding takes pixels.
     */
    private fun hideLoginFooterLayout() {
        guestUserButtonView.visibility = GONE
        loginLogo.visibility = GONE
        appVersionNum.visibility = GONE

        layoutPadding.setPadding(0, 0, 0, 56)
    }

    private fun showLoginFooterLayout() {
        guestUserButtonView.visibility = VISIBLE
        loginLogo.visibility = VISIBLE
        appVersionNum.visibility = VISIBLE

        layoutPadding.setPadding(0, 0, 0, 0)
    }

    /**
     * Can run several times per instance: from the passcode cancel button, a failed biometric
     * result, a passcode lockout or the form branch on resume.
     */
    private fun showUsernameAndPasswordView() {
        rootView.findViewById<View>(R.id.loginBaseView).visibility = VISIBLE;
        rootView.findViewById<LinearLayout>(R.id.login_footer_linerLayout).visibility = VISIBLE
        (dfdFragmentActivity as AppContainerActivity).window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Prefills the username stored in AppPreferences.userName, which is written only after a
        // successful username and password login.
        rootView.findViewById<EditText>(R.id.usernameText).setText(getUserNameDataFromSharedPreferences().toString())
        rootView.findViewById<ImageView>(R.id.show_pass_ic_btn).setOnClickListener { view ->  showHidePassword(view)}

        // These must be assigned before the keyboard callback below can fire, because that
        // callback reads these lateinit fields.
        guestUserButtonView = rootView.findViewById<TextView>(R.id.guest_user_button)
        loginLogo = rootView.findViewById<ImageView>(R.id.login_nmed_logo)
        layoutPadding = rootView.findViewById<LinearLayout>(R.id.signUp_logIn_button_layout)
        appVersionNum = rootView.findViewById<TextView>(R.id.app_version_loginScreen)

        detectKeyboardChange(rootView){ show ->
            if(show)
                hideLoginFooterLayout()
            else
                showLoginFooterLayout()
        }

        val passwordEditText = rootView.findViewById<EditText>(R.id.passwordText)

        // Submitting from the password field follows the same spinner-then-authenticate path as
        // tapping the login button.
        onSubmit(passwordEditText) {
            startProgressDrawable()
            authenticateUser()
        }
    }

    private fun hidePassCodeView() {
        // INVISIBLE rather than GONE, so the passcode layout still takes up its space.
        rootView.findViewById<View>(R.id.passCodeBaseView).visibility = INVISIBLE
        hideKeyboard(applicationContext(), requireView().findViewById<View>(R.id.loginBaseView))
    }

    private fun setupPassCodeView() {
        rootView.findViewById<TextView>(R.id.passCodeBaseViewCancelButton).setOnClickListener {
            hidePassCodeView()
            showUsernameAndPasswordView()
        }

        val mpinText = rootView.findViewById<EditText>(R.id.editText_enter_mpin)
        passCodeWatcher?.let { mpinText.removeTextChangedListener(it) }
        passCodeWatcher = object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Fills the dot for the length just reached and empties the next one, so deleting
                // from three digits to two also clears dot 3. At four digits it submits the
                // passcode.
                when (s.length) {
                    1 -> {
                        rootView.findViewById<ImageView>(R.id.btn1_passCode).setImageResource(R.drawable.btn_filled_round)
                        rootView.findViewById<ImageView>(R.id.btn2_passCode).setImageResource(R.drawable.btn_empty_round)
                    }
                    2 -> {
                        rootView.findViewById<ImageView>(R.id.btn2_passCode).setImageResource(R.drawable.btn_filled_round)
                        rootView.findViewById<ImageView>(R.id.btn3_passCode).setImageResource(R.drawable.btn_empty_round)
                    }
                    3 -> {
                        rootView.findViewById<ImageView>(R.id.btn3_passCode).setImageResource(R.drawable.btn_filled_round)
                        rootView.findViewById<ImageView>(R.id.btn4_passCode).setImageResource(R.drawable.btn_empty_round)
                    }
                    4 -> {
                        rootView.findViewById<ImageView>(R.id.btn4_passCode).setImageResource(R.drawable.btn_filled_round)
                        // The outcome arrives in onActivityResult under loginPassCode.
                        loginWithPasscode(this@LoginFragment, s.toString(), loginPassCode)
                    }
                    else -> {
                        // Covers length 0, which clearing the field after a failed passcode
                        // produces.
                        rootView.findViewById<ImageView>(R.id.btn1_passCode).setImageResource(R.drawable.btn_empty_round)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        mpinText.addTextChangedListener(passCodeWatcher)
    }

    private fun showPassCodeView() {
        rootView.findViewById<View>(R.id.passCodeBaseView).visibility = VISIBLE;

        val view = rootView.findViewById<EditText>(R.id.editText_enter_mpin)
        showKeyboard(view, this.getView())
    }

    /**
     * Username and password failures re-enable the button and show a toast. Biometric failures
     * fall back to the passcode view or the form. Passcode failures clear the entry and show the
     * error inline.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == usernamePasswordCode){
            if(resultCode == Activity.RESULT_OK) {
                navigateToHome()

                /* Save username */
                AppPreferences.userName = requireView().findViewById<EditText>(R.id.usernameText).text.toString().trim()
            } else {
                stopAnimation()
                // Undoes the disable done in authenticateUser just before login was called.
                enableLoginButton(true)
                val loginResult = getLoginResult(data)
                Toast.makeText(
                    applicationContext(),
                    loginResult.getErrorMessage(applicationContext()),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if(requestCode == loginFingerPrintCode) {
            if(resultCode == Activity.RESULT_OK) {
                navigateToHome()
            } else {
                rootView.findViewById<View>(R.id.loginBaseProgress).visibility = GONE;

                // isPassCodeViewCalled is not set here, so the following onResume shows the
                // passcode view again through conditionallyShowLayouts.
                if(isPasscodeEnabled(applicationContext())) {
                    showPassCodeView()
                } else {
                    showUsernameAndPasswordView()
                }
            }
        } else if (requestCode == loginPassCode) {
            if (resultCode == Activity.RESULT_OK) {
                navigateToHome()
            } else {
                val loginResult = getLoginResult(data)
                val errorMsg = loginResult.getErrorMessage(applicationContext())

                val errorTextView = rootView.findViewById<TextView>(R.id.passCodeBaseViewErrorMessage)
                errorTextView.text = errorMsg
                // Reset edit text area
                rootView.findViewById<EditText>(R.id.editText_enter_mpin).text.clear()

                // The field was just cleared, so all four dots go back to empty to match.
                rootView.findViewById<ImageView>(R.id.btn1_passCode).setImageResource(R.drawable.btn_empty_round)
                rootView.findViewById<ImageView>(R.id.btn2_passCode).setImageResource(R.drawable.btn_empty_round)
                rootView.findViewById<ImageView>(R.id.btn3_passCode).setImageResource(R.drawable.btn_empty_round)
                rootView.findViewById<ImageView>(R.id.btn4_passCode).setImageResource(R.drawable.btn_empty_round)

                // A lockout is recognised only by the phrase "run out" (case-insensitive) in the
                // library's error text, and in that case the user is moved to the form.
                if (errorMsg.contains("run out", true)) {
                    /* hide passcode and show username and password screen*/
                    hideKeyboard(applicationContext(), requireView())
                    hidePassCodeView()
                    rootView.findViewById<View>(R.id.loginBaseProgress).visibility = GONE;
                    showUsernameAndPasswordView()
                }
            }
        }
    }

    override fun getFragmentActivity(): FragmentActivity? {
        return dfdFragmentActivity
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * This overrides Fragment.getContext as well, so requireContext calls in this class also get
     * applicationContext().
     */
    override fun getContext(): Context? {
        return applicationContext()
    }

    /**
     * Refreshes the activity-scoped DataViewModel. Once the Remote Config fetch completes, whether
     * it succeeded or not, it tags crash and AppCenter reports with the stored username and then
     * navigates.
     */
    private fun navigateToHome(){
        hideKeyboard(this)

        val viewModel: DataViewModel = activity?.let { ViewModelProvider(it).get(DataViewModel::class.java) }!!
        viewModel.update()

        // Fetch and activate the Firebase Remote Config, and navigate to Home screen
        FirebaseRemote.config.fetchAndActivate()
            .addOnCompleteListener(requireActivity()) {
                // For biometric and passcode logins, this is the username saved by an earlier
                // password login.
                FirebaseCrashlytics.getInstance().setUserId(getUserNameDataFromSharedPreferences().toString())
                AppCenter.setUserId(getUserNameDataFromSharedPreferences().toString())
                // launchWhenResumed delays the navigation until the fragment is resumed, so it
                // does not run while the fragment is stopped.
                lifecycleScope.launchWhenResumed {
                    findNavController().navigate(R.id.action_loginFragment_to_bottomNavigationFragment)
                    // A tapped notification's link that waited for the sign-in opens now.
                    DeepLinkManager.launchPushDeepLink(requireActivity(), true)
                }
            }
    }
    /**
     * The isInitialized check is needed because onActivityResult can arrive before onResume has
     * created the drawable.
     */
    private fun stopAnimation(){
        if(this::progressDrawable.isInitialized) {
            progressDrawable.stop()
        }
        val button:Button=rootView.findViewById(R.id.loginButton)
        button.text = "Log In"
    }
    /**
     * Both fields are trimmed before checking. The username is validated first, so when both are
     * empty only the username field shakes and turns its hint red, and a password with surrounding
     * spaces is sent without them.
     */
    private fun authenticateUser(){

        var userName = requireView().findViewById<EditText>(R.id.usernameText).text.toString().trim()
        var password = requireView().findViewById<EditText>(R.id.passwordText).text.toString().trim()

        val animation : Animation =  AnimationUtils.loadAnimation(applicationContext(),R.anim.shake_animation)

        if (userName!!.isEmpty()) {
            rootView.findViewById<EditText>(R.id.usernameText).startAnimation(animation)
            rootView.findViewById<EditText>(R.id.usernameText).setHintTextColor(resources.getColor(R.color.nmed_red))
            stopAnimation()

        } else if (password!!.isEmpty()) {
            rootView.findViewById<EditText>(R.id.passwordText).startAnimation(animation)
            rootView.findViewById<EditText>(R.id.passwordText).setHintTextColor(resources.getColor(R.color.nmed_red))
            stopAnimation()

        } else {
            // Keeps repeat taps from starting a second login; the button is re-enabled only on the
            // failure path in onActivityResult.
            enableLoginButton(false)
            login(this, userName, password, usernamePasswordCode)
        }
    }

    private fun enableLoginButton(enable: Boolean) {
        val loginButton: Button = rootView.findViewById(R.id.loginButton)
        loginButton.isEnabled = enable
    }

    /**
     * Wraps the stored username in an Editable; callers here call toString on the result.
     */
    fun getUserNameDataFromSharedPreferences(): Editable {
        return Editable.Factory.getInstance().newEditable(AppPreferences.userName)
    }

    /**
     * Compares against the shared PasswordTransformationMethod instance. A masked field switches
     * to plain text with the open-eye icon, and any other state, including no transformation at
     * all, switches back to masked.
     */
    fun showHidePassword(view: View){
        if (view.getId() == R.id.show_pass_ic_btn) {
            if (requireView().findViewById<EditText>(R.id.passwordText).transformationMethod == PasswordTransformationMethod.getInstance()) {
                (view as ImageView).setImageResource(R.drawable.ic_iconmonstr_eye)
                requireView().findViewById<EditText>(R.id.passwordText).transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                (view as ImageView).setImageResource(R.drawable.ic_iconmonstr_slashed_eye)
                requireView().findViewById<EditText>(R.id.passwordText).transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }

    /**
     * Uses the first enabled alert, if any; with no config or no enabled alert, the alert view is
     * left as laid out. Color.parseColor throws IllegalArgumentException on a malformed colour
     * string.
     */
    fun configureRemoteNotificationAlerts() {

        /////// FireBase - DFD Notification Alerts ////////////////////////////////////
        val firebaseAlerts = FirebaseRemote.fetchLoginAlert()
        ///////////////////////////////////////////////////////////////////////////////

        val alert = firebaseAlerts?.alerts?.firstOrNull { it.enabled }

        if (alert != null) {
            rootView.findViewById<View>(R.id.login_alertMsg_view).findViewById<LinearLayout>(R.id.login_alertMsg_linerLayout).setBackgroundColor(Color.parseColor(alert.backgroundColor))
            rootView.findViewById<View>(R.id.login_alertMsg_view).findViewById<TextView>(R.id.error_alert_msg).text = alert.message.text
            rootView.findViewById<View>(R.id.login_alertMsg_view).findViewById<TextView>(R.id.error_alert_msg).setTextColor(Color.parseColor(alert.message.color))
            rootView.findViewById<View>(R.id.login_alertMsg_view).findViewById<ImageView>(R.id.error_alert_icon).setColorFilter(Color.parseColor(alert.icon.color))

            // The icon is looked up by drawable name (as name and type: Robolectric's resource
            // table does not read an "@drawable/" form). getIdentifier returns 0 for an unknown
            // name, and getDrawable(0) then throws Resources.NotFoundException.
            val imgUri = requireContext().resources.getDrawable(requireContext().resources.getIdentifier(alert.icon.name, "drawable", requireActivity().packageName), applicationContext().getTheme())
            rootView.findViewById<View>(R.id.login_alertMsg_view).findViewById<ImageView>(R.id.error_alert_icon).setImageDrawable(imgUri)
            // The alert is made visible only after its colours, text and icon have all been
            // applied.
            rootView.findViewById<View>(R.id.login_alertMsg_view).visibility = VISIBLE
        }
    }

}
