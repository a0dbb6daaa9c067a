/*
 * Holds one project's settings: period boundaries, pay rate and two overtime tiers, calendar id,
 * and clock-time rounding. Rounding is held as an enum, and setRounding and getRoundingCode
 * convert it to and from the ints 0, 1 and 2. applyRounding snaps a time to a multiple of
 * roundingMinutes using that mode.
 */
package app.punch.data;

import java.util.Date;

import app.util.TimeFrameUtils;

public class Project {

    public static enum Rounding { NearestValue, RoundDown, RoundUp };

    public int projectId;

    public String name;

    public int firstDayOfWeek;

    public int firstHourOfDay;

    public int fourWeekShift;

    public int roundingMinutes;

    public double rate;

    public double minutesBeforeOvertime1;

    public double overtimeRate1;

    public double minutesBeforeOvertime2;

    public double overtimeRate2;

    public String calendarId;

    public boolean biWeekShift;

    public boolean enabled;

    public int firstDayOfMonth;

    /** Pay period; createDefault() uses Monthly. */
    public TimeFrameUtils.TimeFrame payPeriod;

    public Rounding rounding;

    public String toString() {
        return name;
    }

    /**
     * Code 1 is RoundDown and 2 is RoundUp. Any other value, including unknown codes, falls back
     * to NearestValue.
     */
    public void setRounding(int rounding){
        if(rounding == 1){
            this.rounding = Rounding.RoundDown;
        } else if (rounding == 2){
            this.rounding = Rounding.RoundUp;
        } else {
            this.rounding = Rounding.NearestValue;
        }
    }

    public Project(int projectId, String name, boolean enabled, int firstHourOfDay, int firstDayOfWeek,
                   int firstDayOfMonth, boolean biWeekShift, int fourWeekShift, TimeFrameUtils.TimeFrame payPeriod,
                   double rate, double minutesBeforeOvertime1, double overtimeRate1, double minutesBeforeOvertime2, double overtimeRate2,
                   String calendarId, Rounding rounding, int roundingMinutes) {
        this.projectId = projectId;
        this.name = name;
        this.enabled = enabled;
        this.firstHourOfDay = firstHourOfDay;
        this.firstDayOfWeek = firstDayOfWeek;
        this.firstDayOfMonth = firstDayOfMonth;
        this.biWeekShift = biWeekShift;
        this.fourWeekShift = fourWeekShift;
        this.payPeriod = payPeriod;
        this.rate = rate;
        this.minutesBeforeOvertime1 = minutesBeforeOvertime1;
        this.overtimeRate1 = overtimeRate1;
        this.minutesBeforeOvertime2 = minutesBeforeOvertime2;
        this.overtimeRate2 = overtimeRate2;
        this.calendarId = calendarId;
        this.rounding = rounding;
        this.roundingMinutes = roundingMinutes;
    }

    /**
     * Creates default Project when writing to the DB for the first time.
     */
    public static Project createDefault(){
        // Defaults: enabled, firstDayOfWeek 2, firstDayOfMonth 1, rate 10, monthly pay period, and
        // no rounding because roundingMinutes is 0.
        return new Project(0, "", true, 0, 2, 1, false,
                0, TimeFrameUtils.TimeFrame.Monthly, 10, 0, 0, 0,
                0, null, Project.Rounding.NearestValue, 0);
    }

    /**
     * rounding must be non-null: a switch on a null enum throws NullPointerException.
     */
    public int getRoundingCode(){
        switch (rounding){
            case NearestValue:
                return 0;
            case RoundDown:
                return 1;
            case RoundUp:
                return 2;
        }
        return 0;
    }

    /**
     * Mutates and returns the same Date object that was passed in. Boundaries are multiples of
     * roundingMs counted from the epoch, so they follow UTC.
     */
    public Date applyRounding(Date time){
        // roundingMinutes 0 turns rounding off.
        if(roundingMinutes == 0){
            return time;
        }
        long roundingMs = roundingMinutes * 60 * 1000;
        long timeMs = time.getTime();
        long rem = timeMs % roundingMs; // remainder since the previous rounding boundary

        switch (rounding){
            case NearestValue:
                // With 15 minutes, 08:07 gives rem 7 min, and 7 < 8 rounds down to 08:00. At
                // 08:08, rem 8 ≥ 7 rounds up to 08:15. An exact tie goes up.
                if(rem >= roundingMs - rem){
                    time.setTime(timeMs - rem + roundingMs);
                } else {
                    time.setTime(timeMs - rem);
                }
                break;
            case RoundDown:
                time.setTime(timeMs - rem);
                break;
            case RoundUp:
                // A time already on a boundary stays put. With 15 minutes, 08:01 becomes 08:15.
                time.setTime(rem == 0 ? timeMs : timeMs - rem + roundingMs);
                break;
        }
        return time;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setFirstDayOfMonth(int firstDayOfMonth) {
        this.firstDayOfMonth = firstDayOfMonth;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBiWeekShift(boolean biWeekShift) {
        this.biWeekShift = biWeekShift;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public void setFirstHourOfDay(int firstHourOfDay) {
        this.firstHourOfDay = firstHourOfDay;
    }

    public void setFourWeekShift(int fourWeekShift) {
        this.fourWeekShift = fourWeekShift;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setRoundingMinutes(int roundingMinutes){
        this.roundingMinutes = roundingMinutes;
    }
}
