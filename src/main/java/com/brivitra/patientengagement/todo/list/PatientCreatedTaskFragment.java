package com.brivitra.patientengagement.todo.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebService;

/**
 * A task the patient adds to their to-do list: its name and how often it repeats, picked in the
 * {@link RepetitionDialog}.
 */
public class PatientCreatedTaskFragment extends Fragment implements RepetitionDialog.RepetitionListener {
    /**
     * Bundle keys for the patient context argument and the saved repeat choice.
     */
    private static final String KEY_PATIENT_CONTEXT = "PatientCreatedTaskFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_QUANTITY = "PatientCreatedTaskFragment.KEY_QUANTITY";
    private static final String KEY_ONCE = "PatientCreatedTaskFragment.KEY_ONCE";

    /**
     * The repeat interval in days; it counts only when once is false.
     */
    private int quantity = 1;
    private boolean once = true;
    private Button repetitionButton;

    public static PatientCreatedTaskFragment newInstance(PatientContext patientContext) {
        PatientCreatedTaskFragment fragment = new PatientCreatedTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the choice only on recreation; a first creation keeps the defaults.
            quantity = savedInstanceState.getInt(KEY_QUANTITY);
            once = savedInstanceState.getBoolean(KEY_ONCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_patientcreatedtask_fragment, container, false);
        EditText name = view.findViewById(R.id.wp_todo_patientcreatedtask_name);
        repetitionButton = view.findViewById(R.id.wp_todo_patientcreatedtask_repetition);
        repetitionButton.setOnClickListener(v -> {
            // The dialog opens with the current choice, so reopening it shows what was picked
            // before.
            RepetitionDialog dialog = RepetitionDialog.newInstance(quantity, once);
            // Makes this fragment the dialog's target; it implements RepetitionListener, whose
            // onRepetitionConfirmed takes the new choice.
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "RepetitionDialog");
        });
        // The name is read when Save is clicked, not when the view is built.
        view.findViewById(R.id.wp_todo_patientcreatedtask_save).setOnClickListener(v -> save(name.getText().toString()));
        // Labels the button with the current choice, including one restored from saved state.
        showRepetition();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_QUANTITY, quantity);
        outState.putBoolean(KEY_ONCE, once);
    }

    /** "Once", or every so many days or weeks. */
    private void showRepetition() {
        String text;
        if (once) {
            text = getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
        } else if (quantity % 7 == 0) {
            text = getString(R.string.wp_todo_patientcreatedtask_every, quantity / 7,
                    getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, quantity / 7));
        } else {
            text = getString(R.string.wp_todo_patientcreatedtask_every, quantity,
                    getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, quantity));
        }
        // Needs the button from onCreateView, so it runs only after the view exists.
        repetitionButton.setText(text);
    }

    private void save(String name) {
        // A blank or whitespace-only name sends nothing and gives no message.
        if (StringUtils.isNullOrWhiteSpace(name)) {
            return;
        }
        // The context comes from the arguments set in newInstance.
        PatientContext patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        TodoWebService.getInstance().createTask(patientContext, name, quantity, once)
                .setCompleteListener(response -> {
                    // Closes only when the fragment is still attached to an IComponentHost;
                    // otherwise the task is saved but the screen stays open.
                    if (getContext() instanceof IComponentHost) {
                        ((IComponentHost) getContext()).closeComponentFragment(android.app.Activity.RESULT_OK);
                    }
                })
                .setErrorListener(error -> {
                    // A detached fragment has no context, so no toast is shown.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                    }
                })
                .run();
    }

    //region RepetitionListener
    @Override
    public void onRepetitionSelected(int quantity, boolean once) {
    }

    @Override
    public void onRepetitionConfirmed(int quantity, boolean once) {
        // Stores the confirmed choice, which is sent on save and kept across recreation.
        this.quantity = quantity;
        this.once = once;
        showRepetition();
    }
    //endregion
}
