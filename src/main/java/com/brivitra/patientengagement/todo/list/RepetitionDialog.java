/*
 * Lets the user pick how often a task repeats, as a count and a unit (once, days or weeks), and
 * reports the choice as a day count plus a once flag. The starting values come from saved state or
 * from the arguments set by newInstance, and initPickers positions the two NumberPickers to match
 * them. Picker changes run through selectMode and updateUnits, which relabel the pickers and call
 * readPickers to recompute quantity and once from the picker positions. A target fragment that
 * implements RepetitionListener hears the result on button presses and on dismissal.
 */
package com.brivitra.patientengagement.todo.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.todo.R;

import java.text.NumberFormat;

/**
 * A dialog that allows the user to configure a repetition pattern.
 */
public class RepetitionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface RepetitionListener {
        /**
         * Fired when the dialog is cancelled or dismissed, with the current repetition settings.
         *
         * @param quantity The quantity of units.
         * @param once Flag indicating the task is due once, only; there is no repetition.
         */
        void onRepetitionSelected(int quantity, boolean once);

        /**
         * Fired when the user confirms their repetition settings.
         *
         * @param quantity The quantity of units.
         * @param once Flag indicating the task is due once, only; there is no repetition.
         */
        void onRepetitionConfirmed(int quantity, boolean once);
    }

    /**
     * Each constant's value is its index in the unit picker and in the unit name arrays.
     */
    private enum RepetitionMode {
        ONCE(0),
        DAY(1),
        WEEK(2);

        private int _value;

        RepetitionMode(int value) {
            _value = value;
        }

        /**
         * Maps a unit picker index back to a mode; any value other than 0 or 1 yields WEEK.
         */
        public static RepetitionMode getMode(int value) {
            switch (value) {
                case 0:
                    return RepetitionMode.ONCE;
                case 1:
                    return RepetitionMode.DAY;
                default:
                    return RepetitionMode.WEEK;
            }
        }

        public int getValue() {
            return _value;
        }
    }

    private final NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Repetition length in days, not in picker units, so three weeks is stored as 21; with once,
     * this is what gets saved, restored and reported.
     */
    private int quantity;
    private boolean once;

    private NumberPicker quantityPicker;
    private NumberPicker unitPicker;

    private static final String KEY_QUANTITY = "RepetitionDialog.Quantity";
    private static final String KEY_ONCE = "RepetitionDialog.Once";

    /**
     * Shared by all instances: onCreate fills it with the locale-formatted labels 1 to 30, and
     * both the quantity picker's displayed values and its formatter read from it.
     */
    private static final String[] dayNumbers = new String[30];
    /**
     * onCreate overwrites these static entries with resource strings when resources are available,
     * so every instance shares the last text loaded.
     */
    private static final String[] unitNamesSingular = new String[] { "Once", "Day", "Week" };
    private static final String[] unitNamesPlural = new String[] { "Once", "Days", "Weeks" };
    private static final String[] onceLabel = new String[] { " " };

    /**
     * Construct a new instance.
     * @param quantity The initial quantity of units, plural.
     * @param once Whether the task is initially due once only.
     * @return The fragment instance.
     */
    public static RepetitionDialog newInstance(int quantity, boolean once) {
        RepetitionDialog dialog = new RepetitionDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_QUANTITY, quantity);
        args.putBoolean(KEY_ONCE, once);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The argument is the quantity picker index, not a count: index 0 shows 1 and takes singular
     * unit names, and any higher index takes plural ones.
     */
    private void updateUnits(int quantity) {
        if (quantity > 0) {
            unitPicker.setDisplayedValues(unitNamesPlural);
        } else {
            unitPicker.setDisplayedValues(unitNamesSingular);
        }

        readPickers();
    }

    /**
     * Converts picker indices to a day count: DAY at index 4 gives 5 days, WEEK at index 2 gives
     * (2 + 1) * 7 = 21 days, and ONCE forces quantity 1 with once set.
     */
    private void applyMode(int quantity, int unit) {
        switch (RepetitionMode.getMode(unit)) {
            case ONCE:
                once = true;
                this.quantity = 1;
                break;
            case DAY:
                once = false;
                this.quantity = quantity + 1;
                break;
            case WEEK:
                once = false;
                this.quantity = (quantity + 1) * 7;
                break;
        }
    }

    /**
     * DAY allows counts 1 to 30 (indices 0 to 29) and WEEK 1 to 4 (indices 0 to 3); every switch
     * resets the picker to index 0.
     */
    private void updateQuantityRange(RepetitionMode mode) {
        switch (mode) {
            case DAY:
            case WEEK:
                quantityPicker.setDisplayedValues(dayNumbers);
                quantityPicker.setMinValue(0);

                if (mode == RepetitionMode.DAY) {
                    quantityPicker.setMaxValue(29);
                } else {
                    quantityPicker.setMaxValue(3);
                }

                quantityPicker.setValue(0);
                quantityPicker.setEnabled(true);
                break;
            case ONCE:
                // A single index with a blank label, and a disabled picker, leave no count to
                // choose for a one-off task.
                quantityPicker.setMinValue(0);
                quantityPicker.setMaxValue(0);
                quantityPicker.setDisplayedValues(onceLabel);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(false);
                break;
        }
    }

    /**
     * Returns true only when the bundle holds a quantity; once is read only if its key is present,
     * so without it the field keeps its current value.
     */
    private boolean restoreState(Bundle state) {
        if (state == null) {
            return false;
        } else if (state.containsKey(KEY_QUANTITY)) {
            this.quantity = state.getInt(KEY_QUANTITY);

            if (state.containsKey(KEY_ONCE)) {
                this.once = state.getBoolean(KEY_ONCE);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when there is no target fragment or it does not implement RepetitionListener,
     * and callers then skip notifying.
     */
    private RepetitionListener getListener() {
        Fragment f = getTargetFragment();
        if (f instanceof RepetitionListener) {
            return (RepetitionListener) f;
        } else {
            return null;
        }
    }

    /**
     * Saved state takes precedence over the newInstance arguments; if neither holds a quantity,
     * the fields keep their defaults of 0 and false.
     */
    private void restoreOrDefault(Bundle savedInstanceState) {
        if (!restoreState(savedInstanceState)) {
            restoreState(getArguments());
        }
    }

    /**
     * updateQuantityRange resets the quantity to index 0, so updateUnits then shows singular names
     * and the result becomes one day, one week or once.
     */
    private void selectMode(RepetitionMode mode) {
        updateQuantityRange(mode);
        updateUnits(quantityPicker.getValue());
    }

    private void setupPickers() {
        quantityPicker.setMinValue(0);
        quantityPicker.setDisplayedValues(dayNumbers);
        quantityPicker.setMaxValue(29);

        // Shows each index by its label, so index 0 reads as 1.
        quantityPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return dayNumbers[value];
            }
        });

        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateUnits(newVal);
            }
        });

        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(2);
        unitPicker.setDisplayedValues(unitNamesSingular);
        unitPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Reads whichever label array is currently installed, so the shown unit follows
                // the singular or plural switch made by updateUnits.
                return unitPicker.getDisplayedValues()[value];
            }
        });

        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Changing the unit rebuilds the quantity range and resets the count to its first
                // entry.
                selectMode(RepetitionMode.getMode(newVal));
            }
        });
    }

    private void readPickers() {
        applyMode(quantityPicker.getValue(), unitPicker.getValue());
    }

    /**
     * Derives picker positions from the stored day count: a multiple of 7 is shown in weeks, so 14
     * becomes WEEK at index 1 (shown as 2), while 10 becomes DAY at index 9. Calling setValue in
     * code does not fire the value-change listeners, so ranges and labels are set here directly.
     */
    private void initPickers() {
        if (once) {
            unitPicker.setValue(RepetitionMode.ONCE.getValue());
            updateQuantityRange(RepetitionMode.ONCE);
        } else if (quantity % 7 == 0) {
            // The range is set before the value because updateQuantityRange resets the value to 0.
            updateQuantityRange(RepetitionMode.WEEK);
            quantityPicker.setValue((quantity / 7) - 1);
            unitPicker.setValue(RepetitionMode.WEEK.getValue());
        } else {
            updateQuantityRange(RepetitionMode.DAY);
            quantityPicker.setValue(quantity - 1);
            unitPicker.setValue(RepetitionMode.DAY.getValue());
        }

        // Applies the unit labels and recomputes quantity and once from the positions just set.
        updateUnits(quantityPicker.getValue());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons read the pickers first, so the listener receives the values currently
        // shown.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            readPickers();

            if (getListener() != null) {
                getListener().onRepetitionConfirmed(quantity, once);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Cancel still reports the current selection, but through onRepetitionSelected rather
            // than onRepetitionConfirmed.
            readPickers();

            if (getListener() != null) {
                getListener().onRepetitionSelected(quantity, once);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreOrDefault(savedInstanceState);

        // Runs before onCreateDialog, whose pickers display these labels.
        for (int i = 1; i <= dayNumbers.length; i++) {
            dayNumbers[i - 1] = numberFormat.format(i);
        }

        if (this.getContext().getResources() != null) {
            // The once label is the same in both arrays, so the singular and plural switch never
            // changes it; the day and week names use plural quantities 1 and 2.
            unitNamesSingular[RepetitionMode.ONCE.getValue()] = this.getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            unitNamesPlural[RepetitionMode.ONCE.getValue()] = this.getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            unitNamesSingular[RepetitionMode.DAY.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 1);
            unitNamesPlural[RepetitionMode.DAY.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 2);
            unitNamesSingular[RepetitionMode.WEEK.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 1);
            unitNamesPlural[RepetitionMode.WEEK.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 2);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_pct_repetition, null);

        quantityPicker = view.findViewById(R.id.pctDetailNumberSpinner);
        unitPicker = view.findViewById(R.id.pctDetailUnitSpinner);

        // setupPickers installs ranges, formatters and listeners before initPickers sets the
        // starting positions.
        setupPickers();
        initPickers();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, this);
        builder.setNegativeButton(R.string.wp_todo_personalize_timepicker_cancel, this);
        builder.setOnDismissListener(this);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);

        // AlertDialog buttons dismiss the dialog after their click handler runs, so after OK the
        // listener receives onRepetitionConfirmed and then onRepetitionSelected with the same
        // values.
        if (getListener() != null) {
            readPickers();
            getListener().onRepetitionSelected(quantity, once);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the day count and flag rather than picker indices; onCreate restores them and
        // initPickers derives the positions again.
        outState.putInt(KEY_QUANTITY, quantity);
        outState.putBoolean(KEY_ONCE, once);
    }
}
