/*
 * Holds the fields of one calendar event and turns them into the column-keyed ContentValues that
 * the Android calendar provider's events table takes. The constructor fills the required fields
 * and sets defaults. toContentValues reads every field, so start, end and status must be set
 * before it is called.
 */
package app.calendar;

import android.content.ContentValues;

import java.util.Date;
import java.util.TimeZone;

public class CalendarEvent {
    public String eventId = null;
    public String calendarId;
    public String title;
    public String description;
    public String location;
    public Date start;
    public Date end;
    public EventStatus status;
    public boolean allDay;
    public boolean hasAlarm;

    public enum EventStatus {
        Tentative,
        Confirmed,
        Canceled
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventId);
        cv.put("calendar_id", calendarId);
        cv.put("title", title);
        cv.put("description", description);
        cv.put("eventLocation", location);
        // Start and end are written as epoch milliseconds.
        cv.put("dtstart", start.getTime());
        cv.put("dtend", end.getTime());
        // The provider takes booleans as the integers 1 and 0.
        cv.put("allDay", allDay ? 1 : 0);
        int statusVal = -1;
        switch(status) {
            case Tentative:
                statusVal = 0;
                break;
            case Confirmed:
                statusVal = 1;
                break;
            case Canceled:
                statusVal = 2;
                break;
        }
        cv.put("eventStatus", statusVal);
        cv.put("hasAlarm", hasAlarm ? 1 : 0);
        // The event is tagged with the device's default time zone at the moment of this call, not
        // one kept on the event.
        cv.put("eventTimezone", TimeZone.getDefault().getID());
        return cv;
    }

    public CalendarEvent(String calendarId, Date start, Date end, String title, String description, String location) {
        this.calendarId = calendarId;
        this.title = title;
        this.description = description;
        this.location = location;
        this.start = start;
        this.end = end;
        // New events default to confirmed, timed rather than all-day, and without an alarm, and
        // eventId stays null.
        this.status = EventStatus.Confirmed;
        this.allDay = false;
        this.hasAlarm = false;
    }
}
