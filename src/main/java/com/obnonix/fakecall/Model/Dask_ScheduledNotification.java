/*
 * Handles a fired notification alarm. It deletes the alarm row named by the "id" extra, then posts
 * the Notification carried in the intent under the NOTIFICATION key, using the NOTIFICATION_ID
 * extra as its notification id.
 */
package com.obnonix.fakecall.Model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obnonix.fakecall.Database.Dask_MyDatabase;

public class Dask_ScheduledNotification extends BroadcastReceiver {
    /**
     * The sender must put these two extras on the intent, as onReceive reads them back.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"This is firing!",Toast.LENGTH_SHORT).show();
        Dask_MyDatabase dM = new Dask_MyDatabase(context,null);
        Bundle extras = intent.getExtras();
        int id = extras.getInt("id");
        // The row is removed before the notification is shown, so this alarm will not be re-armed
        // later.
        dM.deleteAlarm(id);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id falls back to 0. Posting again with the same id replaces the earlier
        // notification.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(notificationId, notification);
    }
}
