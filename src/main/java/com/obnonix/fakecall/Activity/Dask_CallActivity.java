/*
 * Fakes an incoming phone call screen from its launch extras. It wakes the device and shows over
 * the lock screen, plays a ringtone, deletes the alarm that triggered it from the database and
 * posts a notification. A centred slider answers when dragged below 11 and declines when dragged
 * above 89; if neither happens within 15 s, a posted runnable ends the call. Answering starts a
 * repeating timer and reveals the call buttons, while the end button, decline and timeout each
 * show "Call Ended" and close after a delay. The notification id 1789456 and the builder field are
 * shared by the notification methods, and showNotification must run before updateNotification.
 */
package com.obnonix.fakecall.Activity;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obnonix.fakecall.Database.Dask_MyDatabase;
import com.obnonix.fakecall.Model.Dask_Slider;
import com.obnonix.fakecall.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class Dask_CallActivity extends Dask_FcActionBarActivity implements SensorEventListener {
    TextView status, number, name, duration;
    Sensor mProximity;
    ImageView image, img, answerImage, declineImage;
    MediaPlayer ringIt;
    LinearLayout buttonsLayout;
    Uri ringtoneUri;
    String callerName, callerNo, picData, ringtone, photo;
    Dask_Slider call;
    FancyButton dialer, speaker, end, mute, hold;
    int colorPrimary = Color.parseColor("#555555");
    int colorPrimaryDark = Color.parseColor("#000000");
    int animationTimes;
    /**
     * Delay in ms before AutoEndRunnable ends an unanswered call; onCreate sets it to 15000.
     */
    long time;
    PowerManager.WakeLock wakeLock;
    SensorManager mSensorManager;
    /**
     * Only the mute, speaker and hold listeners read or flip these, to pick the next icon or
     * status text; nothing in this class changes real audio from them.
     */
    boolean muted, speakerState, held;
    /**
     * Runs only the auto-end timeout; onCreate replaces this instance before posting, and
     * answering or any close path removes endRunnable from it.
     */
    Handler endHandler = new Handler();
    Runnable endRunnable;
    /**
     * Set only when a ringtoneuri extra is given; otherwise ringIt plays the default ringtone
     * instead.
     */
    private Ringtone ringTone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the screen appear over the lock screen, dismiss the keyguard and
        // switch the display on when the call starts.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.obnonix_activity_call);

        // The extras must carry name and photo strings, since the equals checks below would throw
        // on a null value.
        Bundle extra = this.getIntent().getExtras();
        callerName = extra.getString("name");
        callerNo = extra.getString("number");
        picData = extra.getString("photo");
        ringtone = extra.getString("ringtoneuri");
        animationTimes = 0;
        time=15000;
        muted =false;
        speakerState = false;
        held = false;

        status = findViewById(R.id.status);
        number = findViewById(R.id.number);
        name = findViewById(R.id.name);
        duration = findViewById(R.id.duration);
        image = findViewById(R.id.image);
        buttonsLayout = findViewById(R.id.buttonsLayout);

        Typeface fontFamily = Typeface.createFromAsset(getAssets(), "light.ttf");
        name.setTypeface(fontFamily);
        number.setTypeface(fontFamily);
        duration.setTypeface(fontFamily);

        // For an empty or "unknown"/"Unknown" name the two fields swap, so the number shows in the
        // large name view and the placeholder goes to the number view.
        if (callerName.equals("") || callerName.equals("unknown") || callerName.equals("Unknown")) {
            number.setText(callerName);
            name.setText(callerNo);
        } else{
            name.setText(callerName);
            number.setText(callerNo);
        }

        // The string "false" marks a missing photo and collapses the image view; any other value
        // is handed to Glide as the source to load.
        if(picData.equals("false")){
            image.setVisibility(View.GONE);
        }else{
            Glide.with(this).load(picData).into(image);
        }

        // Deletes the stored alarm whose id arrived in the extras; a missing id reads as 0 from
        // the Bundle.
        Dask_MyDatabase db = new Dask_MyDatabase(this,null);
        db.deleteAlarm(extra.getInt("id"));

        // Creates the builder that updateNotification later reuses, so it has to run here before
        // any answer can happen.
        showNotification();

        dialer = findViewById(R.id.dialer);
        speaker = findViewById(R.id.speaker);
        end = findViewById(R.id.end);
        mute = findViewById(R.id.mute);
        hold = findViewById(R.id.hold);

        // Bottom padding scales with display height against a 1280-pixel design: 36 becomes 54 px
        // on a 1920-pixel-tall screen.
        buttonsLayout.setPadding(0, 0, 0, getH(36));

        // Exactly one of ringTone and ringIt is created here and the other stays null, so every
        // later stop or isPlaying call on them either checks for null or sits inside a try block
        // that logs and continues.
        try{
            // A ringtoneuri extra plays through Ringtone; without one, the default ringtone plays
            // through MediaPlayer. If either fails, the extras are logged and the screen carries
            // on silently.
            if (ringtone!=null){
                ringtoneUri = Uri.parse(ringtone);
                ringTone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                ringTone.play();
            }
            else{
                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringIt = MediaPlayer.create(Dask_CallActivity.this, defaultRingtoneUri);
                ringIt.start();

            }
        }catch(Exception e){
            Log.i("Excepation", "Error-->" + extra.toString());
        }

        call = findViewById(R.id.call);
        answerImage = findViewById(R.id.answerImage);
        declineImage = findViewById(R.id.declineImage);

        // The thumb starts at 50, inside the 11 to 89 dead zone, so this call triggers neither
        // answer nor decline in SliderChangeListener.
        call.setProgress(50);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The proximity wake lock blanks the screen while the sensor is covered; it is taken only
        // on API 21+ when the device supports that level. Because it is not reference-counted, one
        // release drops it, and the repeated releases in the close paths do not unbalance a count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "new wakelock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }

        // end the call automatically if it is not answered within `time` ms

        endRunnable =new AutoEndRunnable();

        endHandler = new Handler();
        endHandler.postDelayed(endRunnable, time);


        call.setOnTouchListener(new SliderTouchListener());

        call.setOnSeekBarChangeListener(new SliderChangeListener());

        // Button sizes come from a 720-pixel-wide design through getW: the dialer is 100 with no
        // margin, the three small buttons are 100 with a left margin of 24, and the end button is
        // 112.
        LinearLayout.LayoutParams PbuttParams = new LinearLayout.LayoutParams(getW(100), getW(100));
        PbuttParams.setMargins(0, 0, 0, 0);
        dialer.setLayoutParams(PbuttParams);

        LinearLayout.LayoutParams pbuttParams = new LinearLayout.LayoutParams(getW(100), getW(100));
        pbuttParams.setMargins(getW(24),0,0,0);
        speaker.setLayoutParams(pbuttParams);
        mute.setLayoutParams(pbuttParams);
        hold.setLayoutParams(pbuttParams);

        LinearLayout.LayoutParams LbuttParams = new LinearLayout.LayoutParams(getW(112), getW(112));
        LbuttParams.setMargins(getW(24), 0, 0, 0);
        end.setLayoutParams(LbuttParams);
        end.setOnClickListener(new EndClickListener());
        mute.setOnClickListener(new MuteClickListener());
        speaker.setOnClickListener(new SpeakerClickListener());
        hold.setOnClickListener(new HoldClickListener());

    }

    /**
     * Scales a length from a 720-pixel-wide design to the display width and rounds it; on a
     * 1080-wide screen f is 1.5, so getW(100) returns 150.
     */
    public int getW(int i){
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        float f = (float) width / 720;
        return Math.round(i * f);
    }

    /**
     * Same scaling against a 1280-pixel-tall design; on a 1920-tall screen f is 1.5, so getH(36)
     * returns 54.
     */
    public int getH(int i){
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        float f = (float) height / 1280;
        return Math.round(i * f);
    }

    public void showNotification(){
        // Tapping the notification reopens this activity with name, number and photo only. With no
        // ringtoneuri it falls back to the default ringtone, and with no id it deletes alarm 0.
        Intent i = new Intent(this, Dask_CallActivity.class);
        i.putExtra("name", callerName);
        i.putExtra("number", callerNo);
        i.putExtra("photo", picData);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call replace the extras of the
        // existing pending intent rather than add another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new Notification.Builder(this);
        builder.setContentTitle("Incoming Call").setContentText("There's a call for you");
        builder.setSmallIcon(R.drawable.call_notification);
        builder.setAutoCancel(false);
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(1789456, builder.build());
    }

    Notification.Builder builder;

    /**
     * Rewrites the title and text on the builder from showNotification and reposts under the same
     * id, replacing the incoming-call notification in place.
     */
    public void updateNotification(){
        builder.setContentTitle("Ongoing Call");
        builder.setContentText("You are connected to a call");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(1789456, builder.build());
    }

    /**
     * Used by the timeout, decline and end paths; onDestroy cancels the same id again.
     */
    public void deleteNotification(){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1789456);
    }

    /**
     * Drives updateTimer; EndClickListener and onDestroy stop the timer through this field.
     */
    Handler handler = new Handler();
    int hours = 0, mins = 0, secs = 0;
    long MillisecondTime, StartTime = 0L, TimeBuff = 0L, UpdateTime = 0L;
    /**
     * Recomputes the elapsed time since StartTime and reposts itself with no delay, so it runs on
     * every main-loop turn until removed. For 3725000 ms, secs is 3725, mins 62 and hours 1, then
     * mins becomes 2 and secs 5, giving "01:02:05". Under an hour, only minutes and seconds show,
     * such as "01:05" for 65000 ms.
     */
    public Runnable updateTimer = new Runnable() {
        public void run() {
            MillisecondTime = SystemClock.uptimeMillis() - StartTime;
            UpdateTime = TimeBuff + MillisecondTime;
            secs = (int) (UpdateTime / 1000);
            mins = secs / 60;
            hours = mins / 60;
            mins = mins % 60;
            secs = secs % 60;
            String time = (hours == 0) ? String.format("%02d", mins) + ":" + String.format("%02d", secs) : String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
            duration.setText(time);
            handler.postDelayed(this, 0);
        }

    };



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Whichever ringtone plays, the wake lock and the auto-end and timer callbacks all end
        // with the screen, so a screen that is recreated starts them afresh.
        try {
            if(ringIt.isPlaying()){
                ringIt.stop();
            }
        }catch (Exception e){
            Log.i("Exception","e-->"+e.toString());
        }
        if (ringTone != null) {
            ringTone.stop();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        endHandler.removeCallbacks(endRunnable);
        handler.removeCallbacks(updateTimer);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1789456);
    }

    @Override
    public void onBackPressed() {
        try {
            if( call.getVisibility() == View.VISIBLE && ringIt.isPlaying()){
                ringIt.stop();
            }
        }catch (Exception e){
            Log.i("Exception","e-->"+e.toString());
        }
        if (call.getVisibility() == View.VISIBLE && ringTone != null) {
            ringTone.stop();
        }
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Both sensor callbacks are empty, and this class never registers the listener; screen-off on
     * proximity comes from the wake lock instead.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Swaps the slider visuals while the thumb is held. Pressing on the thumb shows the answer and
     * decline targets and hides the loading circle, and releasing restores them.
     */
    class SliderTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Only a press inside the thumb's bounds counts, so touching the track elsewhere
                // neither reveals the targets nor silences the ringtone.
                if (call.getThumb().getBounds().contains((int) event.getX(), (int) event.getY())) {
                    answerImage.setVisibility(View.VISIBLE);
                    declineImage.setVisibility(View.VISIBLE);
                    call.setThumb(getResources().getDrawable(R.drawable.thumb_pressed));
                    findViewById(R.id.loadingCircle).setVisibility(View.INVISIBLE);
                    try {
                        ringTone.stop();
                    } catch (Exception e) {
                  e.printStackTrace();
                    }

                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if(call.getProgress()!=0 || call.getProgress()!=100) {
                    // Release snaps the thumb back to 50; if the drag already crossed 11 or 89,
                    // SliderChangeListener has hidden and disabled the slider by then.
                    call.setProgress(50);
                    answerImage.setVisibility(View.GONE);
                    declineImage.setVisibility(View.GONE);
                    call.setThumb(getResources().getDrawable(R.drawable.thumb));
                    findViewById(R.id.loadingCircle).setVisibility(View.VISIBLE);
                    try {
                        ringTone.stop();
                    } catch (Exception e) {
                e.printStackTrace();
                    }
                }
            }
            // Returning false lets the SeekBar handle the event too, so dragging still moves the
            // thumb and fires SliderChangeListener.
            return false;
        }
    }

    /**
     * Timeout path: stops the ringtone, shows "Call Ended" and drops the notification and wake
     * lock, then after 2 s goes home and finishes.
     */
    class AutoEndRunnable implements Runnable {

        @Override
        public void run() {
            try {
                ringIt.stop();
            }catch (Exception e){
                Log.d("MyLogUnique","error is ->"+e.toString());
            }
            if (ringTone != null) {
                ringTone.stop();
            }
            answerImage.setVisibility(View.GONE);
            declineImage.setVisibility(View.GONE);
            // Disabling and hiding the slider keeps a late drag from answering a call that has
            // already ended.
            call.setEnabled(false);
            call.setVisibility(View.GONE);
            findViewById(R.id.loadingCircle).setVisibility(View.GONE);
            status.setText("Call Ended");
            deleteNotification();
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This local Handler shadows the timer field, so the close runnable posted on it is
            // not among the callbacks onDestroy removes.
            Handler handler = new Handler();
            handler.postDelayed(new CloseAfterTimeoutRunnable(), 2000);

        }

        /**
         * Releases the wake lock again, goes to the home screen, drops the auto-end callback and
         * finishes, which leads into onDestroy's cleanup.
         */
        class CloseAfterTimeoutRunnable implements Runnable {

            @Override
            public void run() {
                if (wakeLock != null) {
                    wakeLock.release();
                }
                Log.d("MyLog", "111");
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                endHandler.removeCallbacks(endRunnable);
                finish();
            }
        }

    }

    /**
     * Reacts to the slider position: below 11 answers and above 89 declines. Anything in between
     * does nothing, so small drags and the reset to 50 are ignored.
     */
    class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress < 11) {
                try {
                    ringIt.stop();
                }catch (Exception e){
                    Log.d("MyLogUnique","error is ->"+e.toString());
                }
                // Disabling the slider stops further drags from re-entering this branch during the
                // 1 s delay.
                call.setEnabled(false);
                declineImage.setVisibility(View.GONE);
                answerImage.setBackgroundResource(R.drawable.thumb_pressed);
                // The answer target fades over 1000 ms, matching the delay before
                // CallInProgressRunnable switches to the in-call view.
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(answerImage, "alpha", 1f, 0f);
                fadeOut.setDuration(1000);
                fadeOut.start();
                call.setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(new CallInProgressRunnable(), 1000);
            } else if (progress > 89) {
                try {
                    ringIt.stop();
                }catch (Exception e){
                    Log.d("MyLogUnique","error is ->"+e.toString());
                }
                call.setVisibility(View.GONE);
                answerImage.setVisibility(View.GONE);
                call.setEnabled(false);
                declineImage.setBackgroundResource(R.drawable.thumb_pressed);
                status.setText("Call Ended");
                deleteNotification();
                Handler handler = new Handler();
                handler.postDelayed(new CloseAfterDeclineRunnable(), 1000);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Same close sequence as the timeout path, run 1 s after a decline.
         */
        class CloseAfterDeclineRunnable implements Runnable {

            @Override
            public void run() {
                if (wakeLock != null) {
                    wakeLock.release();
                }
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                endHandler.removeCallbacks(endRunnable);
                finish();
            }

        }

        class CallInProgressRunnable implements Runnable {

            @Override
            public void run() {
                // StartTime has to be set before the first tick, since updateTimer measures the
                // elapsed time from it.
                StartTime = SystemClock.uptimeMillis();
                handler.postDelayed(updateTimer, 0);
                // Removing the auto-end here keeps an answered call from being cut off when the 15
                // s timeout comes due.
                endHandler.removeCallbacks(endRunnable);
                duration.setVisibility(View.VISIBLE);
                status.setText("Call In Progress");
                updateNotification();
                answerImage.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                // The call buttons slide up 200 px into place over 1000 ms.
                ObjectAnimator moveIn = ObjectAnimator.ofFloat(buttonsLayout, "translationY", 200f, 0f);
                moveIn.setDuration(1000);
                moveIn.start();
            }

        }
    }

    /**
     * Stops the call timer, hides the controls and centres the end button by clearing its margin.
     * It also makes the button unclickable so a second tap cannot post a second close.
     */
    class EndClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            status.setText("Call Ended");
            duration.setVisibility(View.GONE);

            dialer.setVisibility(View.GONE);
            speaker.setVisibility(View.GONE);
            mute.setVisibility(View.GONE);
            hold.setVisibility(View.GONE);

            end.setClickable(false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) end.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            end.setLayoutParams(params);
            // This uses the timer field; the local handler declared below only shadows it from
            // that line on.
            handler.removeCallbacks(updateTimer);
            deleteNotification();
            // The catch covers a wakeLock that was never created because the device lacks the
            // proximity level.
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Handler handler = new Handler();
            handler.postDelayed(new CloseAfterEndRunnable(), 2000);

        }

        /**
         * Same close sequence as the other paths, run 2 s after the end tap.
         */
        class CloseAfterEndRunnable implements Runnable {

            @Override
            public void run() {
                if (wakeLock != null) {
                    wakeLock.release();
                }
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                endHandler.removeCallbacks(endRunnable);
                finish();
            }

        }
    }

    /**
     * Each tap flips muted and swaps the icon; no audio state is changed.
     */
    class MuteClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (muted ){
                mute.setIconResource(R.drawable.mute);
                muted = false;
            } else {
                mute.setIconResource(R.drawable.unmute);
                muted = true;
            }
        }
    }


    /**
     * Each tap flips speakerState and swaps the icon only.
     */
    class SpeakerClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (speakerState) {
                speaker.setIconResource(R.drawable.speaker);
                speakerState = false;
            } else {
                speaker.setIconResource(R.drawable.speaker_off);
                speakerState = true;
            }
        }
    }

    /**
     * Toggles the status text between hold and in progress; the duration timer keeps running while
     * the call is held.
     */
    class HoldClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (held){
                status.setText("Call In Progress");
                held = false;
            }else{
                status.setText("Call On Hold");
                held = true;
            }
        }
    }

}
