/*
 * Keeps home-screen clock widgets current by registering each provider instance at runtime for
 * screen on/off and minute ticks, setting a repeating alarm that broadcasts the subclass's own
 * action, and pushing freshly built views to every widget of the concrete class. Lifecycle
 * callbacks and onReceive all lead to the same steps: registerScreenReceiver, then cancelAlarm and
 * scheduleAlarm, then updateWidgets. The registered flag, alarm intent and widget manager live in
 * the subclass and are reached only through the abstract accessors. The instance map and
 * lastUpdateTime are static, so every provider class shares them.
 */
package app.punch.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared broadcast-receiver plumbing for the clock-in/clock-out widgets.
 * Subclasses provide the alarm action string and the widget views.
 */
public abstract class ClockWidgetProvider extends AppWidgetProvider {
    public static final String TAG = ClockWidgetProvider.class.getSimpleName();

    /**
     * Being static in this base class, one timestamp serves every subclass, so a refresh by one
     * provider can suppress another provider's refresh that comes within 100 ms.
     */
    public static long lastUpdateTime = 0;

    /**
     * The instance registered at runtime for each provider class. Android makes a new instance for
     * each broadcast, so a later one must unregister this one, not itself.
     */
    private static final Map<Class<?>, ClockWidgetProvider> registeredReceivers = new HashMap<>();

    /**
     * The alarm action names the broadcast that scheduleAlarm sets and that onReceive answers with
     * a non-forced refresh.
     */
    public abstract String getAlarmAction();
    public abstract PendingIntent getAlarmIntent();
    public abstract void setAlarmIntent(PendingIntent pendingIntent);
    public abstract boolean isRegistered();
    public abstract void setRegistered(boolean registered);
    public abstract AppWidgetManager getAppWidgetManager();
    public abstract void setAppWidgetManager(AppWidgetManager appWidgetManager);
    /**
     * A null result makes updateWidgets skip the update. forceUpdate is passed through unchanged
     * from the caller.
     */
    public abstract RemoteViews buildRemoteViews(Context context, boolean forceUpdate);

    /**
     * Update interval. Defaulting to 30 seconds. Can be changed by subclasses if needed.
     */
    public int getUpdateIntervalSeconds(){
        // With 30, scheduleAlarm first fires 30 s from now and then repeats every 30,000 ms.
        return 30;
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed. unregisterReceiver throws if no
        // receiver is registered, hence the catch.
        super.onDisabled(context);
        setRegistered(false);
        try {
            // remove both drops the map entry and returns the instance to unregister, so the map
            // is cleared even when unregisterReceiver throws.
            context.getApplicationContext().unregisterReceiver(registeredReceivers.remove(getClass()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The repeating alarm outlives the process, so it has to be cancelled explicitly.
        cancelAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        registerScreenReceiver(context);
        scheduleAlarm(context);
        // Runs after registration and scheduling, with forceUpdate true so the widget data is
        // reloaded rather than reused.
        updateWidgets(context, true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Caching the supplied manager lets updateWidgets skip AppWidgetManager.getInstance.
        setAppWidgetManager(appWidgetManager);
        scheduleAlarm(context);
        updateWidgets(context, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            // A NullPointerException from the framework dispatch ends handling of this broadcast.
            super.onReceive(context, intent);
        } catch (NullPointerException e) {
            return;
        }

        Log.d(TAG, "onReceive");

        // Any broadcast that arrives while unregistered, but the removal of the last widget, first
        // restores the receiver and the alarm, then forces a full refresh.
        if (!isRegistered() && !AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            Log.d(TAG, "Re-registering broadcasts");
            registerScreenReceiver(context);
            cancelAlarm(context);
            scheduleAlarm(context);
            updateWidgets(context, true);
        }

        if (getAlarmAction().equals(intent.getAction()) || Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            // Alarm and minute-tick broadcasts can land together. For example, a tick at t and the
            // alarm at t+40 ms give one refresh. Only this branch sets lastUpdateTime, so forced
            // refreshes do not affect the window.
            if (System.currentTimeMillis() - lastUpdateTime < 100) {
                return; // already updated very recently
            }
            lastUpdateTime = System.currentTimeMillis(); // record update time
            updateWidgets(context, false);
        } else if ("sp.app.myWorkClock.DATABASE_UPDATE".equals(intent.getAction())) {
            // This action marks a data change, so the refresh is forced to reload instead of
            // reusing cached values.
            updateWidgets(context, true);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Rescheduling cancels the old alarm first, so turning the screen on restarts the
            // interval from now.
            scheduleAlarm(context);
            updateWidgets(context, false);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // nothing to do while the screen is off
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            // super.onReceive has already routed this action to onUpdate. Unregistering the
            // registered instance before registering this one keeps the provider from being
            // registered twice.
            setRegistered(false);
            try {
                context.getApplicationContext().unregisterReceiver(registeredReceivers.remove(getClass()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            registerScreenReceiver(context);
            cancelAlarm(context);
            scheduleAlarm(context);
            updateWidgets(context, true);
        }
    }

    /**
     * Registers on the application context so the receiver is not tied to a short-lived component.
     * This method does not unregister an earlier instance itself: onDisabled and the
     * APPWIDGET_UPDATE branch do that before calling it.
     */
    public final void registerScreenReceiver(Context context) {
        setRegistered(true);
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        context.getApplicationContext().registerReceiver(this, screenIntentFilter);
        registeredReceivers.put(getClass(), this);
    }

    /**
     * When no intent is stored, an equal one is rebuilt with the same action, request code 0 and
     * flags 0, matching what scheduleAlarm creates, so AlarmManager still finds and cancels the
     * existing alarm.
     */
    public final void cancelAlarm(Context context) {
        PendingIntent pendingIntent = getAlarmIntent();
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(getAlarmAction()), 0);
        }
        if (pendingIntent != null) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            try {
                manager.cancel(pendingIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Clearing the stored intent means the next cancelAlarm rebuilds it from the action.
            setAlarmIntent(null);
        }
    }

    /**
     * One RemoteViews object is built and applied to every widget id of the concrete class. A
     * failure on one id is logged and the loop moves on to the next.
     */
    public void updateWidgets(Context context, boolean forceUpdate) {
        AppWidgetManager appWidgetManager = getAppWidgetManager();
        if (appWidgetManager == null) {
            setAppWidgetManager(AppWidgetManager.getInstance(context));
            appWidgetManager = getAppWidgetManager();
            if (appWidgetManager == null) {
                return;
            }
        }

        RemoteViews views = buildRemoteViews(context, forceUpdate);
        if (views == null) {
            return;
        }

        int[] appWidgetIds = null;
        try {
            // The ComponentName is built from the runtime subclass, so each provider updates only
            // its own widgets.
            ComponentName clockinWidget = new ComponentName(context, this.getClass());
            appWidgetIds = appWidgetManager.getAppWidgetIds(clockinWidget);
        } catch (RuntimeException e) {
        }
        if (appWidgetIds == null) {
            return;
        }

        for (int appWidgetId : appWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancelling first keeps a single alarm per action. AlarmManager.RTC does not wake the device,
     * so while it sleeps the delivery is delayed until it wakes.
     */
    public final void scheduleAlarm(Context context) {
        cancelAlarm(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(getAlarmAction()), 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, getUpdateIntervalSeconds());
        // Both the first trigger and the repeat interval come from getUpdateIntervalSeconds: 30
        // gives now+30 s and 30,000 ms.
        manager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), getUpdateIntervalSeconds() * 1000, pendingIntent);
        setAlarmIntent(pendingIntent);
    }

    /**
     * The intent is explicit for cls. Request code 0 and flags 0 mean repeated calls with the same
     * action and class return an equal PendingIntent.
     */
    public static PendingIntent broadcastIntent(Context context, Class<?> cls, String intentAction) {
        Intent intent = new Intent(intentAction);
        intent.setClass(context, cls);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
