/*
 * A button whose text follows the label of a StartVideoButtonViewModel. setViewModel clears
 * earlier bindings on this button, then binds the label so that each value resolves its localized
 * text against the button's context.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.ViewModels.StartVideoButtonViewModel;

/**
 * The button that starts a video visit; its label comes from its view model.
 */
public class StartVideoButton extends AppCompatButton {
    public StartVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewModel(StartVideoButtonViewModel viewModel) {
        PEBindingManager.removeBindingsFromObserver(this);
        viewModel.label.bindAndFire(this, (button, oldValue, newValue) -> {
            // A null label leaves the current text as it is rather than clearing it.
            if (newValue != null) {
                button.setText(newValue.resolveText(button.getContext()));
            }
        });
    }
}
