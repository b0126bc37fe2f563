/*
 * Lets the patient pick which reminder channels are on and the daily reminder time. The settings
 * are loaded and saved by a child NotificationSettingsFragment that has no view. onCreate makes
 * sure exactly one such child exists under TAG_SETTINGS, and getSettings finds it again by that
 * tag. The child reports back through the four callbacks. onViewCreated fills the controls at once
 * if loading has already finished; otherwise onSettingsLoaded fills them later. save shows the
 * loading view, and the save callbacks hide it again.
 */
package com.brivitra.patientengagement.todo.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.enums.LoadStatus;

import java.util.Calendar;

/**
 * The to-do reminder settings: the ways reminders are sent and the daily reminder time, loaded
 * and saved through the headless {@link NotificationSettingsFragment}.
 */
public class PersonalizeFragment extends Fragment implements NotificationSettingsFragment.NotificationSettingsCallbacks {
    private static final String KEY_PATIENT_CONTEXT = "PersonalizeFragment.KEY_PATIENT_CONTEXT";
    private static final String TAG_SETTINGS = "PersonalizeFragment.settings";
    /**
     * The position of each id is the index getSwitch uses. It must match the order of the values
     * array in onSettingsLoaded and the argument order in save, or a flag lands on the wrong
     * switch.
     */
    private static final int[] SWITCHES = {R.id.wp_todo_personalize_badge, R.id.wp_todo_personalize_email, R.id.wp_todo_personalize_push,
            R.id.wp_todo_personalize_call, R.id.wp_todo_personalize_sms, R.id.wp_todo_personalize_sound, R.id.wp_todo_personalize_silent};

    private View loadingView;
    private TimePicker timePicker;

    public static PersonalizeFragment newInstance(PatientContext patientContext) {
        PersonalizeFragment fragment = new PersonalizeFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    private NotificationSettingsFragment getSettings() {
        return (NotificationSettingsFragment) getChildFragmentManager().findFragmentByTag(TAG_SETTINGS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the child fragment manager restores the settings fragment under its
        // tag, so a new one is added only on first creation. commitNow adds it synchronously, so
        // getSettings already returns it in onViewCreated.
        if (getSettings() == null) {
            PatientContext patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            getChildFragmentManager().beginTransaction().add(NotificationSettingsFragment.newInstance(patientContext), TAG_SETTINGS).commitNow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_personalize_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_todo_personalize_loading);
        timePicker = view.findViewById(R.id.wp_todo_personalize_time);
        view.findViewById(R.id.wp_todo_personalize_save).setOnClickListener(v -> save());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading can finish while no view exists, for example across a rotation; in that case
        // onSettingsLoaded returned early, so the controls are filled here instead.
        if (getSettings().getLoadStatus() == LoadStatus.COMPLETED) {
            onSettingsLoaded();
        }
    }

    private CompoundButton getSwitch(int index) {
        // Looks up the switch on every call instead of caching it, so it needs a live view; index
        // 0 is the badge switch and index 6 the silent switch.
        return getView().findViewById(SWITCHES[index]);
    }

    private void save() {
        // Only the hour and minute come from the picker; the date and seconds stay at the current
        // moment. A picker set to 7:30 therefore saves today's date at 07:30.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        time.set(Calendar.MINUTE, timePicker.getMinute());
        loadingView.setVisibility(View.VISIBLE);
        // The settings fragment takes the flags in the order of its setters: badge, email, push,
        // call, text, sound, silent.
        getSettings().updateSettings(getSwitch(0).isChecked(), time.getTime(), getSwitch(1).isChecked(), getSwitch(2).isChecked(),
                getSwitch(3).isChecked(), getSwitch(4).isChecked(), getSwitch(5).isChecked(), getSwitch(6).isChecked());
    }

    //region NotificationSettingsCallbacks
    @Override
    public void onLoadFailed() {
        // Loading can fail before onCreateView has run, when this field is still null.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSettingsLoaded() {
        // The callback can arrive while there is no view; onViewCreated fills the controls once
        // the view exists.
        if (getView() == null) {
            return;
        }
        NotificationSettingsFragment settings = getSettings();
        boolean[] values = {settings.isBadgeEnabled(), settings.isEmailEnabled(), settings.isPushEnabled(), settings.isCallEnabled(),
                settings.isSmsEnabled(), settings.isSoundEnabled(), settings.isSilentEnabled()};
        for (int i = 0; i < values.length; i++) {
            getSwitch(i).setChecked(values[i]);
        }
        // The saved time is split into hour and minute in the device's default time zone, the same
        // zone save uses to rebuild it.
        Calendar time = Calendar.getInstance();
        time.setTime(settings.getReminderTime());
        timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(time.get(Calendar.MINUTE));
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveFailed() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onSettingsSaved() {
        loadingView.setVisibility(View.GONE);
        // The toast is shown only after a successful save; on failure the loading view is simply
        // hidden.
        Toast.makeText(getContext(), R.string.wp_todo_personalize_saved, Toast.LENGTH_SHORT).show();
    }
    //endregion
}
