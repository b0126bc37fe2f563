/*
 * Base fragment whose helpers other screens inherit for toolbar control, soft keyboard handling,
 * bottom sheets, alert dialogs, snackbars, dialing and prelogin flows started through
 * WPAPIPrelogin. onAttach must run first, because it fills dataViewModel and, when the context is
 * an activity, dfdFragmentActivity, which showKeyboard(EditText, View?) later reads. Most helpers
 * look up views in the host activity by id, so they need that activity's layout to hold those ids
 * and work only while the fragment is attached. Bottom-sheet buttons call private helpers that
 * build intents or navigate, and the help sheet reuses callANumber.
 */
package com.qualetra.onechartpatient.global.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.extensions.findNavController
import com.qualetra.onechartpatient.global.models.SendTo
import com.qualetra.onechartpatient.global.viewModels.DataViewModel

import epic.mychart.android.library.api.prelogin.WPAPIPrelogin

open class DefaultFragment  : Fragment(){
    /**
     * Set in onAttach and scoped to the host activity, so every fragment attached to the same
     * activity gets the same DataViewModel instance.
     */
    lateinit var dataViewModel: DataViewModel
    /**
     * Assigned only when the attach context is an Activity; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dfdFragmentActivity: FragmentActivity
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Activity) {
            dfdFragmentActivity = context as FragmentActivity

        }
        // activity is non-null here because onAttach runs once the fragment has a host, and
        // passing the activity as ViewModelProvider owner is what makes the model shared.
        dataViewModel = activity!!.run {
            ViewModelProvider(this).get(DataViewModel::class.java)

        }

    }




    fun toggleToolbarVisibility(visibility: Int){
        // The cast is to a non-null type, so a missing appBarLayout in the host layout throws
        // instead of being skipped.
        val main_activity = activity?.findViewById<View>(R.id.appBarLayout) as AppBarLayout
        main_activity.visibility = visibility

    }

    /**
     * Shows or hides both the dfdAppBar row and the dfdImage button together; both views must
     * exist or the !! calls throw.
     */
    fun toggleDfdAppBarVisibility(visibility: Int){
        val dfdAppBar = activity?.findViewById<LinearLayout>(R.id.dfdAppBar)
        val dfdButton = activity?.findViewById<ImageView>(R.id.dfdImage)


        dfdButton!!.visibility = visibility
        dfdAppBar!!.visibility = visibility

    }

    fun applicationContext(): Context {
        return QualeTraApplication.applicationContext()
    }

    /**
     * Adds a new listener on every call and never removes it, so the callback fires on every
     * global layout pass, not only when the keyboard state changes.
     */
    fun detectKeyboardChange(layout_parent: View, callback : (myBoolean: Boolean) -> Unit) {
        layout_parent.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val r = Rect()
                    layout_parent.getWindowVisibleDisplayFrame(r)
                    val screenHeight = layout_parent.rootView.height
                    // the keyboard counts as open when it hides more than 350 px of the visible frame
                    val keypadHeight = screenHeight - (r.bottom - r.top)
                    // Worked example: root height 2000 and a visible frame from top 0 to bottom
                    // 1400 give 2000 - 1400 = 600, above 350, so callback(true); with a bottom of
                    // 1900 the result is 100, so callback(false).
                    if (keypadHeight > 350) {
                        println("TAG: keyboard open")
                        callback(true)
                    } else {
                        println("TAG: keyboard close")
                        callback(false)
                    }
                }
            })
    }

    fun setToolbarTitle(title: String){
        val main_toolbar = activity?.findViewById<View>(R.id.toolbar) as Toolbar
        main_toolbar.title = title
        // The two bars swap: an empty title such as "" shows the dfd app bar, and any other text,
        // like "Profile", hides it.
        if(title == ""){
            toggleDfdAppBarVisibility(View.VISIBLE)
        }else{
            toggleDfdAppBarVisibility(View.GONE)
        }
    }
    fun hideProgressBar(progressbarView: View?){
        progressbarView?.visibility = View.GONE
    }

    /**
     * Throws if the host activity is not an AppCompatActivity or has no support action bar.
     */
    fun setBackButton(backButtonStatus: Boolean){
        val activity = activity as AppCompatActivity
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(backButtonStatus)
    }

    /**
     * Hide keyboard.
     *
     * @param fragment the fragment
     */
    fun hideKeyboard(fragment: Fragment) {
        // Does nothing when the fragment has no view or no activity, so it is safe to call during
        // teardown.
        fragment.view?.let { view ->
            fragment.activity?.let { activity ->
                hideKeyboard(activity, view)
            }
        }
    }

    /**
     * Hide keyboard.
     *
     * @param activity the activity
     */
    fun hideKeyboard(activity: Activity) {
        // Falls back to a new, unattached View when nothing has focus, so the call still has a
        // view to pass.
        hideKeyboard(activity, activity.currentFocus ?: View(activity))
    }

    /**
     * Hide keyboard.
     *
     * @param context the context
     * @param view    the view
     */
    fun hideKeyboard(context: Context, view: View?) {
        val inputMethodManager = context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Uses the window token of the given view; a null view passes a null token.
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Show keyboard.
     */
    fun showKeyboard() {
        val inputMethodManager = requireContext().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Passes the fragment's own root view, which is null before onCreateView or after
        // onDestroyView.
        inputMethodManager.showSoftInput(
            view,
            0
        )
    }

    /**
     * Show keyboard.
     *
     * @param editText the edit text
     * @param view     the view
     */
    fun showKeyboard(editText: EditText, view: View?) {
        // Focus is requested first so that currentFocus below is the edit text when the request
        // succeeds; the view parameter is not read.
        editText.requestFocus()
        val inputMethodManager = (dfdFragmentActivity as AppCompatActivity)
            .getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
        val currentFocus = (dfdFragmentActivity as AppCompatActivity).currentFocus
        currentFocus?.let {
            inputMethodManager.showSoftInput(
                currentFocus,
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    fun onSubmit(editText: EditText, func: () -> Unit) {
        // The listener returns true for every action, so it consumes non-Done actions too, but
        // func runs only for IME_ACTION_DONE.
        editText.setOnEditorActionListener(TextView.OnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                func()
            }
            true

        })
    }

    /**
     * Builds and shows a new bottom sheet on each call; its buttons leave the sheet open, unlike
     * the sign-up sheet.
     */
    fun setupGetHelpButton(view1: View){
        val dialog = BottomSheetDialog(view1.context)
        val sheetView = layoutInflater.inflate(R.layout.gethelp_layout, null)


        sheetView.findViewById<TextView>(R.id.resetPassButton).setOnClickListener {
            resetPassword(it.context)
        }
        sheetView.findViewById<TextView>(R.id.forgotUserNameButton).setOnClickListener {
            forgotUsername(it.context)
        }
        sheetView.findViewById<TextView>(R.id.callSupportButton).setOnClickListener {
            // Both call buttons pass the inflated sheet as the view, and callANumber only opens
            // the dialer rather than placing the call.
            callANumber("+15555550100",sheetView)

        }
        sheetView.findViewById<TextView>(R.id.emergencyButton).setOnClickListener {
            callANumber("911",sheetView)
        }

        dialog.setContentView(sheetView)
        dialog.show()
    }

    /**
     * Each button closes the sheet after starting its action.
     */
    fun setupSignUpButton(view1: View){
        val dialog = BottomSheetDialog(view1.context)
        val sheetView = layoutInflater.inflate(R.layout.signup_bottomsheet_layout, null)


        sheetView.findViewById<TextView>(R.id.signUpButton).setOnClickListener {
            signUpUser(it.context)
            dialog.dismiss()
        }
        sheetView.findViewById<TextView>(R.id.newAccountButton).setOnClickListener {
            requestNewAccount(it)
            dialog.dismiss()
        }

        dialog.setContentView(sheetView)
        dialog.show()
    }
    private fun requestNewAccount(view: View){
        // When the view has no nav controller nothing happens; otherwise webFragment receives the
        // page address under "url" and its title under "name".
        val navController =  view.findNavController
        if(navController != null) {
            navController.navigate(
                R.id.webFragment,  bundleOf(
                    "url" to "https://portal.example/MyChart/signup?mobile=1",
                    "name"  to "Request an Account")
            )
        }
    }

    fun globalAlertDialog(icon: String, title: String, message: String){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle(title)
        builder.setIcon(
            requireContext().resources.getDrawable(
                requireContext().resources.getIdentifier(
                    "@drawable/$icon", null, requireActivity().packageName
                )
                , applicationContext().theme
            )
        )
        builder.setMessage(message)
        // Not cancelable, so back presses and outside touches do not close it; only the two
        // buttons do.
        builder.setCancelable(false)

        builder.setPositiveButton("Show me") {
                dialog, _ ->
            //listen setting btn
            SendTo.setting()
            dialog.cancel()
        }

        builder.setNegativeButton("No Thanks"
        ) {
            dialog, _ -> dialog.cancel()
        }
        builder.show()
    }


    /**
     * Returns the snackbar without showing it, and with LENGTH_INDEFINITE it stays until the
     * caller dismisses it. It is anchored to requireView(), not to the view argument.
     */
    fun callGlobalSnackBar(view: View, context: Context, textView :String): Snackbar {

        val snackbar : Snackbar
        snackbar =  Snackbar.make(requireView(), textView, Snackbar.LENGTH_INDEFINITE)

        //setup layout
        val snackbarView = snackbar.view

        var params = snackbarView.layoutParams

        // Assumes the snackbar's layout params are FrameLayout.LayoutParams; any other parent type
        // throws ClassCastException here.
        params = params as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP

        // When you call setLayoutParams on a View, you're setting the layout parameters of its parent ViewGroup.
        // that is where LayoutParams explains how elements should be laid out.
        val parent = snackbarView.findViewById<View>(com.qualetra.onechartpatient.R.id.snackbar_text).parent as ViewGroup
        // The content row that holds snackbar_text takes the top-gravity params, which pins the
        // message row to the top.
        parent.layoutParams = params
        val progressBar = ProgressBar(context)

        progressBar.indeterminateDrawable
            .setColorFilter(ContextCompat.getColor(context, R.color.nmed_website_blue), PorterDuff.Mode.MULTIPLY)

        val progressBarParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        progressBarParams.gravity = Gravity.CENTER
        progressBar.layoutParams = progressBarParams

        // Index 0 places the spinner before the message text in the row.
        parent.addView(progressBar, 0)

        return snackbar
    }

    private fun signUpUser(context: Context){
        // A null intent means there is no sign-up screen to open, and the tap does nothing.
        val intent: Intent? = WPAPIPrelogin.makeSignUpIntent(context)
        if (intent != null) {
            context.startActivity(intent)
        }
    }
    private fun forgotUsername(context: Context){

        val intent: Intent? = WPAPIPrelogin.makeRecoverUsernameIntent(context)

        if (intent != null) {
            context.startActivity(intent)
        }
    }
    private fun resetPassword(context: Context){

        // Declared non-null, so unlike the two helpers above there is no null check before
        // starting it.
        val intent: Intent = WPAPIPrelogin.makeRecoverPasswordIntent(context)
        context.startActivity(intent)
    }

    fun callANumber(phoneNumber: String, view: View){

        // Dots become spaces, so "555.0100" is dialed as "555 0100"; numbers without dots pass
        // through unchanged.
        val phoneNum = phoneNumber.replace(".", " ")

        val intent = Intent(Intent.ACTION_DIAL)
        // FLAG_ACTIVITY_NEW_TASK lets the dial screen start from the plain context returned by
        // requireContext().
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse("tel:$phoneNum")
        // The dial screen opens whether or not CALL_PHONE is granted; without it the permission
        // request is also made.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED) {
            requireContext().startActivity(intent)
        } else {
                requireContext().startActivity(intent)
                // Request code 1 is what a result handler for this permission request would
                // receive.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE), 1
                )
        }

    }


    private fun emailSupport(){
        // The mailto: selector limits the apps that can take the ACTION_SEND intent to ones that
        // handle email addresses.
        val selectorIntent = Intent(Intent.ACTION_SENDTO)
        selectorIntent.data = Uri.parse("mailto:")

        val emailIntent = Intent(Intent.ACTION_SEND)
        //account to contact
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@clinic.example"))
        emailIntent.selector = selectorIntent

        try{
            startActivity(emailIntent)
        }catch (e: Exception){
            // Any failure to start an email app, such as none being installed, is shown as a long
            // toast with the exception message instead of crashing.
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()

        }
    }
}
