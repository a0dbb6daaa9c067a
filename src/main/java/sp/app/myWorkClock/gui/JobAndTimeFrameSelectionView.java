/*
 * A composite view where the user picks a job from a spinner and a date range through two date
 * buttons or a dialog of preset ranges, and it reports each change to an optional UpdateListener.
 * initView inflates the layout, wires every listener, seeds the range to roughly the past month
 * ending today, and fills the job spinner according to a shared preference. The chosen dates live
 * only in the two buttons' tags, and the button text is redrawn from those tags by
 * updateDateButtons. Callers read the range through the adjusted getters, which shift both ends by
 * the selected job's firstHourOfDay. The two dates survive instance-state saving through
 * SavedState.
 */
package sp.app.myWorkClock.gui;

import common.ui.compat.AndroidVersion;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.punch.data.DateFormats;
import app.punch.data.Project;

import app.util.TimeFrameUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import sp.app.myWorkClock.R;

public class JobAndTimeFrameSelectionView extends LinearLayout {

    public static interface UpdateListener {
        public void onJobSelected();
        public void onDateRangeChanged();
    }

    /**
     * May stay null; every callback site checks for null before calling it.
     */
    public UpdateListener updateListener;

    /**
     * Each date button's tag holds a java.util.Date that is the real range value. Code that
     * changes a range sets the tag first and then calls refreshDates so the text follows.
     */
    public Button buttonReportDateRangeStart;
    public Button buttonReportDateRangeEnd;
    public View linearLayoutJobs;
    public Spinner spinnerJob;
    public Button buttonReportDateRangeSelection;

    public DateFormats dateHelper;

    /**
     * Default shared preferences, read in initView to decide how the job spinner is loaded.
     */
    public SharedPreferences preferences;

    /**
     * Returns the end tag moved forward by one day plus `firstHourOfDay` hours of the selected job.
     * For example, an end tag of Mar 10 00:00 with firstHourOfDay 2 gives Mar 11 02:00. A job must
     * be selected.
     */
    public Date getEndDateAdjustedWithJob() {
        Date end = (Date) buttonReportDateRangeEnd.getTag();
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(end);
        // The shift is firstHourOfDay*3600 plus 86400 seconds, so firstHourOfDay 2 adds 93600
        // seconds.
        endTime.add(Calendar.SECOND, getSelectedJob().firstHourOfDay * 3600
                + 24 * 3600);
        return endTime.getTime();
    }

    /**
     * The start moves by the same `firstHourOfDay` hours but without the extra day, so the last day
     * of the range is fully included.
     */
    public Date getStartDateAdjustedWithJob() {
        Date start = (Date) buttonReportDateRangeStart.getTag();
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(start);
        // A start tag of Mar 1 00:00 with firstHourOfDay 2 gives Mar 1 02:00, the same offset the
        // end gets before its extra day.
        startTime.add(Calendar.SECOND, getSelectedJob().firstHourOfDay * 3600);
        return startTime.getTime();
    }

    /**
     * Both tags must already hold Dates, or format fails. initView sets them before its first call
     * here.
     */
    public final void updateDateButtons() {
        Date dateStart = (Date) buttonReportDateRangeStart.getTag();
        buttonReportDateRangeStart.setText(dateHelper.displayDateFormatter
                .format(dateStart));

        Date dateEnd = (Date) buttonReportDateRangeEnd.getTag();
        buttonReportDateRangeEnd.setText(dateHelper.displayDateFormatter
                .format(dateEnd));
    }

    public JobAndTimeFrameSelectionView(Context context) {
        super(context);
        initView();
    }

    public JobAndTimeFrameSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * One listener instance serves both date buttons; the clicked view tells which end of the
     * range is being edited.
     */
    private View.OnClickListener getDateButtonListenerMethod() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // The clicked button's current tag seeds the picker's year, month and day.
                Date date = (Date) view.getTag();
                final Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(date);

                DatePickerDialog dpd = new DatePickerDialog(view.getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker v, int year,
                                    int monthOfYear, int dayOfMonth) {

                                // The tag is read again when the date is set, so its hour and
                                // minute fields carry over and only year, month and day change.
                                // monthOfYear is zero-based like Calendar.MONTH.
                                Date dateTag = (Date) view.getTag();
                                Calendar selectedDate = Calendar.getInstance();
                                selectedDate.setTime(dateTag);
                                selectedDate.set(Calendar.YEAR, year);
                                selectedDate.set(Calendar.MONTH, monthOfYear);
                                selectedDate.set(Calendar.DAY_OF_MONTH,
                                        dayOfMonth);

                                view.setTag(selectedDate.getTime());

                                // The text must be redrawn before listeners run, since they may
                                // read the buttons.
                                refreshDates(JobAndTimeFrameSelectionView.this);
                                if (updateListener != null) updateListener.onDateRangeChanged();
                            }
                        }, dateCalendar.get(Calendar.YEAR),
                        dateCalendar.get(Calendar.MONTH),
                        dateCalendar.get(Calendar.DAY_OF_MONTH));

                dpd.show();

            }

        };
    }

    /**
     * Static wrapper that only redraws the button text from the tags.
     */
    public static void refreshDates(JobAndTimeFrameSelectionView view) {
        view.updateDateButtons();
    }

    /**
     * Starts at spinner position 1, so the item at position 0 is left out. A spinner with one item
     * or none gives an empty list.
     */
    public ArrayList<Project> getAllJobs() {
        ArrayList<Project> jobs = new ArrayList<Project>();
        for (int i = 1; i < spinnerJob.getCount(); i++) {
            jobs.add((Project) spinnerJob.getItemAtPosition(i));
        }

        return jobs;
    }

    /**
     * Returns null when the spinner has no selected item, and the job-adjusted getters and the
     * preset ranges dereference this result.
     */
    public Project getSelectedJob() {
        return (Project) spinnerJob.getSelectedItem();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A null state returns without calling the superclass.
        if (state == null) {
            return;
        }

        // A foreign state type is handed straight to the superclass and the tags stay unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Only the two dates are restored; the job selection is not part of SavedState.
        buttonReportDateRangeStart.setTag(new Date(ss.startTime));
        buttonReportDateRangeEnd.setTag(new Date(ss.endTime));
        updateDateButtons();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass state is wrapped so restore can unwrap it with getSuperState before
        // reading the dates.
        Parcelable superParcel = super.onSaveInstanceState();
        SavedState ss = new SavedState(superParcel);
        ss.startTime = ((Date) buttonReportDateRangeStart.getTag()).getTime();
        ss.endTime = ((Date) buttonReportDateRangeEnd.getTag()).getTime();
        return ss;
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setOnUpdateListener(UpdateListener l) {
        this.updateListener = l;
    }

    /**
     * Called from both constructors.
     */
    public final void initView() {
        dateHelper = new DateFormats(getContext());

        // The layout must be inflated into this view before any findViewById below can find the
        // buttons and spinner.
        inflate(getContext(), R.layout.job_and_time_frame_selection_view, this);

        final View.OnClickListener dateListener = getDateButtonListenerMethod();

        buttonReportDateRangeStart = (Button) findViewById(R.id.buttonReportDateRangeStart);
        buttonReportDateRangeStart.setOnClickListener(dateListener);

        buttonReportDateRangeEnd = (Button) findViewById(R.id.buttonReportDateRangeEnd);
        buttonReportDateRangeEnd.setOnClickListener(dateListener);

        buttonReportDateRangeSelection = (Button) findViewById(R.id.buttonReportDateRangeSelection);

        /** Choices for the start and end of the date range buttons */
        buttonReportDateRangeSelection
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                v.getContext());
                        final Context cntx = getContext();
                        // The order of this array sets the index "which" seen by the handler: 0
                        // this week, 1 this month, 2 this bi-week, 3 last week, 4 last month, 5
                        // last bi-week, 6 all time. Reordering it breaks that mapping.
                        String[] options = {
                                cntx.getString(R.string.this_week),
                                cntx.getString(R.string.this_month),
                                cntx.getString(R.string.this_bi_week),
                                cntx.getString(R.string.last_week),
                                cntx.getString(R.string.last_month),
                                cntx.getString(R.string.last_bi_week),
                                cntx.getString(R.string.all_time) };

                        builder.setItems(options,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {

                                        // Every preset except all time reads week, month or
                                        // bi-week settings from this job.
                                        final Project selectedProject = getSelectedJob();
                                        Calendar today = Calendar.getInstance();
                                        TimeFrameUtils.clearTimeOfDay(today);

                                        Date selectedStart = null;
                                        Date selectedEnd = null;

                                        // 0 is this week and 3 is last week, starting on the
                                        // selected job's firstDayOfWeek.
                                        if (which == 0 || which == 3) {
                                            /** Use `today` as the end it value,
                                             * the start val is computed */
                                            selectedEnd = today.getTime();
                                            selectedStart = TimeFrameUtils
                                                    .getWeekStart(
                                                            today,
                                                            0,
                                                            selectedProject.firstDayOfWeek);
                                            // Example: if this week's start is Mon Mar 10,
                                            // stepping back one day gives Sun Mar 9 as last week's
                                            // end, and the week start found for Mar 9 becomes last
                                            // week's start.
                                            if (which == 3) {
                                                /** Step back one day from the
                                                 * start of the current week */
                                                Calendar lastWeek = TimeFrameUtils
                                                        .toCalendar(selectedStart);
                                                lastWeek.add(Calendar.DATE, -1);

                                                /** Use `lastWeek` in the same
                                                 * process as above */
                                                selectedEnd = lastWeek
                                                        .getTime();
                                                selectedStart = TimeFrameUtils
                                                        .getWeekStart(
                                                                lastWeek,
                                                                0,
                                                                selectedProject.firstDayOfWeek);

                                            }
                                        }
                                        else if (which == 1 || which == 4) {
                                            // 1 is this month and 4 is last month, with the start
                                            // taken from the job's firstDayOfMonth.
                                            selectedEnd = today.getTime();
                                            selectedStart = TimeFrameUtils
                                                    .getMonthStart(
                                                            today,
                                                            0,
                                                            selectedProject.firstDayOfMonth);
                                            // Example: if this month's start is Mar 1, the end
                                            // becomes Feb 28 (or 29) and the start becomes the
                                            // month start found for that day.
                                            if (which == 4) {
                                                /** Roll the selected start date
                                                 * back by one day */
                                                Calendar lastMonth = TimeFrameUtils
                                                        .toCalendar(selectedStart);
                                                lastMonth.add(Calendar.DATE, -1);

                                                selectedEnd = lastMonth
                                                        .getTime();

                                                selectedStart = TimeFrameUtils
                                                        .getMonthStart(
                                                                lastMonth,
                                                                0,
                                                                selectedProject.firstDayOfMonth);

                                            }

                                        }
                                        else if (which == 2 || which == 5) {
                                            /** Use `today` as the end it value,
                                             * the start val is computed */
                                            selectedEnd = today.getTime();
                                            // 2 is this bi-week and 5 is last bi-week, starting on
                                            // the job's firstDayOfWeek with its bi-week shift.
                                            selectedStart = TimeFrameUtils
                                                    .getBiWeekStart(
                                                            today,
                                                            0,
                                                            selectedProject.firstDayOfWeek,
                                                            selectedProject.biWeekShift);
                                            // Same step-back as last week and last month: the day
                                            // before this bi-week's start ends the range and its
                                            // own bi-week start begins it, using the same
                                            // biWeekShift.
                                            if (which == 5) {

                                                Calendar lastBiWeek = TimeFrameUtils
                                                        .toCalendar(selectedStart);
                                                lastBiWeek.add(Calendar.DATE, -1);
                                                selectedEnd = lastBiWeek
                                                        .getTime();

                                                selectedStart = TimeFrameUtils
                                                        .getBiWeekStart(
                                                                lastBiWeek,
                                                                0,
                                                                selectedProject.firstDayOfWeek,
                                                                selectedProject.biWeekShift);

                                            }
                                        }
                                        else if (which == 6) {
                                            // set(year, month, day) leaves the hour and minute
                                            // fields at the current time, so these far-apart
                                            // bounds are not cleared to midnight like the other
                                            // presets.
                                            Calendar cStart = Calendar
                                                    .getInstance();
                                            cStart.set(0, Calendar.JANUARY, 1);
                                            selectedStart = cStart.getTime();

                                            cStart = Calendar.getInstance();
                                            cStart.set(2999,
                                                    Calendar.DECEMBER, 31);
                                            selectedEnd = cStart.getTime();

                                        }

                                        // No branch runs for an index above 6, and then the tags
                                        // stay as they are.
                                        if (selectedStart != null && selectedEnd != null) {
                                            buttonReportDateRangeStart
                                                    .setTag(selectedStart);
                                            buttonReportDateRangeEnd
                                                    .setTag(selectedEnd);

                                            refreshDates(JobAndTimeFrameSelectionView.this);

                                            if (updateListener != null) updateListener.onDateRangeChanged();
                                        }

                                        // The dialog is closed whether or not a range was applied.
                                        dialog.dismiss();

                                    }

                                });

                        // Cancel only closes the dialog; the tags and listener are left untouched.
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    }

                });

        /** Init Start-End Date Range */
        Calendar end = Calendar.getInstance();
        // End is today with its time cleared. The start is then built from the same Calendar: add
        // one to the day, then take one from the month. Example: Mar 10 gives end Mar 10 and start
        // Feb 11.
        TimeFrameUtils.clearTimeOfDay(end);
        buttonReportDateRangeEnd.setTag(end.getTime());
        end.set(Calendar.DAY_OF_MONTH, (end.get(Calendar.DAY_OF_MONTH) + 1));
        end.set(Calendar.MONTH, end.get(Calendar.MONTH) - 1);
        buttonReportDateRangeStart.setTag(end.getTime());

        /******** Selection of JOBS **********/

        linearLayoutJobs = findViewById(R.id.jobsLayout);
        spinnerJob = (Spinner) findViewById(R.id.spinnerJob);
        // Any selection, including a change back to the same job, goes to onJobSelected; the date
        // range is not recalculated here.
        spinnerJob.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if (updateListener != null) updateListener.onJobSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        preferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        // The spinner is loaded in both branches, with different flags, so getSelectedJob still
        // has items to choose from while the job row is hidden.
        if (preferences.getBoolean(
                getContext().getString(R.string.pref_multiple_jobs_key), false)) {
            AndroidVersion.loadJobSpinner(preferences, spinnerJob, true, false);
            linearLayoutJobs.setVisibility(View.VISIBLE);
        } else {
            AndroidVersion.loadJobSpinner(preferences, spinnerJob, false, true);
            linearLayoutJobs.setVisibility(View.GONE);
        }

        // Shows the seeded dates. onRestoreInstanceState calls this again after it replaces the
        // tags.
        updateDateButtons();

    }

    /**
     * Carries the range as two epoch-millisecond values next to the superclass state.
     */
    public static class SavedState extends BaseSavedState {
        public long startTime;
        public long endTime;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: superclass state,
         * startTime, endTime. Changing one order without the other mixes the values.
         */
        public SavedState(Parcel source) {
            super(source);
            startTime = source.readLong();
            endTime = source.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(startTime);
            out.writeLong(endTime);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
