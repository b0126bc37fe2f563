/*
 * Renders one row of a to-do list in a recycled list view holder and reports taps on it. The
 * constructor looks up only the child views that its cell mode provides, so every other view field
 * stays null. Each binder either null-checks such a field or relies on being used with a matching
 * mode. bind first clears state left by the previously shown item, then picks a binder by the
 * item's runtime class. Those binders share helpers for the text rows, time icons, watermark,
 * status area and action buttons. Taps on the row or on an action button reach onClick, which
 * passes the current adapter position to the CellActionListener given at construction.
 */
package com.brivitra.patientengagement.todo.list2;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.MutableInt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.BindingState;
import com.brivitra.patientengagement.todo.models.FlowsheetItem;
import com.brivitra.patientengagement.todo.models.FutureTasksItem;
import com.brivitra.patientengagement.todo.models.MarItem;
import com.brivitra.patientengagement.todo.models.TaskItem;
import com.brivitra.patientengagement.todo.models.TaskType;
import com.brivitra.patientengagement.todo.models.ThresholdItem;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.TodoItem;
import com.brivitra.patientengagement.todo.utilities.TodoDisplayUtil;
import com.brivitra.patientengagement.todo.utilities.TodoThemeHelper;

import java.util.Date;

/**
 * ViewHolder used with various view types for rendering Todo list items.
 */

public class TodoCellViewHolder extends BaseTodoViewHolder<Object> implements View.OnClickListener {

    // Views used for human readable content
    private TextView primaryText;
    /**
     * Second text row. Besides text it can carry an overdue background tint and a leading icon,
     * set by bindSecondText, which also changes its padding and gravity whenever it shows text.
     */
    private TextView secondaryText;
    /**
     * Third text row. bindThirdText hides the fourth row each time it runs, so fourth-row text
     * must be bound after it.
     */
    private TextView tertiaryText;
    private TextView fourthText;
    /**
     * Fifth row, used only for the past-medication-instructions warning. bind hides it before each
     * item so the warning does not carry over to a recycled row.
     */
    private TextView fifthText;

    /**
     * Time-of-day icon beside the second row. bindTimeIcon shows at most one of this icon and
     * thirdTextImage at a time.
     */
    private ImageView secondTextImage;
    private ImageView thirdTextImage;

    // Watermark image used to show the Task type watermark.
    private ImageView watermarkImage;

    // Views used by Progress style views.
    private TextView progressText;
    /**
     * Unit label next to progressText. Both are looked up only in the two progress cell modes, and
     * bindProgressDetails does nothing unless both are present.
     */
    private TextView unitText;

    // Views used by Status style views.
    private ImageView statusImage;
    /**
     * Shown in place of statusImage while a task is updating. bindStatus shows exactly one of the
     * two.
     */
    private ProgressBar statusSpinner;
    private TextView statusText;
    /**
     * Container of the status area. In CELL_FUTURE mode this same field holds the future-tasks
     * container instead.
     */
    private View statusContainer;

    // Views used by Action Button style views.
    private Button firstActionButton;
    /**
     * Looked up by every mode that binds action buttons. The first button is looked up only in
     * CELL_ACTION_TWO mode, so in the other button modes firstActionButton stays null and calls
     * that style or hide it have no effect.
     */
    private Button secondActionButton;
    private TextView firstActionLabel;
    /**
     * Captions under the buttons. Only health advisory cells show them; the appointment and task
     * binders hide them.
     */
    private TextView secondActionLabel;

    /**
     * Same view as itemView. Its click listener is cleared at the start of each bind and set again
     * only for item types that respond to a row tap.
     */
    private View rootView;

    // Views used by future task views;
    private TextView futureTasksText;

    // Views used by footer and text rows.
    private TextView footerText;
    /**
     * Used only in CELL_HEADER mode; bindHeaderRow writes to it without a null check.
     */
    private TextView headerText;

    // Appointment card background
    private ImageView appointmentBackground;

    /**
     * Interface that must be implemented and passed into the ViewHolder constructor in order to handle
     * user interactions from the List Item.
     */
    interface CellActionListener {
        /**
         * Called with the adapter position when firstActionButton is tapped.
         */
        void onFirstActionClick(int position);

        /**
         * Called with the adapter position when secondActionButton is tapped.
         */
        void onSecondActionClick(int position);

        /**
         * Called when the row itself is tapped, that is when the tapped view's id equals itemId.
         */
        void onItemClick(int position);
    }

    /**
     * May be null; onClick then ignores every tap.
     */
    private CellActionListener actionListener;
    /**
     * Passed to the display helpers for titles, actionability and feature checks. bind also reads
     * its organization when an actionable flowsheet TaskItem is bound, so it is expected to be
     * non-null then.
     */
    private PatientContext patientContext;

    // Identifier for the main view displayed by the view holder, if applicable.
    private final int itemId;

    /**
     * The mode decides which child views are looked up. The holder must later be bound only with
     * items whose binder uses views this mode provides. Several binders dereference fields such as
     * primaryText, statusContainer or appointmentBackground without checking for null.
     */
    public TodoCellViewHolder(View ItemView, TodoListAdapter.CellMode mode, CellActionListener listener, PatientContext patientContext) {
        super(ItemView);

        // Captured once so that onClick can recognise a tap on the row itself by comparing view
        // ids.
        itemId = ItemView.getId();

        rootView = ItemView;
        // Header and footer modes get one text view each. Meds bucket gets the common rows plus
        // the status container. The action modes get the common rows plus one or two buttons.
        // Future gets the future-tasks text.
        switch (mode) {
            case CELL_HEADER:
                headerText = (TextView) ItemView.findViewById(R.id.wp_header_text);
                break;
            case CELL_MEDS_BUCKET:
                statusContainer =  ItemView.findViewById(R.id.statusViewContainer);
                findViews(ItemView);
                break;
            // CELL_ACTION_NONE has no buttons, so the button fields stay null and any button
            // styling or hiding becomes a no-op.
            case CELL_ACTION_NONE:
                findViews(ItemView);

                appointmentBackground = (ImageView) ItemView.findViewById(R.id.wp_task_appointment_background);
                break;
            // A one-action cell looks up only the second button, which is the slot that the
            // appointment and health advisory binders fill first.
            case CELL_ACTION_ONE:
                appointmentBackground = (ImageView) ItemView.findViewById(R.id.wp_task_appointment_background);
                findViews(ItemView);

                bindActionButtons(ItemView, false, true);
                break;
            case CELL_ACTION_TWO:
                findViews(ItemView);

                bindActionButtons(ItemView, true, true);
                break;
            // Looks up the status views, then has no break and continues into
            // CELL_ACTION_PROGRESS, so it also gets the common rows and the progress views.
            case CELL_ACTION_PROGRESS_COMPLETED:
                statusImage = (ImageView) ItemView.findViewById(R.id.statusImage);
                statusSpinner = (ProgressBar) ItemView.findViewById(R.id.statusImageSpinner);
                statusText = (TextView) ItemView.findViewById(R.id.statusText);
                statusContainer = ItemView.findViewById(R.id.statusViewContainer);
            case CELL_ACTION_PROGRESS:
                findViews(ItemView);

                bindProgress(ItemView);
                break;
            // Provides the appointment background, the status views and only the second button.
            case CELL_STATUS_COMPLETED:
                appointmentBackground = (ImageView) ItemView.findViewById(R.id.wp_task_appointment_background);

                statusImage = (ImageView) ItemView.findViewById(R.id.statusImage);
                statusSpinner = (ProgressBar) ItemView.findViewById(R.id.statusImageSpinner);
                statusText = (TextView) ItemView.findViewById(R.id.statusText);
                statusContainer = ItemView.findViewById(R.id.statusViewContainer);

                findViews(ItemView);

                bindActionButtons(ItemView, false, true);
                break;
            case CELL_FOOTER:
                footerText = (TextView) ItemView.findViewById(R.id.wp_footer_text);
                break;
            // Reuses statusContainer for the future-tasks container. After the text lookup the
            // case runs on into default, which only breaks.
            case CELL_FUTURE:
                statusContainer = ItemView.findViewById(R.id.futureTasksContainer);
                futureTasksText = (TextView) ItemView.findViewById(R.id.futureTaskText);
            default:
                break;
        }
        // Stored after the lookups; nothing in the constructor reads these two fields.
        this.actionListener = listener;
        this.patientContext = patientContext;
    }

    /**
     * This method fills the threshold texts into the descriptive accessibility string.
     * @param value1 The currently entered value
     * @param value2 The threshold value
     * @return The accessibility description of the threshold
     */
    private String formatThresholdAccessibility(String value1, String value2) {
        // Substituted for a missing value so the spoken description never has an empty slot. For
        // example, value1 "120" and value2 null format as "120" and the nil text.
        String nilValue = itemView.getContext().getString(R.string.wp_todo_task_flowsheet_nil_threshold_accessibility);

        if (value1 == null || value1.isEmpty()) {
            value1 = nilValue;
        }

        if (value2 == null || value2.isEmpty()) {
            value2 = nilValue;
        }

        // The format resource takes the entered value first and the threshold second.
        return String.format(itemView.getContext().getString(R.string.wp_todo_task_flowsheet_threshold_accessibility), value1, value2);
    }

    /**
     * This method attempts to tint a watermark view and clears its contents if no image id is specified
     * @param colorId the resource id color to tint to
     * @param imageId the resource id watermark image
     */
    private void tintWatermark(int colorId, int imageId) {
        // Header, footer and future modes never look up the watermark view, so for them this
        // method does nothing.
        if (watermarkImage != null) {
            // An image id of zero clears the watermark and ignores colorId. bindAppointmentCell
            // uses this to remove a watermark left by a previous item.
            if (imageId == 0) {
                watermarkImage.setImageDrawable(null);
            } else {
                // The colour resource is resolved at bind time, so each item can pick light, dark
                // or green on its own.
                Drawable image = TodoDisplayUtil.DrawableHelper.tint(itemView.getContext().getDrawable(imageId), itemView.getContext().getResources().getColor(colorId));
                watermarkImage.setImageDrawable(image);
            }
        }
    }

    /**
     * This method binds the status to a cell setting all necessary visuals
     * @param statusImageId the status's icon
     * @param statusColorId the color to tint the status's icon
     * @param value String value to display as label for status
     * @param valueColor color for text displayed in status area
     * @param cellColor color of cell
     * @param showSpinner set if spinner should be shown
     */
    private void bindStatus(int statusImageId, int statusColorId, String value, int valueColor, int cellColor, boolean showSpinner) {

        // Made visible whenever present. bindStatusRow's no-status branch does not hide it again;
        // it hides only the image, spinner and text.
        if (statusContainer != null) {
            statusContainer.setVisibility(View.VISIBLE);
        }

        // Zero keeps the background that applyBackground or an earlier step set. A non-zero id
        // replaces it, for instance with the completed-task colour.
        if (cellColor != 0) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(cellColor));
        }

        // With a zero image id, the icon's image and visibility are left as they were.
        if (statusImage != null && statusImageId != 0) {
            // A non-zero colour id recolours the drawable loaded here; zero uses the resource
            // image unchanged.
            if (statusColorId != 0) {
                Drawable statusDrawable = itemView.getContext().getDrawable(statusImageId);
                UiUtil.colorifyDrawable(statusDrawable, itemView.getContext().getResources().getColor(statusColorId));
                statusImage.setImageDrawable(statusDrawable);
            } else {
                statusImage.setImageResource(statusImageId);
            }

            // Only the done and not-done icons get a spoken description. Any other icon keeps
            // whatever description the view already had.
            if (statusImageId == R.drawable.wp_icon_completed_task) {
                statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
            } else if (statusImageId == R.drawable.wp_icon_not_done) {
                statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));
            }

            // The spinner replaces the icon while showSpinner is true, for example while a task is
            // updating.
            statusImage.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        }

        if (statusSpinner != null) {
            statusSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        }


        // Blank text hides the label, so callers that pass "" get an icon-only status; the
        // completed appointment does this. valueColor is then ignored.
        if (statusText != null && !StringUtils.isNullOrWhiteSpace(value)) {
            statusText.setText(value);

            if (valueColor != 0) {
                statusText.setTextColor(itemView.getContext().getResources().getColor(valueColor));
            }

            statusText.setVisibility(View.VISIBLE);
        } else {
            // hide tolerates null, which covers modes where statusText was never looked up.
            hide(statusText);
        }
    }

    /**
     * This method binds the progress and unit text views for progress type cells
     *
     * @param parentView The parent view to use when looking for child views by id
     */
    private void bindProgress(View parentView) {
        // Called only from the constructor for the progress modes; other modes leave both fields
        // null.
        progressText = (TextView) parentView.findViewById(R.id.progressText);
        unitText = (TextView) parentView.findViewById(R.id.unitText);
    }

    /**
     * This method configures the display of action buttons and if visible will enable listening on them
     *
     * @param parentView The parent view to use when looking for child views by id
     */
    private void bindActionButtons(View parentView, boolean firstDisplay, boolean secondDisplay) {
        // Each looked-up button gets this holder as its click listener, and onClick tells the two
        // apart by view id.
        if (firstDisplay) {
            firstActionButton = (Button) parentView.findViewById(R.id.firstActionButton);
            enableClick(firstActionButton);

            firstActionLabel = (TextView) parentView.findViewById(R.id.firstActionLabel);
        }

        if (secondDisplay) {
            secondActionButton = (Button) parentView.findViewById(R.id.secondActionButton);
            enableClick(secondActionButton);

            secondActionLabel = (TextView) parentView.findViewById(R.id.secondActionLabel);
        }
    }

    /**
     * This method styles an action button with a drawable image and colors
     */
    private void styleActionButton(Button button, int backgroundDrawableId, String text, int tintColorId){
        // A null button means the current mode has no such slot; then nothing is styled or shown.
        if (button != null) {
            IPETheme theme = ContextProvider.getThemeForCurrentOrganization();

            int tintColor;
            // A non-zero colour id wins. With a zero id, the organization theme's branded tint
            // colour is used instead when a theme exists. For example, R.color.wp_button_positive
            // is resolved directly, while 0 with a theme gives the branded tint.
            if (tintColorId != 0 || theme == null) {
                tintColor = itemView.getContext().getResources().getColor(tintColorId);
            } else {
                tintColor = theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR);
            }

            // A zero drawable id keeps the button's current background.
            if (backgroundDrawableId != 0) {
                Drawable bg = itemView.getContext().getDrawable(backgroundDrawableId);
                button.setBackground(TodoDisplayUtil.DrawableHelper.tint(bg, tintColor));
            }

            // Styling also makes the button visible, so binders hide the button explicitly when it
            // should not appear.
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method builds the NoteRow display on this cell
     * @param noteRow item to bind
     */
    private void bindNoteRow(NoteRow noteRow) {
        // Requires CELL_FOOTER mode, the only mode that looks up footerText. The text colour
        // follows the current theme.
        footerText.setText(noteRow.getText());
        footerText.setTextColor(TodoThemeHelper.getTextColor(itemView.getContext(), TodoThemeHelper.getCurrentTheme()));
    }

    /**
     * This method builds the HeaderRow display on this cell
     * @param headerRow item to bind
     */
    private void bindHeaderRow(HeaderRow headerRow) {
        // Header rows take their background and text colour from the current theme rather than
        // from applyBackground.
        itemView.setBackgroundColor(TodoThemeHelper.getBackgroundColor(itemView.getContext(), TodoThemeHelper.getCurrentTheme()));

        // The title comes from HeaderRow's static lookup for the row's header type.
        headerText.setText(HeaderRow.getTitle(itemView.getContext(), headerRow.getHeaderType()));

        headerText.setTextColor(TodoThemeHelper.getTextColor(itemView.getContext(), TodoThemeHelper.getCurrentTheme()));
    }

    /**
     * This method binds the todo cell to display a scheduled appointment
     * @param appointment object to bind
     */
    private void bindAppointmentCell(Appointment2 appointment) {
        // Resets the row background first so a status colour from the last item does not remain. A
        // completed appointment overrides it again in bindStatus.
        applyBackground(false);

        // Appointments show no watermark. Passing zero for the image clears any watermark left by
        // a recycled task row.
        tintWatermark(0, 0);

        primaryText.setText(TodoDisplayUtil.getAppointmentTitle(appointment, itemView.getContext(), patientContext));
        primaryText.setVisibility(View.VISIBLE);

        // Starts from the helper's time text. Only future appointments wrap it in a phrase below;
        // other appointments show it as is.
        CharSequence timeStr = TodoDisplayUtil.AppointmentHelper.getTimeText(itemView.getContext(), appointment);

        if (TodoDisplayUtil.AppointmentHelper.isFutureAppointment(appointment)) {
            // An unknown or to-be-decided time replaces the time text entirely rather than
            // wrapping it.
            if (appointment.isTimeTbd() || appointment.isTimeUnknown()) {
                timeStr = itemView.getContext().getString(R.string.wp_futureappointment_time_tbd);
            } else {
                // With an arrival time, the wording says when to join for telemedicine visits and
                // when to arrive otherwise. Without one, it shows the start time. Each phrase
                // embeds the original time text.
                if (appointment.hasArrivalTime()) {
                    if (appointment.isTelemedicine()) {
                        timeStr = itemView.getContext().getString(R.string.wp_futureappointment_show_join_time, timeStr);
                    } else {
                        timeStr = itemView.getContext().getString(R.string.wp_futureappointment_show_arrival_time, timeStr);
                    }
                } else {
                    timeStr = itemView.getContext().getString(R.string.wp_futureappointment_show_start_time, timeStr);
                }
            }
        }

        // Appointment time and detail use the default colours, with no overdue state and no
        // dark-text override.
        bindSecondText(timeStr, false, false, false);
        bindThirdText(TodoDisplayUtil.AppointmentHelper.getDetailText(patientContext, appointment), false, false);


        // The card background starts with the light tint; only a completed appointment switches it
        // to green below.
        Drawable appointmentDrawable = itemView.getContext().getDrawable(R.drawable.wp_companion_appointment_background);
        Drawable appointmentBack = TodoDisplayUtil.DrawableHelper.tint(appointmentDrawable, itemView.getContext().getResources().getColor(R.color.wp_todo_watermark_lighttintcolor));

        // Not-started and in-progress appointments show the check-in action. Completed ones show a
        // status icon. Any other status shows neither.
        switch (appointment.getStatus()) {
            case IN_PROGRESS:
                // Fall through intentionally to show the check in button
            case NOT_STARTED:

                // Questionnaire-only appointments show the questionnaire icon instead of the
                // online check-in icon. Both get the same spoken description and no button text.
                if (appointment.isQuestionnaireOnly()) {
                    styleActionButton(secondActionButton, R.drawable.wp_icon_questionnaire, "", R.color.wp_button_positive);
                } else {
                    styleActionButton(secondActionButton, R.drawable.wp_icon_check_in_online, "", R.color.wp_button_positive);
                }

                // Null when the mode has no second button; styleActionButton also skipped it in
                // that case.
                if (secondActionButton != null) {
                    secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_appointment_echeckin));
                }

                break;
            case COMPLETED:
                hide(secondActionButton);

                // The same base drawable is re-tinted green to mark the completed appointment.
                appointmentBack = TodoDisplayUtil.DrawableHelper.tint(appointmentDrawable, itemView.getContext().getResources().getColor(R.color.wp_todo_appointment_greentintcolor));

                // Empty status text hides the label so only the completed icon shows, and the cell
                // takes the completed-task colour.
                bindStatus(R.drawable.wp_icon_completed_task, R.color.wp_Clear, "", R.color.wp_button_positive, R.color.wp_todo_completed_task_color, false);
                break;
            default:
                // Hides status visuals left by a previously bound task, so the row shows no stale
                // icon or spinner.
                hide(statusImage);
                hide(statusSpinner);

                hide(secondActionButton);
                break;
        }

        // Dereferenced without a check, so appointments must be bound in a mode that looks this
        // view up: CELL_ACTION_NONE, CELL_ACTION_ONE or CELL_STATUS_COMPLETED.
        appointmentBackground.setImageDrawable(appointmentBack);
        appointmentBackground.setVisibility(View.VISIBLE);

        // Appointment buttons carry no caption, so captions left by a health advisory row are
        // hidden.
        hide(firstActionLabel);
        hide(secondActionLabel);
    }

    /**
     * This method binds the todo cell to display a task
     * @param task object to bind
     */
    private void bindTaskCell(TaskItem task) {
        applyBackground(false);

        // Medication-category tasks use the medication layout. That layout itself falls back to
        // the generic details when the task type has no medication.
        if (task.getCategory() == TaskType.Category2.MAR) {
            bindMedicationDetails(task);
        } else {
            TaskType.Category2 category = task.getCategory();

            bindTaskDetails(task);

            // The progress fraction is drawn only for flowsheet tasks whose type reports
            // showsProgress. It also needs the progress views, so in non-progress modes it draws
            // nothing.
            if (category == TaskType.Category2.FLOWSHEET && task.getTaskType().showsProgress()) {
                bindProgressDetails(task);
            }
        }

        // Buttons depend on the task's own complete and cancel flags and also on whether its type
        // is actionable for this patient context.
        bindTaskActions(task, TodoDisplayUtil.isTaskActionable(task.getTaskType(), patientContext));
        bindStatusRow(task);

        // Watermark colour is light when the task has no status, dark when it is skipped, and
        // green for any other status.
        int watermark = R.color.wp_todo_watermark_lighttintcolor;
        if (task.hasStatus()) {
            watermark = task.isSkipped() ? R.color.wp_todo_watermark_darktintcolor : R.color.wp_todo_watermark_greentintcolor;
        }

        tintWatermark(watermark, TaskItem.getWatermarkImage(task.getCategory()));
    }

    /**
     * This method binds the complete and cancel controls to a task item
     */
    private void bindTaskActions(TaskItem task, boolean actionable){
        // Complete button
        if (task.canComplete() && actionable) {
            // Image, text and colour come from TaskItem static helpers keyed by category and
            // status. The spoken description names the task.
            styleActionButton(firstActionButton, TaskItem.getCompleteButtonImage(task.getCategory()), task.getCompleteButtonText(itemView.getContext()), TaskItem.getCompleteButtonColor(task.getStatus()));
            if (firstActionButton != null) {
                firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_generic_confirm_task,
                        TodoDisplayUtil.getTaskTitle(task, itemView.getContext(), patientContext)));
            }
        } else {
            // Hidden whenever the task cannot be completed or its type is not actionable.
            hide(firstActionButton);
        }

        // Cancel button
        if (task.canCancel() && actionable) {
            // The cancel image also depends on whether the task itself is actionable.
            styleActionButton(secondActionButton, TaskItem.getCancelButtonImage(task.isActionable(), task.getStatus(), task.getCategory()), task.getCancelButtonText(itemView.getContext()), TaskItem.getCancelButtonColor(task.getStatus()));
            if (secondActionButton != null) {
                secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_generic_cancel_task,
                        TodoDisplayUtil.getTaskTitle(task, itemView.getContext(), patientContext)));
            }
        } else {
            hide(secondActionButton);
        }

        // Task buttons never show captions.
        hide(firstActionLabel);
        hide(secondActionLabel);
    }

    /**
     * This method binds the todo cell to display the future tasks row
     * @param item object to bind
     */
    private void bindFutureTasksCell(FutureTasksItem item) {
        // Requires CELL_FUTURE mode, the only mode that looks up futureTasksText.
        futureTasksText.setText(item.getText(itemView.getContext()));

        applyBackground(false);
    }

    /**
     * This method binds the todo cell to display a health advisory
     * @param healthAdvisory the object to bind
     */
    private void bindHealthAdvisoryCell(TodoItem healthAdvisory) {
        applyBackground(false);
        // Green when the advisory is pending or already has an appointment scheduled, light
        // otherwise. The health advisory watermark image is used in both cases.
        tintWatermark(healthAdvisory.getStatus() == TodoItem.ItemStatus.PENDING || healthAdvisory.hasScheduledAppointment() ?
                R.color.wp_todo_watermark_greentintcolor : R.color.wp_todo_watermark_lighttintcolor, R.drawable.health_advisory_task_watermark);

        primaryText.setText(TodoDisplayUtil.getHealthAdvisoryTitle(healthAdvisory, itemView.getContext(), patientContext));

        // Always true here, so an overdue second row also gets the highlight background and icon.
        boolean shouldShowStatusIcon = true;
        String secondText = "";
        // Second-row text in priority order: scheduled appointment date, then pending update, then
        // a due-state subtitle. Any other status leaves it empty, so bindSecondText hides the row.
        if (healthAdvisory.hasScheduledAppointment()) {
            secondText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_scheduled_appointment_for, DateUtil.getDateString(healthAdvisory.getSchedAppointmentDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        } else if (healthAdvisory.getStatus() == TodoItem.ItemStatus.PENDING) {
            secondText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_pending_update);
        } else if (healthAdvisory.getStatus() == TodoItem.ItemStatus.DUE_SOON || healthAdvisory.getStatus() == TodoItem.ItemStatus.DUE || healthAdvisory.getStatus() == TodoItem.ItemStatus.OVERDUE || healthAdvisory.getStatus() == TodoItem.ItemStatus.POSTPONED) {
            // Only the subtitle output is used. The description, icon and last builder are filled
            // by the helper but then discarded.
            StringBuilder subtitle = new StringBuilder();
            StringBuilder description = new StringBuilder();
            MutableInt icon = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
            TodoDisplayUtil.buildHealthAdvisoryStatus(healthAdvisory, itemView.getContext(), subtitle, description, icon, new StringBuilder());
            secondText = subtitle.toString();
        }

        // The postponed date takes precedence over the due date when deciding whether the advisory
        // is past due.
        Date last;
        if (healthAdvisory.getPostponedDate() != null) {
            last = healthAdvisory.getPostponedDate();
        } else {
            last = healthAdvisory.getDueDate();
        }
        // Highlights when overdue, due soon, or when the chosen date is in the past. For example,
        // a postponed date of yesterday highlights even if the status is DUE.
        boolean shouldHighlightDateText = healthAdvisory.getStatus() == TodoItem.ItemStatus.OVERDUE
                || DateUtil.isDateInPast(last)
                || healthAdvisory.getStatus() == TodoItem.ItemStatus.DUE_SOON;
        // A completed advisory is never highlighted, whatever its dates.
        if (healthAdvisory.getCompletionInfo() != null && healthAdvisory.getCompletionInfo().isComplete()) {
            shouldHighlightDateText = false;
        }

        // A scheduled appointment forces dark text. bindSecondText checks that before the
        // highlight flag, so a scheduled advisory gets dark text rather than the overdue colour.
        bindSecondText(secondText, shouldHighlightDateText, shouldShowStatusIcon, healthAdvisory.hasScheduledAppointment());

        String thirdText = "";
        // For a pending advisory the completion info is read without a null check. A pending
        // advisory is therefore expected to carry completion info with a submitted date.
        if (healthAdvisory.getStatus() == TodoItem.ItemStatus.PENDING) {
            thirdText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_last_submitted, DateUtil.getDateString(healthAdvisory.getCompletionInfo().getSubmittedDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        } else {
            thirdText = TodoDisplayUtil.getHealthAdvisoryDetail(healthAdvisory, itemView.getContext());
        }
        // A null detail becomes "" so that bindThirdText hides the row.
        bindThirdText(thirdText != null ? thirdText : "", false, false);

        // Pending or scheduled advisories reuse the generic completed-task status visuals,
        // including the completed cell colour.
        if (healthAdvisory.getStatus() == TodoItem.ItemStatus.PENDING || healthAdvisory.hasScheduledAppointment()) { //Status row
            bindStatus(TaskItem.getDefaultStatusImage(TaskType.Category2.GENERIC, TaskType.Status.COMPLETED),
                    R.color.wp_Clear,
                    TaskItem.getStatusText(itemView.getContext(), TaskType.Category2.GENERIC, TaskType.Status.COMPLETED),
                    TaskItem.getStatusTextColor(TaskType.Status.COMPLETED),
                    TaskItem.getCellColor(TaskType.Status.COMPLETED), false);
        }

        // firstActionExists records that the second button slot is filled, and secondActionExists
        // that the first slot is filled. Slots fill from the second one outward.
        boolean firstActionExists = false;
        boolean secondActionExists = false;

        // Schedule Button
        if (healthAdvisory.canSchedule(patientContext)) {
            // Scheduling takes the second slot. Its caption and spoken description are set
            // directly, so this path needs secondActionButton and secondActionLabel from a mode
            // that looks up the second button.
            styleActionButton(secondActionButton, R.drawable.wp_icon_hm_schedule_appointment, null, R.color.wp_button_hm_appointment);
            secondActionLabel.setVisibility(View.VISIBLE);
            secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_schedule_button_title));
            secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_hm_appointment));
            secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_hm_schedule_appt_accessibility));

            firstActionExists = true;
        }

        // Complete Button
        if (healthAdvisory.getCompletionInfo() != null && healthAdvisory.getCompletionInfo().canMarkComplete()
                && healthAdvisory.getStatus() != TodoItem.ItemStatus.PENDING && healthAdvisory.canPatientComplete()
                && TodoDisplayUtil.canCompleteHealthAdvisories(patientContext) && !healthAdvisory.hasScheduledAppointment()) {
            // With scheduling present, the complete action moves to the first slot; otherwise it
            // takes the second. For example, schedulable and completable gives schedule in the
            // second slot and complete in the first. Completable only gives complete in the second
            // slot and hides the first. The first-slot path needs the views only CELL_ACTION_TWO
            // looks up.
            if (firstActionExists) {
                styleActionButton(firstActionButton, TaskItem.getCompleteButtonImage(TaskType.Category2.GENERIC), null, R.color.wp_button_positive);
                firstActionLabel.setVisibility(View.VISIBLE);
                firstActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                firstActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));
                firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_generic_confirm_task,
                        TodoDisplayUtil.getHealthAdvisoryTitle(healthAdvisory, itemView.getContext(), patientContext)));

                secondActionExists = true;
            } else {
                // No schedule button was placed, so complete fills the second slot and marks it as
                // used.
                styleActionButton(secondActionButton, TaskItem.getCompleteButtonImage(TaskType.Category2.GENERIC), null, R.color.wp_button_positive);
                secondActionLabel.setVisibility(View.VISIBLE);
                secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));
                secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_generic_confirm_task,
                        TodoDisplayUtil.getHealthAdvisoryTitle(healthAdvisory, itemView.getContext(), patientContext)));

                firstActionExists = true;
            }
        }

        // Unfilled slots are hidden along with their captions, so nothing from a recycled row
        // remains.
        if (!firstActionExists) {
            hide(secondActionButton);
            hide(secondActionLabel);
        }

        if (!secondActionExists) {
            hide(firstActionButton);
            hide(firstActionLabel);
        }
    }

    /**
     * This method binds the to-do cell to display a med admin record item
     *
     * @param item object to bind
     */
    private void bindMarCell(MarItem item) {
        applyBackground(false);

        // Same watermark rule as tasks: light without a status, dark when skipped, green
        // otherwise.
        int watermark = R.color.wp_todo_watermark_lighttintcolor;
        if (item.hasStatus()) {
            watermark = item.isSkipped() ? R.color.wp_todo_watermark_darktintcolor : R.color.wp_todo_watermark_greentintcolor;
        }

        tintWatermark(watermark, TaskItem.getWatermarkImage(TaskType.Category2.MAR));

        primaryText.setText(TodoDisplayUtil.getMarTitle(item, itemView.getContext(), patientContext));
        // The time-of-day text goes on the second row with its icon beside it. Flowsheet and
        // medication cells use the third row instead.
        bindSecondText(TodoDisplayUtil.getTimeSlotText(item.getTimeSlot(), itemView.getContext()), false, false, false);
        bindTimeIcon(item.getTimeSlot(), false);
        bindThirdText(item.getSubtitle(itemView.getContext()), false, false);

        if (item.hasStatus()) {
            // Looked up again here because CELL_MEDS_BUCKET mode provides statusContainer but does
            // not look up the status image or text in the constructor. statusSpinner stays null,
            // so bindStatus skips it.
            statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            statusText = (TextView) itemView.findViewById(R.id.statusText);
            bindStatus(item.getStatusImage(),
                    R.color.wp_Clear,
                    item.getStatusText(itemView.getContext()),
                    TaskItem.getStatusTextColor(item.getStatus()),
                    TaskItem.getCellColor(item.getStatus()), false);
            // bindStatus has already shown the container. This line and the else branch need
            // statusContainer to be non-null, which holds in CELL_MEDS_BUCKET mode.
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            // Items without a status hide the whole status area.
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * This method binds the todo cell to display a flowsheet item
     *
     * @param item the object to bind
     */
    private void bindFlowsheetCell(FlowsheetItem item) {
        applyBackground(false);

        int watermark = R.color.wp_todo_watermark_lighttintcolor;
        if (item.hasStatus()) {
            watermark = item.isSkipped() ? R.color.wp_todo_watermark_darktintcolor : R.color.wp_todo_watermark_greentintcolor;
        }

        // Flowsheet items use the MAR watermark image, with the same colour rule as tasks.
        tintWatermark(watermark, TaskItem.getWatermarkImage(TaskType.Category2.MAR));

        primaryText.setText(TodoDisplayUtil.getFlowsheetTitle(item, itemView.getContext(), patientContext));
        String secondText = item.getSubtitle(itemView.getContext());
        String thirdText = null;

        TimeSlot slot = null;
        // As-needed and unscheduled items get no time line. Otherwise, the time-of-day text is
        // used when the slot has a non-zero time-of-day id, and the display date as hours and
        // minutes when it does not.
        if (!item.isAsNeeded() && !item.isUnscheduled()) {
            if (item.getTimeSlot() != null && item.getTimeSlot().getTimeOfDayId() != 0) {
                thirdText = TodoDisplayUtil.getTimeSlotText(item.getTimeSlot(), itemView.getContext());
            } else {
                thirdText = DateUtil.getDateString(item.getDisplayDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
            }

            // The time icon is shown only for actionable items, and on the third row.
            if (item.isActionable()) {
                slot = item.getTimeSlot();
            }
        }

        bindTimeIcon(slot, true);

        bindSecondText(secondText, false, false, false);
        // bindSecondText sets dark text, so this override must come after it to give the subtitle
        // the tertiary colour.
        secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));

        bindThirdText(thirdText, false, true);
        // Must follow bindThirdText, which hides the fourth row.
        bindFourthText(item.getDetailText(itemView.getContext()));

        // With a status, the status views are looked up again as in bindMarCell. Without one, the
        // status container is not hidden here.
        if (item.hasStatus()) {
            statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            statusText = (TextView) itemView.findViewById(R.id.statusText);
            bindStatus(item.getStatusImage(),
                    R.color.wp_Clear,
                    item.getStatusText(itemView.getContext()),
                    TaskItem.getStatusTextColor(item.getStatus()),
                    TaskItem.getCellColor(item.getStatus()), false);
            statusContainer.setVisibility(View.VISIBLE);
        }

        // A throwaway TaskItem carries the actionable flag, category, type and status so that the
        // task-based action and status binders can be reused.
        TaskItem temp = new TaskItem();
        temp.setActionable(item.isActionable());
        temp.setCategory(item.getCategory());
        temp.setTaskType(item.getTaskType());
        temp.setStatus(item.getStatus());

        // bindStatusRow runs after the bindStatus call above, so it may re-bind the status area
        // from the copied fields.
        bindTaskActions(temp, TodoDisplayUtil.isTaskActionable(temp.getTaskType(), patientContext));

        bindStatusRow(temp);

        // Applied last so the greyed colour overrides the colours set by the text binders above.
        if (!item.isActionable()) {
            primaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            tertiaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * This method binds the time slot icon in a todo cell
     *
     * @param slot slot value to display
     */
    private void bindTimeIcon(TimeSlot slot, boolean useSecond) {
        // useSecond picks the third-row icon; the name refers to the second of the two icons.
        ImageView iconToUse = useSecond ? thirdTextImage : secondTextImage;

        // A null choice means the mode has no such icon; then neither icon is touched.
        if (iconToUse == null) {
            return;
        }

        //Currently, only one icon should be shown at a time
        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }

        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }

        // A null slot or a time-of-day id of zero leaves both icons hidden, which is how
        // non-actionable items show no icon.
        if (slot != null && slot.getTimeOfDayId() != 0) {
            iconToUse.setVisibility(View.VISIBLE);

            // Each known time of day maps to its own icon; ANYTIME uses the by-end-of-day icon.
            if (TimeSlot.TimeOfDay.MORNING.getId() == slot.getTimeOfDayId()) {
                iconToUse.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_morning));
            } else if (TimeSlot.TimeOfDay.MIDDAY.getId() == slot.getTimeOfDayId()) {
                iconToUse.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_midday));
            } else if (TimeSlot.TimeOfDay.EVENING.getId() == slot.getTimeOfDayId()) {
                iconToUse.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_evening));
            } else if (TimeSlot.TimeOfDay.BEDTIME.getId() == slot.getTimeOfDayId()) {
                iconToUse.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_bedtime));
            } else if (TimeSlot.TimeOfDay.ANYTIME.getId() == slot.getTimeOfDayId()) {
                iconToUse.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_byendofday));
            }
        }
    }

    /**
     * Blank or null text hides the fourth row instead of leaving an empty line.
     */
    private void bindFourthText(CharSequence text) {
        if (!StringUtils.isNullOrWhiteSpace(text)) {
            fourthText.setText(text);
            fourthText.setVisibility(View.VISIBLE);
        } else {
            fourthText.setVisibility(View.GONE);
        }
    }

    /**
     * This method parses and displays the tertiary text string.
     *
     * @param tertiaryDisplayString the data string value
     * @param overdue               if the task is overdue
     * @param useDarkText           if the text color should be the general body dark text color instad of the third text color
     */
    private void bindThirdText(CharSequence tertiaryDisplayString, boolean overdue, boolean useDarkText) {
        // Blank text hides the row, but the colour below is still set.
        if (StringUtils.isNullOrWhiteSpace(tertiaryDisplayString)) {
            tertiaryText.setVisibility(View.GONE);
        } else {
            tertiaryText.setText(tertiaryDisplayString);
            tertiaryText.setVisibility(View.VISIBLE);
        }

        // Overdue wins over useDarkText; otherwise the text is dark or takes the tertiary colour.
        tertiaryText.setTextColor(overdue ?
                itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue) :
                itemView.getContext().getResources().getColor(useDarkText ? R.color.wp_general_dark_text_color : R.color.wp_text_tertiary));

        // The fourth row is hidden every time. Callers that show fourth-row text call
        // bindFourthText after this.
        fourthText.setVisibility(View.GONE);
    }

    /**
     * This method parses and displays the secondary text string.
     *
     * @param secondaryDisplayString the data string value
     * @param overdue                if the task is overdue
     * @param showOverdueHighlight   if the task should have an overdue highlight displayed
     * @param useDarkText            if the text color should be the general body dark text color instad of the second text color
     */
    private void bindSecondText(CharSequence secondaryDisplayString, boolean overdue, boolean showOverdueHighlight, boolean useDarkText) {
        // Blank text hides the row and leaves its colour, background and icon untouched.
        if (StringUtils.isNullOrWhiteSpace(secondaryDisplayString)) {
            secondaryText.setVisibility(View.GONE);
        } else {
            secondaryText.setText(secondaryDisplayString);
            secondaryText.setVisibility(View.VISIBLE);

            // These padding values are raw pixels, since setPadding takes pixels.
            secondaryText.setPadding(0, 5, 20, 5);
            secondaryText.setGravity(Gravity.CENTER);

            // useDarkText is checked first and changes only the colour. The overdue styling and
            // its reset apply only when useDarkText is false.
            if (useDarkText) {
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
            } else if (overdue) {
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));

                // The highlight adds a tinted background and the health advisory icon at the start
                // of the text; without it, both are cleared.
                if (showOverdueHighlight) {
                    secondaryText.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Background));
                    Drawable icon = itemView.getContext().getDrawable(R.drawable.wp_icon_todo_healthadvisories);
                    secondaryText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                } else {
                    secondaryText.setBackground(null);
                    secondaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondaryText.setBackground(null);
                secondaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    /**
     * This method will change the background color of the Todo cell based on actionability
     *
     * @param isActionable If the Todo Cell is actionable.
     */
    private void applyBackground(boolean isActionable) {
        // False gives the light item background and true gives a very light grey. Each call in
        // this class passes false.
        itemView.setBackgroundColor(isActionable ?
                itemView.getContext().getResources().getColor(R.color.wp_VeryLightGrey) :
                itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
    }

    /**
     * This method determine which task types are actionable
     *
     * @param taskType The type of task to be determined
     * @return True if actionable, false otherwise
     */
    private boolean isActionableType(TaskType.Category2 taskType) {
        // bind uses this to decide whether a task row responds to a tap. Education, questionnaire,
        // appointment and link categories return true; any other category returns false here.
        if (taskType == TaskType.Category2.EDUCATION) {
            return true;
        }

        if (taskType == TaskType.Category2.QUESTIONNAIRE) {
            return true;
        }

        if (taskType == TaskType.Category2.APPOINTMENT) {
            return true;
        }

        return taskType == TaskType.Category2.LINK;
    }

    /**
     * Utility method used by formatting method below.
     */
    private Spannable buildFractionText(String value1, String value2) {
        // Nulls become empty strings so the concatenation and the length offset below work.
        if (value1 == null) {
            value1 = "";
        }
        if (value2 == null) {
            value2 = "";
        }

        // A space pads each side between the two values before the helper builds the fraction
        // text.
        String formatString = StringUtils.getFractionString(value1 + " ", " " + value2);

        Spannable spannableText = new SpannableString(formatString);
        // The whole fraction gets the Title3 style first, then the Subhead span covers everything
        // from value1.length() onward. This offset assumes the fraction text begins with value1.
        // For example, value1 "7" leaves index 0 under Title3 alone and puts the text from index 1
        // onward under Subhead too.
        spannableText.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Title3), 0, spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Subhead), value1.length(), spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableText;
    }

    /**
     * This method looks for all sub views and assigns them to local properties
     *
     * @param parentView The parent view to use when looking for child views by id
     */
    private void findViews(View parentView) {
        // Any id missing from the inflated layout leaves its field null. Binders null-check some
        // of these fields and dereference others directly.
        primaryText = (TextView) parentView.findViewById(R.id.mainText);
        secondaryText = (TextView) parentView.findViewById(R.id.secondText);
        tertiaryText = (TextView) parentView.findViewById(R.id.thirdText);
        fourthText = (TextView) parentView.findViewById(R.id.fourthText);
        fifthText = (TextView) parentView.findViewById(R.id.fifthText);

        secondTextImage = (ImageView) parentView.findViewById(R.id.secondTextImage);
        thirdTextImage = (ImageView) parentView.findViewById(R.id.thirdTextImage);

        // Null in layouts without a watermark, which makes tintWatermark a no-op.
        watermarkImage = (ImageView) parentView.findViewById(R.id.watermarkImageView);
    }

    /**
     * This method builds the status row on a task specific cell. This is useful for cases where it may be hidden
     *
     * @param task the item to bind
     */
    private void bindStatusRow(TaskItem task) {
        // The status icon and its colour depend on category, status and status detail. The spinner
        // shows while the task is updating.
        if (task.hasStatus()) {
            bindStatus(
                    TaskItem.getStatusImage(task.getCategory(), task.getStatus(), task.getStatusDetail()),
                    TaskItem.getStatusImageColor(task.getCategory(), task.getStatus(), task.getStatusDetail()),
                    TaskItem.getStatusText(itemView.getContext(), task.getCategory(), task.getStatus()),
                    TaskItem.getStatusTextColor(task.getStatus()),
                    TaskItem.getCellColor(task.getStatus()),
                    task.isUpdating());
        } else {
            // Only the image, spinner and text are hidden; the container keeps its visibility.
            hide(statusImage);
            hide(statusSpinner);
            hide(statusText);
        }
    }

    /**
     * This method will set the visibility of a view to GONE if the view is not null
     *
     * @param toHide The view that needs to be hidden.
     */
    private void hide(View toHide) {
        // Null views come from modes that never looked them up.
        if (toHide != null) {
            toHide.setVisibility(View.GONE);
        }
    }

    /**
     * This method binds a flowsheet task representing a progress value.
     *
     * @param task The task to be bound.
     */
    private void bindProgressDetails(TaskItem task) {
        // only progress cells have the progress and unit views
        if (progressText != null && unitText != null) {
            // Only the first threshold is shown. With no thresholds, the progress and unit text
            // are not updated.
            if (task.getTaskType().getThresholds() != null && !task.getTaskType().getThresholds().isEmpty()) {
                ThresholdItem threshold = task.getTaskType().getThresholds().get(0);
                // The fraction text is the entered value over the threshold, for example "7" and
                // "10". The spoken description uses the same two values, with nil text for missing
                // ones.
                progressText.setText(buildFractionText(task.getValue(), threshold.getValue()), TextView.BufferType.SPANNABLE);
                progressText.setContentDescription(formatThresholdAccessibility(task.getValue(), threshold.getValue()));

                unitText.setText(threshold.getUnit());
            }
        }
    }

    /**
     * This method enables listening for click events on a particular element within the cell view.
     *
     * @param view The view to be enabled.
     */
    private void enableClick(View view) {
        if (view != null) {
            // Every clickable view shares this holder as its listener, and onClick routes taps by
            // view id.
            view.setOnClickListener(this);
        }
    }

    /**
     * This method will bind a TodoTask object representing a Medication task. If the TaskItem has no
     * medication details, the generic task details are shown instead.
     *
     * @param item The item whose details are to be displayed.
     */
    private void bindMedicationDetails(TaskItem item) {
        //if medication item is null just display the generic details
        if (item.getTaskType().getMedication() != null) {
            primaryText.setText(TodoDisplayUtil.getTaskTitle(item, itemView.getContext(), patientContext));

            String secondText = TodoDisplayUtil.MedicationHelper.getSummary(item.getTaskType().getMedication(), itemView.getContext(), patientContext);
            String thirdText = null;

            TimeSlot slot = null;
            // Unscheduled medications get no time line and no icon. Otherwise, the time-of-day
            // text is used when the slot has a non-zero id, and the display date when it does not.
            if (!item.isUnscheduled()) {
                if (item.getTimeSlot() != null && item.getTimeSlot().getTimeOfDayId() != 0) {
                    thirdText = TodoDisplayUtil.getTimeSlotText(item.getTimeSlot(), itemView.getContext());
                } else {
                    thirdText = DateUtil.getDateString(item.getDisplayDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                }

                if (item.isActionable()) {
                    slot = item.getTimeSlot();
                }
            }

            // The icon goes on the third row, next to the time text; a null slot hides both icons.
            bindTimeIcon(slot, true);

            bindSecondText(secondText, false, false, false);
            // Overrides the dark colour that bindSecondText set, giving the summary the tertiary
            // colour.
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));

            bindThirdText(thirdText, false, true);
            // Comes after bindThirdText so that its hiding of the fourth row does not undo the
            // details.
            bindFourthText(TodoDisplayUtil.MedicationHelper.getDetails(item.getTaskType().getMedication(), itemView.getContext(), patientContext));

            // bind hides fifthText before every item, so the warning appears only for items with
            // past instructions.
            if (item.hasPastInstructions()) {
                fifthText.setVisibility(View.VISIBLE);
                fifthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_ErrorTextColor));
                fifthText.setText(itemView.getContext().getString(R.string.wp_past_medication_instructions));
            }

            // Greying comes last so it overrides the colours set above. The spoken title also gets
            // a not-actionable prefix.
            if (!item.isActionable()) {
                primaryText.setContentDescription(itemView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) +
                        " " + TodoDisplayUtil.getTaskTitle(item, itemView.getContext(), patientContext));
                primaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                tertiaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            }
        } else {
            bindTaskDetails(item);
        }
    }

    /**
     * This method will bind the generic task details
     *
     * @param item The item whose details are to be displayed.
     */
    private void bindTaskDetails(TaskItem item) {
        primaryText.setText(TodoDisplayUtil.getTaskTitle(item, itemView.getContext(), patientContext));
        primaryText.setVisibility(View.VISIBLE);

        //resolve second detail text which can be time or status
        String secondText;

        // If there is a time slot attached, show this. Otherwise, default to the display date
        if (item.getTimeSlot() == null || StringUtils.isNullOrWhiteSpace(TodoDisplayUtil.getTimeSlotText(item.getTimeSlot(), itemView.getContext()))) {
            // The display date, formatted as hours and minutes, is the fallback when there is no
            // slot or its text is blank.
            secondText = DateUtil.getDateString(item.getDisplayDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
        } else {
            secondText = TodoDisplayUtil.getTimeSlotText(item.getTimeSlot(), itemView.getContext());
        }

        // Default colours are used here; for non-actionable tasks they are greyed below.
        bindSecondText(secondText, false, false, false);
        bindThirdText(item.getSubtitle(itemView.getContext()), false, false);

        // Actionable tasks show the time-of-day icon beside the second row; other tasks show none.
        if (item.isActionable()) {
            bindTimeIcon(item.getTimeSlot(), false);
        } else {
            bindTimeIcon((TimeSlot) null, false);
            primaryText.setContentDescription(itemView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) +
                    " " + TodoDisplayUtil.getTaskTitle(item, itemView.getContext(), patientContext));
            // The fourth row is not greyed here because bindThirdText has already hidden it.
            primaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            tertiaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * Entry point for each item. It clears what the last item left on this recycled holder, then
     * dispatches by runtime type. The type checks run in order and the first match wins. The state
     * argument is not read, and a null item leaves the row as it was.
     */
    @Override
    public void bind(Object toBind, BindingState state) {
        if (toBind == null) {
            return;
        }

        // Row clicks are off by default and turned on per item type below, so a recycled row never
        // keeps a listener it should not have.
        rootView.setOnClickListener(null);
        rootView.setClickable(false);

        // Resets the colours and spoken text that the non-actionable and flowsheet paths change,
        // so they do not leak into the next item.
        if (primaryText != null) {
            primaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
            primaryText.setContentDescription(null);
        }
        if (secondaryText != null) {
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (tertiaryText != null) {
            tertiaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }

        if (fifthText != null) {
            fifthText.setVisibility(View.GONE);
        }

        // Only appointments show this background, so other items must not inherit it.
        if (appointmentBackground != null) {
            appointmentBackground.setVisibility(View.GONE);
        }

        // Both time icons start hidden; bindTimeIcon then shows at most one.
        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }
        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }

        if (toBind instanceof Appointment2) {
            Appointment2 appointment = (Appointment2) toBind;
            enableClick(rootView);

            bindAppointmentCell(appointment);
        } else if (toBind instanceof TodoItem) {
            TodoItem item = (TodoItem) toBind;
            enableClick(rootView);

            bindHealthAdvisoryCell(item);
        } else if (toBind instanceof TaskItem) {
            TaskItem task = (TaskItem) toBind;
            bindTaskCell(task);

            // A task row responds to taps when it is actionable and its category passes
            // isActionableType. It also does when it is an actionable flowsheet task and the
            // organization has patient-entered flowsheets enabled.
            if ((task.isActionable() && isActionableType(task.getTaskType().getCategory()))
                    || (task.getTaskType().getCategory() == TaskType.Category2.FLOWSHEET && task.isActionable()
                     && patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS))) {
                enableClick(rootView);
            }
        } else if (toBind instanceof FutureTasksItem) {
            enableClick(rootView);
            bindFutureTasksCell((FutureTasksItem) toBind);
        } else if (toBind instanceof HeaderRow) {
            HeaderRow row = (HeaderRow) toBind;

            bindHeaderRow(row);
        } else if (toBind instanceof NoteRow) {
            NoteRow row = (NoteRow) toBind;

            bindNoteRow(row);
        } else if (toBind instanceof MarItem) {
            MarItem row = (MarItem) toBind;
            enableClick(rootView);

            bindMarCell(row);
        } else if (toBind instanceof FlowsheetItem) {
            FlowsheetItem row = (FlowsheetItem) toBind;

            bindFlowsheetCell(row);
        }
    }

    /**
     * Dispatches a tap to the listener according to which view was tapped.
     */
    @Override
    public void onClick(View view) {
        //prevent any crashing in case of accidentally setting the click listener with no listener
        if (actionListener == null) {
            return;
        }

        //we handle the case of cell actually having positions removed from the recycler view
        int position = super.getAdapterPosition();
        // -1 means the holder currently has no adapter position, so the tap is dropped rather than
        // reported for the wrong row.
        if (position == -1) {
            return;
        }

        // Button ids are checked before itemId, so each tap maps to at most one callback; a view
        // matching none of them is ignored.
        if (view.getId() == R.id.firstActionButton) {
            actionListener.onFirstActionClick(position);
        } else if (view.getId() == R.id.secondActionButton) {
            actionListener.onSecondActionClick(position);
        } else if (view.getId() == itemId) {
            actionListener.onItemClick(position);
        }
    }
}
