/*
 * Tests the app's receivers by sending broadcasts: the call alarm, device boot, and the scheduled
 * notification. insert and storedIds write and read the alarms table through Dask_MyDatabase, and
 * the call-screen tests reuse them to check which rows an alarm removes. Broadcasts are delivered
 * on the main looper, so each test idles it before asserting.
 */
package com.obnonix.fakecall.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obnonix.fakecall.Activity.Dask_CallActivity;
import com.obnonix.fakecall.Database.Dask_MyDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Dask_ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Stores an alarm row as the app's table holds it. */
    public static void insert(Context context, int id, String name, String time, String type) {
        // try-with-resources closes the helper after the insert. The number is "555 010" followed
        // by the id, e.g. "555 0101" for id 1, which the boot test checks.
        try (Dask_MyDatabase db = new Dask_MyDatabase(context, null)) {
            db.getWritableDatabase().execSQL(
                    "INSERT INTO alarms (id, name, number, photo, time, type) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{id, name, "555 010" + id, "false", time, type});
        }
    }

    public static List<Integer> storedIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        // getAllAlarms closes its own database, so this helper is not closed here.
        for (Dask_Alarm alarm : new Dask_MyDatabase(context, null).getAllAlarms()) ids.add(alarm.getId());
        return ids;
    }

    private Intent startedActivity() {
        // Idling delivers the pending broadcast. getNextStartedActivity then returns the intent
        // the receiver started, or null if none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alarmBroadcastStartsCallScreenWithCallerDetails() {
        // Every extra must reach the started intent unchanged. The activity is started from a
        // receiver, outside any activity, so FLAG_ACTIVITY_NEW_TASK is required and checked with a
        // mask.
        app.sendBroadcast(new Intent(app, Dask_CallReceiver.class).putExtra("name", "Jane")
                .putExtra("number", "555").putExtra("photo", "false").putExtra("ringtoneuri", "content://r/1")
                .putExtra("id", 7).putExtra("date", "07 30 05 Jan 2027"));
        Intent started = startedActivity();
        assertEquals(Dask_CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("Jane", started.getStringExtra("name"));
        assertEquals("555", started.getStringExtra("number"));
        assertEquals("false", started.getStringExtra("photo"));
        assertEquals("content://r/1", started.getStringExtra("ringtoneuri"));
        assertEquals(7, started.getIntExtra("id", 0));
    }

    @Test
    public void bootReArmsEachCallAlarmAtItsTime() throws Exception {
        // Four rows: two Call rows with times in "HH mm dd MMM yyyy", one Message row, and one
        // Call row whose time is not in that pattern. Only rows 1 and 2 should be armed.
        insert(app, 1, "Ann", "07 30 05 Jan 2027", "Call");
        insert(app, 2, "Bob", "18 05 06 Feb 2027", "Call");
        insert(app, 3, "Cy", "09 00 07 Mar 2027", "Message");
        insert(app, 4, "Di", "7:30 on 5 January", "Call");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The expected trigger time comes from parsing the same pattern in the test's default zone
        // and locale, e.g. "07 30 05 Jan 2027" for Ann.
        SimpleDateFormat format = new SimpleDateFormat("HH mm dd MMM yyyy");
        for (ScheduledAlarm alarm : alarms) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            int id = sent.getIntExtra("id", 0);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // RTC_WAKEUP with a zero window means an exact wall-clock alarm that wakes the device.
            assertEquals(0, alarm.getWindowLengthMs());
            assertEquals(format.parse(id == 1 ? "07 30 05 Jan 2027" : "18 05 06 Feb 2027").getTime(), alarm.getTriggerAtMs());
            assertEquals(id == 1 ? "Ann" : "Bob", sent.getStringExtra("name"));
            assertEquals("555 010" + id, sent.getStringExtra("number"));
            assertEquals("false", sent.getStringExtra("photo"));
        }

        // Firing the first armed alarm sends its saved intent, which must start the call screen
        // for that caller.
        shadowOf(am).fireAlarm(alarms.get(0));
        Intent started = startedActivity();
        assertEquals(Dask_CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("name"), started.getStringExtra("name"));
    }

    @Test
    public void scheduledNotificationDeletesItsRowAndPosts() {
        insert(app, 1, "Ann", "07 30 05 Jan 2027", "Call");
        insert(app, 2, "Bob", "18 05 06 Feb 2027", "Call");
        Notification notification = new Notification.Builder(app).setContentTitle("Reminder")
                .setSmallIcon(com.obnonix.fakecall.R.drawable.call_notification).build();
        // The row id and the notification id come from separate extras. Row 1 is deleted, leaving
        // [2], and the notification is posted under 42.
        app.sendBroadcast(new Intent(app, Dask_ScheduledNotification.class).putExtra("id", 1)
                .putExtra(Dask_ScheduledNotification.NOTIFICATION_ID, 42)
                .putExtra(Dask_ScheduledNotification.NOTIFICATION, notification));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(2), storedIds(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(42));
    }
}
