/*
 * Pairs a calendar's provider id with its display name; toString returns the name, so a list of
 * these shows names.
 */
package app.calendar;

public class CalendarInfo {
    public String calendarId;
    public String calendarName;

    @Override
    public String toString() {
        return calendarName;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public CalendarInfo(String calendarId, String calendarName) {
        this.calendarId = calendarId;
        this.calendarName = calendarName;
    }
}
