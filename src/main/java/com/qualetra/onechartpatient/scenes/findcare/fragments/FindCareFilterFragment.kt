/*
 * Shows a bottom-sheet filter panel for the find-care search and keeps its controls in step with a
 * SearchViewModel shared at activity scope. One LiveData flag chooses which of two filter sections
 * is visible. A second LiveData delivers FindCareRow rows whose filterButtons are matched by title
 * to fixed views, and each view gets its label, highlight and click handler from every emission.
 * Six toggles form two groups of three in which at most one stays highlighted, tracked in boolean
 * fields that both the observer and the click handlers write. Every user action is handed to the
 * matching button's clickListener, so what a filter change does is decided behind those listeners.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel

/**
 * Bottom sheet whose layout is inflated in onCreateView and then driven by the two observers set
 * up in configureFilterViewModel. Apart from the show-results button, every handler is attached
 * inside those observers.
 */
class FindCareFilterFragment : BottomSheetDialogFragment() {

    /**
     * Obtained through the activity's ViewModelProvider, so it is the same instance that other
     * activity-scoped users of SearchViewModel receive. It must be assigned before
     * configureFilterViewModel runs, because the observers are registered on it there.
     */
    private lateinit var searchViewModel: SearchViewModel
    /**
     * Holds the list from the latest filterViewModel emission. It is lateinit and assigned only
     * inside that observer, so reading it before the first emission throws.
     */
    lateinit var filterListValues: List<FindCareRow>
    /**
     * Local mirror of the gender group (Female, Male, BothGender). Each emission overwrites it
     * from filterBtn.isSelected and each tap toggles it, so between emissions it reflects the last
     * tap.
     */
    var isFemaleSelected = false
    var isMaleSelected   = false
    var isBothGenderSelected = false
    /**
     * Same scheme for the doctor-type group (Specialist, Primary, BothType). These three flags are
     * never touched by the gender handlers, and the gender flags are never touched by theirs.
     */
    var isSpecialistSelected = false
    var isPrimarySelected = false
    var isBothDocsSelected = false
    /**
     * Set from the NearMe button's isSelected on each emission, together with the switch's checked
     * state.
     */
    var isNearMeSelected = false

    /**
     * Root of the inflated layout. Every view lookup in the observers goes through it, so it has
     * to be assigned before either observer fires.
     */
    lateinit var filterView: View


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned view to the dialog
        // itself.
        filterView = inflater.inflate(R.layout.findcare_filter_btn_layout, container, false)
         searchViewModel = ViewModelProvider(requireActivity()).get(SearchViewModel::class.java)
        // Runs after filterView and searchViewModel are both assigned. The observers it registers
        // are tied to viewLifecycleOwner, so they stop receiving values once this sheet's view is
        // destroyed.
        configureFilterViewModel()

        // The show-results button only closes the sheet and sends no filter value. Each change was
        // already forwarded through a clickListener at the moment it was tapped.
        var cancleBtn = filterView.findViewById(R.id.findcare_filter_showresults_btn) as Button
        cancleBtn.setOnClickListener {
            dismiss()
        }
        // The returned view becomes the bottom sheet's content.
        return filterView
    }




    /**
     * Registers two observers on the shared view model. LiveData delivers to them on the main
     * thread while the view lifecycle is at least started and again on every later value, so all
     * highlight and listener setup below is repeated per emission.
     */
    private fun configureFilterViewModel() {
        // Chooses which filter section the sheet shows, from a tab flag kept in the view model.
        searchViewModel.flagTabSelection.observe(
            viewLifecycleOwner,
            object:Observer<Boolean> {
                override fun onChanged(selectDoctor: Boolean?) {

                    // true shows the doctor filters and hides the location filters, and false does
                    // the reverse. null matches neither branch and leaves both sections as they
                    // were.
                    if(selectDoctor == true){

                        (filterView.findViewById(R.id.filterLocationLayout) as LinearLayout).visibility = View.GONE
                        (filterView.findViewById(R.id.filterDoctorLayout) as LinearLayout).visibility = View.VISIBLE

                    }else if(selectDoctor == false){
                        (filterView.findViewById(R.id.filterDoctorLayout) as LinearLayout).visibility = View.GONE
                        (filterView.findViewById(R.id.filterLocationLayout) as LinearLayout).visibility = View.VISIBLE
                    }
                }
            }
        )

        // Each emission rebuilds the panel state: every matched view gets its text, highlight and
        // a new click listener. Because setOnClickListener replaces the previous listener,
        // handlers always close over the button from the newest list.
        searchViewModel.filterViewModel.observe(
            viewLifecycleOwner,
            object:Observer<List<FindCareRow>> {
                override fun onChanged(filterList: List<FindCareRow>) {

                    filterListValues = filterList

                    // Walks every row and every button in it. A button whose title matches no
                    // branch below is ignored, because the when has no else branch.
                    for (filterRow in filterListValues) {
                         // A row whose filterButtons is null is skipped by the continue in the
                         // loop's source expression.
                         for(filterBtn in filterRow.filterButtons ?: continue){

                             // Titles are matched exactly and case-sensitively. If two buttons
                             // share a title, the later one wins, since its label, highlight and
                             // listener are applied last.
                             when(filterBtn.title){
                                "NearMe" -> {
                                    // isSelected is unwrapped with !!, so each matched button must
                                    // carry a non-null value or this observer throws. The same
                                    // holds for clickListener when a handler fires.
                                    if (filterBtn.isSelected!!){
                                        isNearMeSelected = true
                                        (filterView.findViewById(R.id.switchNearMe) as Switch).isChecked = filterBtn.isSelected!!
                                    }else{
                                        (filterView.findViewById(R.id.switchNearMe) as Switch).isChecked = false
                                        isNearMeSelected = false
                                    }

                                    (filterView.findViewById(R.id.switchNearMe) as Switch)
                                        .setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                                            if (DistanceHelper.checkPermission(requireContext())) {
                                             // only react to changes made by the user, not programmatic ones
                                             if (!buttonView.isPressed) return@setOnCheckedChangeListener
                                             // A new listener is attached each emission, but on a
                                             // second emission setting isChecked above still
                                             // reaches the listener left by the previous one. The
                                             // isPressed guard keeps such programmatic changes
                                             // from being forwarded as if the user had toggled.
                                             filterBtn.clickListener!!.onClick(buttonView)
                                            }else{
                                                // Without location permission the toggle is not
                                                // forwarded. The block given to
                                                // DistanceHelper.requestPermissions sets the switch
                                                // back to unchecked, and DistanceHelper decides when
                                                // that block runs.
                                                DistanceHelper.requestPermissions{
                                                    (filterView.findViewById(R.id.switchNearMe) as Switch).isChecked = false
                                                 }
                                            }

                                        }
                                }
                                 "Female" -> {

                                     (filterView.findViewById(R.id.filterBtnFemale) as TextView).text =  filterBtn.title+ " (" +filterBtn.subtitle+ ")"
                                     // The label is the title plus the subtitle in parentheses;
                                     // for example, title Female with subtitle 12 gives Female
                                     // (12). A selected button gets button_pressed_color,
                                     // otherwise white, and the flag follows.
                                     if (filterBtn.isSelected!!){
                                         isFemaleSelected = true
                                         (filterView.findViewById(R.id.filterBtnFemale) as TextView)
                                             .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                     }else{
                                         (filterView.findViewById(R.id.filterBtnFemale) as TextView).setBackgroundColor(Color.WHITE)
                                         isFemaleSelected = false
                                     }

                                     (filterView.findViewById(R.id.filterBtnFemale) as TextView).setOnClickListener() {
                                         // Tapping a highlighted button clears it, so the group
                                         // can end with nothing selected. Tapping an unhighlighted
                                         // one selects it and clears the other two, keeping at
                                         // most one of Female, Male and BothGender on.
                                         if (isFemaleSelected){
                                             (filterView.findViewById(R.id.filterBtnFemale) as TextView).setBackgroundColor(Color.WHITE)
                                             isFemaleSelected = false
                                         }else{
                                             (filterView.findViewById(R.id.filterBtnFemale) as TextView)
                                                 .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                             isFemaleSelected = true

                                             // Example: with Male on, tapping Female sets
                                             // isFemaleSelected true, whitens Male and sets
                                             // isMaleSelected false, while BothGender, already
                                             // off, is left alone.
                                             if(isMaleSelected) {
                                                 (filterView.findViewById(R.id.filterBtnMale) as TextView).setBackgroundColor(Color.WHITE)
                                                 isMaleSelected = false
                                             }
                                             if (isBothGenderSelected) {
                                                 (filterView.findViewById(R.id.filterBtnBothGender) as TextView).setBackgroundColor(Color.WHITE)
                                                 isBothGenderSelected = false
                                             }
                                         }
                                         // Forwarded after the local toggle in both directions, so
                                         // the listener hears the tap whether it selected or
                                         // cleared. The local flags are overwritten again whenever
                                         // a new list is emitted.
                                         filterBtn.clickListener!!.onClick(it)
                                     }

                                 }
                                 "Male" -> {
                                     (filterView.findViewById(R.id.filterBtnMale) as TextView).text =  filterBtn.title+ " (" +filterBtn.subtitle+ ")"
                                     if (filterBtn.isSelected!!){
                                         isMaleSelected = true
                                         (filterView.findViewById(R.id.filterBtnMale) as TextView)
                                             .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                     }else{
                                         (filterView.findViewById(R.id.filterBtnMale) as TextView).setBackgroundColor(Color.WHITE)
                                         isMaleSelected = false
                                     }

                                     (filterView.findViewById(R.id.filterBtnMale) as TextView).setOnClickListener() {
                                         // Same handler as Female with the roles of Female and
                                         // Male swapped. BothGender is cleared in the same way.
                                         if (isMaleSelected){
                                             (filterView.findViewById(R.id.filterBtnMale) as TextView).setBackgroundColor(Color.WHITE)
                                             isMaleSelected = false
                                         }else{
                                             (filterView.findViewById(R.id.filterBtnMale) as TextView)
                                                 .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                             isMaleSelected = true

                                             if(isFemaleSelected){
                                                 (filterView.findViewById(R.id.filterBtnFemale) as TextView).setBackgroundColor(Color.WHITE)
                                                 isFemaleSelected=false
                                             }
                                             if (isBothGenderSelected){
                                                 (filterView.findViewById(R.id.filterBtnBothGender) as TextView).setBackgroundColor(Color.WHITE)
                                                 isBothGenderSelected=false
                                             }
                                         }
                                         filterBtn.clickListener!!.onClick(it)
                                     }
                                 }
                                 "BothGender" -> {
                                     (filterView.findViewById(R.id.filterBtnBothGender) as TextView).text =  "Both"+ " (" +filterBtn.subtitle+ ")"
                                     (filterView.findViewById(R.id.filterBtnBothGender) as TextView).setOnClickListener() {
                                         // The label uses the fixed word Both instead of the
                                         // title; for example, subtitle 30 gives Both (30). This
                                         // handler reads isBothGenderSelected only when tapped, so
                                         // it sees the value set by the selection lines that
                                         // follow.
                                         if (isBothGenderSelected){
                                             (filterView.findViewById(R.id.filterBtnBothGender) as TextView).setBackgroundColor(Color.WHITE)
                                             isBothGenderSelected = false
                                         }else{
                                             (filterView.findViewById(R.id.filterBtnBothGender) as TextView)
                                                 .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                             isBothGenderSelected = true
                                             if (isFemaleSelected) {
                                                 (filterView.findViewById(R.id.filterBtnFemale) as TextView).setBackgroundColor(Color.WHITE)
                                                 isFemaleSelected = false
                                             }
                                             if (isMaleSelected) {
                                                 (filterView.findViewById(R.id.filterBtnMale) as TextView).setBackgroundColor(Color.WHITE)
                                                 isMaleSelected = false
                                             }
                                         }
                                         filterBtn.clickListener!!.onClick(it)
                                     }

                                     // Applying the selection after attaching the listener gives
                                     // the same result as the Female and Male branches, which
                                     // apply it first.
                                     if (filterBtn.isSelected!!){
                                         isBothGenderSelected = true
                                         (filterView.findViewById(R.id.filterBtnBothGender) as TextView).setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                     }else{
                                         (filterView.findViewById(R.id.filterBtnBothGender) as TextView).setBackgroundColor(Color.WHITE)
                                         isBothGenderSelected = false
                                     }


                                 }
                                 "Specialist" -> {
                                     (filterView.findViewById(R.id.filterBtnSpecialist) as TextView).text =  filterBtn.title+ " (" +filterBtn.subtitle+ ")"
                                     // Doctor-type group, same rules as the gender group: the
                                     // selected entry is highlighted and the rest stay white. The
                                     // label reads, for example, Specialist (5) for subtitle 5.
                                     if (filterBtn.isSelected!!){
                                         isSpecialistSelected = true
                                         (filterView.findViewById(R.id.filterBtnSpecialist) as TextView)
                                             .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                     }else{
                                         (filterView.findViewById(R.id.filterBtnSpecialist) as TextView).setBackgroundColor(Color.WHITE)
                                         isSpecialistSelected = false
                                     }

                                     (filterView.findViewById(R.id.filterBtnSpecialist) as TextView).setOnClickListener() {
                                         // Example: with BothType on, tapping Specialist
                                         // highlights it, whitens filterBtnBothPrySpec and clears
                                         // isBothDocsSelected, while Primary stays off. Tapping
                                         // Specialist again only whitens it, leaving the group
                                         // empty.
                                         if (isSpecialistSelected){
                                             (filterView.findViewById(R.id.filterBtnSpecialist) as TextView).setBackgroundColor(Color.WHITE)
                                             isSpecialistSelected = false
                                         }else{
                                             (filterView.findViewById(R.id.filterBtnSpecialist) as TextView)
                                                 .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                             isSpecialistSelected = true

                                             if(isPrimarySelected) {
                                                 (filterView.findViewById(R.id.filterBtnPrimary) as TextView).setBackgroundColor(Color.WHITE)
                                                 isPrimarySelected = false
                                             }
                                             if (isBothDocsSelected) {
                                                 (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).setBackgroundColor(Color.WHITE)
                                                 isBothDocsSelected = false
                                             }
                                         }
                                         filterBtn.clickListener!!.onClick(it)
                                     }

                                 }
                                 "Primary" -> {
                                     (filterView.findViewById(R.id.filterBtnPrimary) as TextView).text =  filterBtn.title+ " (" +filterBtn.subtitle+ ")"
                                     if (filterBtn.isSelected!!){
                                         isPrimarySelected = true
                                         (filterView.findViewById(R.id.filterBtnPrimary) as TextView)
                                             .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                     }else{
                                         (filterView.findViewById(R.id.filterBtnPrimary) as TextView).setBackgroundColor(Color.WHITE)
                                         isPrimarySelected = false
                                     }

                                     (filterView.findViewById(R.id.filterBtnPrimary) as TextView).setOnClickListener() {

                                         // Same as the Specialist handler, with Primary as the
                                         // entry being chosen.
                                         if (isPrimarySelected){
                                             (filterView.findViewById(R.id.filterBtnPrimary) as TextView).setBackgroundColor(Color.WHITE)
                                             isPrimarySelected = false
                                         }else{
                                             (filterView.findViewById(R.id.filterBtnPrimary) as TextView)
                                                 .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                             isPrimarySelected = true

                                             if(isSpecialistSelected) {
                                                 (filterView.findViewById(R.id.filterBtnSpecialist) as TextView).setBackgroundColor(Color.WHITE)
                                                 isSpecialistSelected = false
                                             }
                                             if (isBothDocsSelected) {
                                                 (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).setBackgroundColor(Color.WHITE)
                                                 isBothDocsSelected = false
                                             }
                                         }
                                         filterBtn.clickListener!!.onClick(it)
                                     }

                                 }
                                 "BothType" -> {
                                     (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).text =  "Both"+ " (" +filterBtn.subtitle+ ")"
                                     (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).setOnClickListener() {

                                         // BothType drives the filterBtnBothPrySpec view and the
                                         // isBothDocsSelected flag. Selecting it clears both
                                         // Primary and Specialist, and its label again uses the
                                         // fixed word Both.
                                         if (isBothDocsSelected){
                                             (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).setBackgroundColor(Color.WHITE)
                                             isBothDocsSelected = false
                                         }else{
                                             (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView)
                                                 .setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                             isBothDocsSelected = true

                                             if(isPrimarySelected) {
                                                 (filterView.findViewById(R.id.filterBtnPrimary) as TextView).setBackgroundColor(Color.WHITE)
                                                 isPrimarySelected = false
                                             }
                                             if (isSpecialistSelected) {
                                                 (filterView.findViewById(R.id.filterBtnSpecialist) as TextView).setBackgroundColor(Color.WHITE)
                                                 isSpecialistSelected = false
                                             }
                                         }
                                         filterBtn.clickListener!!.onClick(it)
                                     }
                                     if (filterBtn.isSelected!!){
                                         isBothDocsSelected = true
                                         (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).setBackgroundColor(requireContext().getColor(R.color.button_pressed_color))
                                     }else{
                                         (filterView.findViewById(R.id.filterBtnBothPrySpec) as TextView).setBackgroundColor(Color.WHITE)
                                         isBothDocsSelected = false
                                     }
                                 }

                                "Location"-> {

                                    // Picker-style entries keep no local flag. Selection only sets
                                    // the text color, nmed_website_blue when selected and
                                    // nmed_gray otherwise, so the color changes only when the
                                    // model emits a list with a different isSelected.
                                    if(filterBtn.isSelected!!){
                                        (filterView.findViewById(R.id.btnFilterSelectLocation) as TextView).setTextColor(requireContext().getColor(R.color.nmed_website_blue))
                                    }else{
                                        (filterView.findViewById(R.id.btnFilterSelectLocation) as TextView).setTextColor(requireContext().getColor(R.color.nmed_gray))
                                    }

                                    (filterView.findViewById(R.id.btnFilterSelectLocation) as TextView).setOnClickListener() {
                                        // The tap is handed straight to the button's
                                        // clickListener, with no local change made first.
                                        filterBtn.clickListener!!.onClick(it)
                                    }

                                }
                                 "Campus"-> {
                                     // Same color and forwarding rule as Location, applied to the
                                     // campus entry.
                                     if(filterBtn.isSelected!!){
                                         (filterView.findViewById(R.id.btnFilterSelectCampus) as TextView).setTextColor(requireContext().getColor(R.color.nmed_website_blue))
                                     }else{
                                         (filterView.findViewById(R.id.btnFilterSelectCampus) as TextView).setTextColor(requireContext().getColor(R.color.nmed_gray))
                                     }
                                     (filterView.findViewById(R.id.btnFilterSelectCampus) as TextView).setOnClickListener() {
                                        filterBtn.clickListener!!.onClick(it)
                                     }
                                 }
                                 "Category"-> {

                                     // Same color and forwarding rule as Location, applied to the
                                     // location-category entry.
                                     if(filterBtn.isSelected!!){
                                         (filterView.findViewById(R.id.btnFilterSelectLocationCategory) as TextView).setTextColor(requireContext().getColor(R.color.nmed_website_blue))
                                     }else{
                                         (filterView.findViewById(R.id.btnFilterSelectLocationCategory) as TextView).setTextColor(requireContext().getColor(R.color.nmed_gray))
                                     }

                                     (filterView.findViewById(R.id.btnFilterSelectLocationCategory) as TextView).setOnClickListener() {
                                         filterBtn.clickListener!!.onClick(it)
                                     }
                                 }
                                "Specialty"-> {

                                    // Same color and forwarding rule as Location, applied to the
                                    // specialty entry; it lives in the doctor section, while
                                    // Location, Campus and Category sit in the location section.
                                    if(filterBtn.isSelected!!){
                                        (filterView.findViewById(R.id.btnFilterSelectSpecialty) as TextView).setTextColor(requireContext().getColor(R.color.nmed_website_blue))
                                    }else{
                                        (filterView.findViewById(R.id.btnFilterSelectSpecialty) as TextView).setTextColor(requireContext().getColor(R.color.nmed_gray))
                                    }

                                    (filterView.findViewById(R.id.btnFilterSelectSpecialty) as TextView).setOnClickListener() {
                                        filterBtn.clickListener!!.onClick(it)
                                    }
                                }
                                "Service"-> {

                                    // Same color and forwarding rule as Location, applied to the
                                    // service entry.
                                    if(filterBtn.isSelected!!){
                                        (filterView.findViewById(R.id.btnFilterSelectService) as TextView).setTextColor(requireContext().getColor(R.color.nmed_website_blue))
                                    }else{
                                        (filterView.findViewById(R.id.btnFilterSelectService) as TextView).setTextColor(requireContext().getColor(R.color.nmed_gray))
                                    }

                                    (filterView.findViewById(R.id.btnFilterSelectService) as TextView).setOnClickListener() {
                                        filterBtn.clickListener!!.onClick(it)
                                    }

                                }
                                "Clear" -> {
                                    // The Clear button supplies handlers for two views: the bottom
                                    // cancel button and the top clear link. Neither resets the
                                    // local flags or highlights here, so these change only when a
                                    // new list is emitted.
                                    var cancleBtn = filterView.findViewById(R.id.findcare_filter_cancle_btn) as Button
                                    cancleBtn.setOnClickListener {
                                        // Forwarded before dismiss, so anything the listener does
                                        // synchronously happens while the sheet is still showing.
                                        filterBtn.clickListener!!.onClick(it)
                                        dismiss()
                                    }
                                    var clearBtn = filterView.findViewById(R.id.filterBtnTopClear) as TextView
                                    // Unlike the cancel button, the top clear link forwards the
                                    // tap and keeps the sheet open.
                                    clearBtn.setOnClickListener {
                                        filterBtn.clickListener!!.onClick(it)
                                    }
                                    }
                             }
                        }
                    }
                }

            }
                    )
    }

}
