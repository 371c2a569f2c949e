/*
 * Re-arms every stored alarm whose type is "Call" as an exact wake-up alarm. Each alarm from the
 * database becomes a broadcast intent for Dask_CallReceiver carrying the contact's name, number,
 * photo, id and raw time string. Its stored time is parsed into a wall-clock instant, and
 * AlarmManager delivers that intent at that instant.
 */
package com.obnonix.fakecall.Model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnonix.fakecall.Database.Dask_MyDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Dask_BootReceiver extends BroadcastReceiver {
    Date scheduledDate;
    Date date;

    @Override
    public void onReceive(Context context, Intent intent) {
        Dask_MyDatabase dM = new Dask_MyDatabase(context,null);

        List<Dask_Alarm> alarms = dM.getAllAlarms();
        for(int i = 0; i < alarms.size(); i ++) {
            Dask_Alarm ala = alarms.get(i);
            // Alarms of any other type are skipped here, so they are not scheduled again by this
            // receiver.
            if (ala.getType().equals("Call")) {
                Intent alarmIntent = new Intent(context, Dask_CallReceiver.class);
                alarmIntent.putExtra("name", ala.getName());
                alarmIntent.putExtra("number", ala.getNumber());
                alarmIntent.putExtra("photo", ala.getPhoto());
                alarmIntent.putExtra("id", ala.getId());
                // The unparsed time string travels as "date", which Dask_CallReceiver shows in its
                // toast.
                alarmIntent.putExtra("date", ala.getTime());
                // Using the alarm id as request code with FLAG_UPDATE_CURRENT makes a repeat run
                // for the same id update the existing PendingIntent's extras instead of adding a
                // second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, /* Request code */ ala.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try {
                    // The stored time must match "HH mm dd MMM yyyy". The month abbreviation is
                    // parsed in the device's default locale. An alarm whose time doesn't parse is
                    // not re-armed.
                    scheduledDate = new SimpleDateFormat("HH mm dd MMM yyyy").parse(ala.getTime());
                } catch (ParseException e) {
                    continue;
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP takes epoch milliseconds and wakes the device. A time already in the
                // past fires at once.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledDate.getTime(),pendingIntent);
            }
        }
    }
}
