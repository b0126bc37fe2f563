package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * Shows a details section's title and text.
 */
public class DetailsSectionView extends LinearLayout implements FutureDetailsSectionView {
    private final TextView titleView;
    private final TextView textView;

    public DetailsSectionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.wp_apt_details_section, this, true);
        titleView = findViewById(R.id.wp_apt_section_title);
        textView = findViewById(R.id.wp_apt_section_text);
    }

    @Override
    public void setViewModel(FutureDetailsSectionViewModel viewModel) {
        PEBindingManager.removeBindingsFromObserver(this);
        viewModel.title.bindAndFire(this, (view, oldValue, newValue) -> view.show(view.titleView, newValue));
        viewModel.text.bindAndFire(this, (view, oldValue, newValue) -> view.show(view.textView, newValue));
    }

    private void show(TextView view, LocalizedText text) {
        String value = text == null ? null : text.resolveText(getContext());
        view.setText(value);
        view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
