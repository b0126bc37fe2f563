/*
 * Builds the home page header from an inflated layout: a label with the shown person's name, a
 * switch button that opens and closes a list with one button per person of the user, a menu quick
 * link and a COVID-19 button. bindUser stores the user context and builds the list, and
 * updateSelectedPerson stores the person that the label, the menu link and the COVID-19 button all
 * use. Choosing a person in the list closes it and tells the HeaderListener, but the header does
 * not change the shown name itself; that happens only when updateSelectedPerson is called.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageManager;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

/**
 * The top of the home page: whose record is shown, the switch to another of the user's persons,
 * the menu button and the COVID-19 quick access button.
 */
public class HeaderView extends LinearLayout {
    /** The header's own quick link, to the menu. */
    public View quickLinkView;

    private final TextView personName;
    private final Button switchPerson;
    private final LinearLayout selection;
    private final Button covidQuickAccess;
    /**
     * Both listeners may be null; every click handler checks for that before calling them.
     */
    private HeaderListener headerListener;
    private QuickLinkListener quickLinkListener;
    /**
     * Set only by bindUser; openCovidStatus reads it to build the patient context, so bindUser has
     * to run first.
     */
    private UserContext userContext;
    /**
     * The person shown, read when a click happens rather than when the handler is made, so clicks
     * after a switch use the new person.
     */
    private IPEPerson person;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.wp_hmp_header, this);
        personName = findViewById(R.id.wp_hmp_header_person);
        switchPerson = findViewById(R.id.wp_hmp_header_switch);
        selection = findViewById(R.id.wp_hmp_header_selection);
        covidQuickAccess = findViewById(R.id.wp_hmp_header_covid);
        quickLinkView = findViewById(R.id.wp_hmp_header_menu);
        // Toggles the list; isSelectionOpen checks only for VISIBLE, so a list that is GONE or
        // INVISIBLE counts as closed and the next tap opens it.
        switchPerson.setOnClickListener(v -> selection.setVisibility(isSelectionOpen() ? GONE : VISIBLE));
        quickLinkView.setOnClickListener(v -> {
            if (quickLinkListener != null) {
                // The person passed is null if updateSelectedPerson has not yet been given one.
                quickLinkListener.onFeatureClicked(getContext(), person, HomePageManager.getMenuFeature(getContext()));
            }
        });
        covidQuickAccess.setOnClickListener(v -> openCovidStatus());
    }

    /** The person's name as shown. */
    public static String nameOf(IPEPerson person) {
        // Patients show their nickname and other persons their identifier; the person must not be
        // null, which updateSelectedPerson checks before calling this.
        return person instanceof IPEPatient ? ((IPEPatient) person).getNickname() : person.getIdentifier();
    }

    public void setHeaderListener(HeaderListener listener) {
        headerListener = listener;
    }

    public void setQuickLinksListener(QuickLinkListener listener) {
        quickLinkListener = listener;
    }

    public void bindUser(UserContext userContext, IPEPerson person) {
        this.userContext = userContext;
        // The switch button shows only when the user has proxy subjects, but the list below is
        // built for every person either way.
        switchPerson.setVisibility(userContext.hasProxySubjects() ? VISIBLE : GONE);
        // Cleared first so that binding again does not add a second set of buttons.
        selection.removeAllViews();
        for (IPEPerson each : userContext.getPersonList()) {
            Button button = new Button(getContext());
            button.setText(nameOf(each));
            button.setOnClickListener(v -> {
                selection.setVisibility(GONE);
                if (headerListener != null) {
                    // Each lambda captures its own loop variable, so every button reports the
                    // person it was made for.
                    headerListener.onPersonChanged(each);
                }
            });
            selection.addView(button);
        }
        updateSelectedPerson(person);
    }

    public void setMenu(MenusLiveModel menus) {
        // Enables the menu link as soon as there is a model object at all; its contents are not
        // checked.
        quickLinkView.setEnabled(menus != null);
    }

    public int getExpandedHeight() {
        // Before the first measure the height is 0, so it falls back to six paddings; for example,
        // a 16 px padding gives 96 px.
        return getMeasuredHeight() > 0 ? getMeasuredHeight() : getResources().getDimensionPixelSize(R.dimen.wp_general_padding) * 6;
    }

    public void refreshLayout() {
        requestLayout();
    }

    public void updateSelectedPerson(IPEPerson person) {
        this.person = person;
        // A null person clears the label instead of calling nameOf.
        personName.setText(person == null ? "" : nameOf(person));
    }

    public void announcePatientImage() {
        announceForAccessibility(personName.getText());
    }

    /** Closes the person selection, when it is open. */
    public boolean consumeBackNavigation() {
        // Returns true only when it closed the list, so the caller knows the back press was used
        // up.
        if (isSelectionOpen()) {
            selection.setVisibility(GONE);
            return true;
        }
        return false;
    }

    public void setSlideOffset(float offset) {
        // The menu link fades as the quick links slide: offset 0 is fully opaque, 0.5 is half and
        // 1 is invisible.
        quickLinkView.setAlpha(1 - offset);
    }

    public boolean isSelectionOpen() {
        return selection.getVisibility() == VISIBLE;
    }

    public void disableAccessibilityFocus() {
        // Hides the header and all its children from accessibility services until
        // enableAccessibilityFocus is called.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public void enableAccessibilityFocus() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /** Shows or hides the COVID-19 quick access button. */
    public void setCovidQuickAccessVisible(boolean showCovidQuickAccess) {
        covidQuickAccess.setVisibility(showCovidQuickAccess ? VISIBLE : GONE);
    }

    private void openCovidStatus() {
        IInfectionControlComponentAPI covid = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        // Does nothing, silently, when the infection control component is not there, the person is
        // not a patient or the context cannot host component fragments.
        if (covid == null || !(person instanceof IPEPatient) || !(getContext() instanceof IComponentHost)) {
            return;
        }
        ((IComponentHost) getContext()).launchComponentFragment(covid.makeCovidStatusFragment(
                ContextProvider.get().getContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person), "HOMEPAGE"), NavigationType.NEW_WORKFLOW);
    }
}
