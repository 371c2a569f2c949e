package com.obnonix.fakecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import com.obnonix.fakecall.Activity.Dask_CallActivity;
import com.obnonix.fakecall.Model.Dask_CallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start under Robolectric: Android's part is played here and no more. The alarm
 * broadcast goes to Dask_CallReceiver with -Dname and -Dnumber, Android starts the activity the
 * receiver asked for, and what the call screen shows is printed. The device's default ringtone is registered, so the screen rings.
 */
@RunWith(RobolectricTestRunner.class)
public class Dask_Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The device's default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        app.sendBroadcast(new Intent(app, Dask_CallReceiver.class)
                .putExtra("name", System.getProperty("name", "Unknown"))
                .putExtra("number", System.getProperty("number", "555 0100"))
                .putExtra("photo", "false")
                .putExtra("date", new java.util.Date().toString()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<Dask_CallActivity> controller = Robolectric.buildActivity(Dask_CallActivity.class, started)
                .create().start().postCreate(null).resume().visible();
        Dask_CallActivity screen = controller.get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("name:         " + ((TextView) screen.findViewById(R.id.name)).getText());
        System.out.println("number:       " + ((TextView) screen.findViewById(R.id.number)).getText());
        System.out.println("status:       " + ((TextView) screen.findViewById(R.id.status)).getText());
        System.out.println("notification: " + shadowOf(nm).getNotification(1789456).extras.getString(Notification.EXTRA_TITLE));
        controller.pause().stop().destroy();
    }
}
