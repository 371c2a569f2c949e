/*
 * Turns a scheduled call broadcast into an on-screen fake call: it toasts the alarm's date string,
 * then starts Dask_CallActivity with the contact extras copied across.
 */
package com.obnonix.fakecall.Model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obnonix.fakecall.Activity.Dask_CallActivity;

public class Dask_CallReceiver extends BroadcastReceiver {
    String ringtone;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        Toast.makeText(context,extras.getString("date"), Toast.LENGTH_LONG).show();
        Intent i = new Intent(context, Dask_CallActivity.class);
        // NEW_TASK is needed because the activity is started from a receiver's context, not from
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra("name", extras.getString("name"));
        i.putExtra("number", extras.getString("number"));
        i.putExtra("photo", extras.getString("photo"));
        // Intents built by Dask_BootReceiver carry no "ringtoneuri", so this passes null for them.
        i.putExtra("ringtoneuri", extras.getString("ringtoneuri"));
        // getInt gives 0 when "id" is absent.
        i.putExtra("id", extras.getInt("id"));
        i.putExtra("dif","dif");
        context.startActivity(i);

    }
}
