package app.punch.data;

import java.util.Date;

import app.util.TimeFrameUtils;

public class Project {

    /**
     * Stored as an int code: NearestValue 0, RoundDown 1, RoundUp 2. setRounding and
     * getRoundingCode must stay in step.
     */
    public static enum Rounding { NearestValue, RoundDown, RoundUp };

    public int projectId;

    public String name;

    public int dayOffset;

    public int weekday;

    public int cycleLength;

    public int roundingMinutes;

    public double rate;

    public double overtimeRate;

    public double taxRate;

    public double bonus;

    public double deduction;

    public String note;

    public boolean active;

    public boolean billable;

    public int daysPerCycle;

    /** Pay period; createDefault() uses Monthly. */
    public TimeFrameUtils.TimeFrame payPeriod;

    public Rounding rounding;

    public String toString() {
        return name;
    }

    /**
     * Any code other than 1 or 2, including unknown ones, becomes NearestValue.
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

    public Project(int projectId, String name, boolean billable, int weekday, int dayOffset,
                   int daysPerCycle, boolean active, int cycleLength, TimeFrameUtils.TimeFrame payPeriod,
                   double rate, double overtimeRate, double taxRate, double bonus, double deduction,
                   String note, Rounding rounding, int roundingMinutes) {
        this.projectId = projectId;
        this.name = name;
        this.billable = billable;
        this.weekday = weekday;
        this.dayOffset = dayOffset;
        this.daysPerCycle = daysPerCycle;
        this.active = active;
        this.cycleLength = cycleLength;
        this.payPeriod = payPeriod;
        this.rate = rate;
        this.overtimeRate = overtimeRate;
        this.taxRate = taxRate;
        this.bonus = bonus;
        this.deduction = deduction;
        this.note = note;
        this.rounding = rounding;
        this.roundingMinutes = roundingMinutes;
    }

    /**
     * Creates default Project when writing to the DB for the first time.
     */
    public static Project createDefault(){
        // Defaults: enabled, dayOffset 2, daysPerCycle 1, rate 10, monthly pay period, and no
        // rounding because roundingMinutes is 0.
        return new Project(0, "", true, 0, 2, 1, false,
                0, TimeFrameUtils.TimeFrame.Monthly, 10, 0, 0, 0,
                0, null, Project.Rounding.NearestValue, 0);
    }

    public int getRoundingCode(){
        // rounding must not be null, since a switch on a null enum throws NullPointerException.
        switch (rounding){
            case NearestValue:
                return 0;
            case RoundDown:
                return 1;
            case RoundUp:
                return 2;
        }
        // Java needs a return here because the switch has no default; the three current values
        // never reach it.
        return 0;
    }

    /**
     * Rounds the given Date in place and returns that same object. Boundaries are multiples of the
     * interval counted from the epoch. Example with 15 minutes: 10:07 becomes 10:00, and 10:07:30
     * is an exact tie that goes up to 10:15.
     */
    public Date applyRounding(Date time){
        if(roundingMinutes == 0){
            return time;
        }
        // The product is computed in int, so roundingMinutes must stay below about 35,791 or it
        // overflows before widening to long.
        long roundingMs = roundingMinutes * 60 * 1000;
        long timeMs = time.getTime();
        long rem = timeMs % roundingMs; // remainder since the previous rounding boundary

        switch (rounding){
            case NearestValue:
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
                time.setTime(rem == 0 ? timeMs : timeMs - rem + roundingMs);
                break;
        }
        return time;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setDaysPerCycle(int daysPerCycle) {
        this.daysPerCycle = daysPerCycle;
    }

    public void setBillable(boolean billable) {
        this.billable = billable;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDayOffset(int dayOffset) {
        this.dayOffset = dayOffset;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public void setCycleLength(int cycleLength) {
        this.cycleLength = cycleLength;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setRoundingMinutes(int roundingMinutes){
        this.roundingMinutes = roundingMinutes;
    }
}
