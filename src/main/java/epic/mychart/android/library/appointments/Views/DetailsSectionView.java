/*
 * Renders one appointment-details section as a vertical stack of a title, a body text and a row of
 * action buttons, kept in step with a FutureDetailsSectionViewModel. The constructor inflates the
 * layout into this view and looks up the three child views once. setViewModel then uses
 * bindAndFire to tie each of the model's three values to a render helper. Empty or missing text
 * hides its view, and the button row is rebuilt each time the action list changes.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.SectionAction;
import epic.mychart.android.library.customobjects.LocalizedText;

import java.util.List;

/**
 * Shows a details section's title, text and action buttons.
 */
public class DetailsSectionView extends LinearLayout implements FutureDetailsSectionView {
    private final TextView titleView;
    private final TextView textView;
    private final LinearLayout actionsView;

    public DetailsSectionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.wp_apt_details_section, this, true);
        titleView = findViewById(R.id.wp_apt_section_title);
        textView = findViewById(R.id.wp_apt_section_text);
        actionsView = findViewById(R.id.wp_apt_section_actions);
    }

    @Override
    public void setViewModel(FutureDetailsSectionViewModel viewModel) {
        // Clears any bindings registered with this view as observer before adding new ones, so
        // switching view models does not leave the old model's bindings updating these views.
        PEBindingManager.removeBindingsFromObserver(this);
        // The callbacks use the view passed in as their first argument rather than capturing this.
        viewModel.title.bindAndFire(this, (view, oldValue, newValue) -> view.show(view.titleView, newValue));
        viewModel.text.bindAndFire(this, (view, oldValue, newValue) -> view.show(view.textView, newValue));
        viewModel.actions.bindAndFire(this, (view, oldValue, newValue) -> view.showActions(newValue));
    }

    private void show(TextView view, LocalizedText text) {
        // A null text gives null. Both null and an empty resolved string hide the view with GONE,
        // so it takes no space, and any other string shows it.
        String value = text == null ? null : text.resolveText(getContext());
        view.setText(value);
        view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showActions(List<SectionAction> actions) {
        // Removes the previous buttons first, so each new list replaces the old one rather than
        // adding to it. The list must not be null, because the loop reads it directly.
        actionsView.removeAllViews();
        for (SectionAction action : actions) {
            Button button = new Button(getContext());
            button.setText(action.getLabel().resolveText(getContext()));
            // Each button runs the action captured from its own loop pass.
            button.setOnClickListener(v -> action.run());
            actionsView.addView(button);
        }
    }
}
