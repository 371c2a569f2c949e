/*
 * Drives Dask_CallActivity under Robolectric. open registers media info for the ringtone so the
 * shadow media player can prepare it, builds the launch intent with the receiver's extras, and
 * runs the activity until visible. Tests then read views, the notification posted under id
 * 1789456, and the private ringTone field, stepping the main looper and shadow clock to reach
 * timed states. Rows are put in and read back through Dask_ReceiversTest's helpers, against the
 * same database the activity uses. close tears down any activity a test left alive.
 */
package com.obnonix.fakecall.Activity;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obnonix.fakecall.Model.Dask_ReceiversTest;
import com.obnonix.fakecall.Model.Dask_SquareImageView;
import com.obnonix.fakecall.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Dask_CallActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Dask_CallActivity> controller;
    Dask_CallActivity screen;

    /**
     * Passed as the chosen ringtone. With it, the screen plays through the ringTone field and
     * ringIt stays null, as the Unknown-caller test checks.
     */
    static final Uri CHOSEN = Uri.parse("content://media/internal/audio/media/7");

    /** Opens the call screen as Dask_CallReceiver does, with the ringtone the device has. */
    private void open(String name, String photo, Uri ringtone, int id) {
        // With a chosen ringtone the ring stream is set to its maximum before opening; with null
        // the volume is left as it is.
        if (ringtone != null) {
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        }
        // Media info is registered under the URI the screen will play. MediaInfo(30000, 0) gives a
        // 30 s duration and no preparation delay.
        Uri ring = ringtone != null ? ringtone : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // ringtoneuri is null when no ringtone is given, which is how the tests reach the
        // default-ringtone path that uses ringIt.
        Intent intent = new Intent(app, Dask_CallActivity.class).putExtra("name", name).putExtra("number", "555 0100")
                .putExtra("photo", photo).putExtra("id", id)
                .putExtra("ringtoneuri", ringtone == null ? null : ringtone.toString());
        // Runs the launch lifecycle through visible(), so the window is attached; the slider's
        // width and thumb bounds used by touch() depend on it.
        controller = Robolectric.buildActivity(Dask_CallActivity.class, intent).create().start().postCreate(null).resume().visible();
        // Runs the main-looper tasks that startup posted before any view or the notification is
        // read.
        shadowOf(getMainLooper()).idle();
        screen = controller.get();
    }

    @After
    public void close() {
        // screen is null when a test never opened it, as in photoViewMeasuresSquare. It is already
        // destroyed when a test ended it itself, so the lifecycle is not driven a second time.
        if (screen == null || screen.isDestroyed()) return;
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String notificationTitle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1789456);
        // Returns null when nothing is posted under that id; the ended-call tests assert this.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private android.media.Ringtone ringTone() throws Exception {
        // Reflection is used because ringTone is a private field of the activity.
        java.lang.reflect.Field ringTone = Dask_CallActivity.class.getDeclaredField("ringTone");
        ringTone.setAccessible(true);
        return (android.media.Ringtone) ringTone.get(screen);
    }

    private Drawable.ConstantState drawable(int id) {
        // Each getDrawable call returns a new Drawable, but loads of the same resource share one
        // ConstantState, so the tests compare states with assertSame.
        return app.getDrawable(id).getConstantState();
    }

    private void touch(int action, float x) {
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): y is always the
        // thumb's vertical centre, so only x moves the touch.
        screen.call.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, screen.call.getThumb().getBounds().centerY(), 0));
    }

    private void slideTo(float x) {
        // The press starts on the thumb because the slider ignores a press elsewhere (see the last
        // test). No ACTION_UP is sent. x = 0 answers and x = width declines.
        touch(MotionEvent.ACTION_DOWN, screen.call.getThumb().getBounds().centerX());
        touch(MotionEvent.ACTION_MOVE, x);
    }

    /** Steps the main looper one task at a time: once answered, the timer reposts itself at once. */
    private void stepUntil(BooleanSupplier done) {
        // The 20000-task cap turns a condition that never holds into an assertion failure instead
        // of an endless loop.
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++) shadowOf(getMainLooper()).runOneTask();
        assertTrue(done.getAsBoolean());
    }

    private void answer() {
        slideTo(0);
        stepUntil(() -> text(R.id.status).equals("Call In Progress"));
    }

    /**
     * finished tells whether the screen also finished after starting the home intent; Back goes
     * home but leaves it open.
     */
    private void assertWentHomeAndFinished(boolean finished) {
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(finished, screen.isFinishing());
    }

    @Test
    public void showsCallerDeletesItsAlarmPostsNotificationAndRings() {
        // Two rows are stored and the screen opens with id 1, so only row 2 should remain. Photo
        // "false" hides the image, and with no ringtone the default one plays through ringIt.
        Dask_ReceiversTest.insert(app, 1, "Jane", "07 30 05 Jan 2027", "Call");
        Dask_ReceiversTest.insert(app, 2, "Bob", "08 30 05 Jan 2027", "Call");
        open("Jane", "false", null, 1);
        assertEquals("Jane", text(R.id.name));
        assertEquals("555 0100", text(R.id.number));
        assertEquals(GONE, visibility(R.id.image));
        assertEquals(List.of(2), Dask_ReceiversTest.storedIds(app));
        assertEquals("Incoming Call", notificationTitle());
        assertTrue(screen.ringIt.isPlaying());
    }

    @Test
    public void unknownCallerShowsNumberAsNamePhotoAndChosenRingtone() throws Exception {
        // For an "Unknown" caller the screen swaps the fields: the number goes in the name view
        // and "Unknown" in the number view.
        open("Unknown", new File("src/main/res/drawable/thumb.png").getAbsolutePath(), CHOSEN, 0);
        assertEquals("555 0100", text(R.id.name));
        assertEquals("Unknown", text(R.id.number));
        assertTrue(ringTone().isPlaying());
        assertNull(screen.ringIt);
        // Waits up to 100 × 50 ms = 5 s, idling the main looper each time, until the photo's
        // drawable is set.
        for (int i = 0; i < 100 && screen.image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(VISIBLE, visibility(R.id.image));
        assertNotNull(screen.image.getDrawable());
    }

    @Test
    public void photoViewMeasuresSquare() {
        Dask_SquareImageView view = new Dask_SquareImageView(app);
        // The spec is 120 wide and 40 high, both exact; the square view takes the width for both
        // sides, giving 120 × 120.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void answeringStopsRingingAndCountsTheCall() {
        open("Jane", "false", null, 1);
        // Ringing stops at once on the slide, while the status change arrives later through the
        // looper.
        slideTo(0);
        assertFalse(screen.ringIt.isPlaying());
        stepUntil(() -> text(R.id.status).equals("Call In Progress"));
        assertEquals(VISIBLE, visibility(R.id.buttonsLayout));
        assertEquals("Ongoing Call", notificationTitle());
        // Answering removes the pending auto-end callback, so an answered call does not end by
        // itself.
        assertFalse(screen.endHandler.hasCallbacks(screen.endRunnable));
        stepUntil(() -> visibility(R.id.duration) == VISIBLE && text(R.id.duration).equals("00:00"));
        // Moving the clock 1 s turns 00:00 into 00:01; under an hour the format is mm:ss.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        stepUntil(() -> text(R.id.duration).equals("00:01"));
        // Sets uptime to StartTime + 3,725,000 ms. That is 3725 s = 1 h 2 min 5 s, shown as
        // 01:02:05 once past an hour.
        ShadowSystemClock.advanceBy(Duration.ofMillis(screen.StartTime + 3725_000 - SystemClock.uptimeMillis()));
        stepUntil(() -> text(R.id.duration).equals("01:02:05"));
        controller.pause().stop().destroy();
        // Destroying the screen must remove the repeating timer callback.
        assertFalse(screen.handler.hasCallbacks(screen.updateTimer));
    }

    @Test
    public void closingTheRingingScreenStopsRingtoneWakeLockAndAutoEnd() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The proximity wake-lock level is marked supported so the screen takes that lock while
        // ringing.
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        open("Jane", "false", CHOSEN, 1);
        assertTrue(screen.wakeLock.isHeld());
        controller.pause().stop().destroy();
        assertFalse(ringTone().isPlaying());
        assertFalse(screen.wakeLock.isHeld());
        // Closing before answering must stop the ringtone, release the lock and drop the auto-end
        // callback.
        assertFalse(screen.endHandler.hasCallbacks(screen.endRunnable));
    }

    @Test
    public void decliningEndsTheCallAndGoesHome() {
        open("Jane", "false", null, 1);
        // A slide to the right end declines: the status changes and the notification is cancelled
        // at once. Going home waits for 1 s of looper time.
        slideTo(screen.call.getWidth());
        assertEquals("Call Ended", text(R.id.status));
        assertNull(notificationTitle());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertWentHomeAndFinished(true);
    }

    @Test
    public void unansweredCallEndsAfter15Seconds() throws Exception {
        open("Jane", "false", CHOSEN, 1);
        // After 15 s with no answer the screen ends by itself: it stops the ringtone, hides the
        // slider and cancels the notification. Two more seconds go home and finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Call Ended", text(R.id.status));
        assertFalse(ringTone().isPlaying());
        assertEquals(GONE, visibility(R.id.call));
        assertNull(notificationTitle());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertWentHomeAndFinished(true);
    }

    @Test
    public void inCallButtonsToggleAndEndGoesHome() {
        open("Jane", "false", null, 1);
        answer();
        // Each button toggles on two clicks. mute and unmute, then speaker_off and speaker, swap
        // the top compound drawable (index 1). Hold switches the status between "Call On Hold" and
        // "Call In Progress".
        screen.mute.performClick();
        assertSame(drawable(R.drawable.unmute), screen.mute.getCompoundDrawables()[1].getConstantState());
        screen.mute.performClick();
        assertSame(drawable(R.drawable.mute), screen.mute.getCompoundDrawables()[1].getConstantState());
        screen.speaker.performClick();
        assertSame(drawable(R.drawable.speaker_off), screen.speaker.getCompoundDrawables()[1].getConstantState());
        screen.speaker.performClick();
        assertSame(drawable(R.drawable.speaker), screen.speaker.getCompoundDrawables()[1].getConstantState());
        screen.hold.performClick();
        assertEquals("Call On Hold", text(R.id.status));
        screen.hold.performClick();
        assertEquals("Call In Progress", text(R.id.status));

        // Ending hides the in-call buttons, makes end unclickable, stops the timer and cancels the
        // notification. Home and finish come after the clock has moved 2 s.
        screen.end.performClick();
        assertEquals("Call Ended", text(R.id.status));
        assertEquals(GONE, visibility(R.id.mute));
        assertFalse(screen.end.isClickable());
        assertFalse(screen.handler.hasCallbacks(screen.updateTimer));
        assertNull(notificationTitle());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        stepUntil(screen::isFinishing);
        assertWentHomeAndFinished(true);
    }

    @Test
    public void backGoesHomeWithoutFinishingAndStopsRinging() {
        open("Jane", "false", null, 1);
        // Back is sent as a down then an up event; the screen goes home, stays unfinished, and
        // stops ringing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertWentHomeAndFinished(false);
        assertFalse(screen.ringIt.isPlaying());
    }

    @Test
    public void sliderMovesOnlyFromTheThumbAndSnapsBack() {
        open("Jane", "false", null, 1);
        // A press at the right edge, away from the centred thumb, is ignored: progress stays at 50
        // and the answer hint stays hidden.
        touch(MotionEvent.ACTION_DOWN, screen.call.getWidth() - 1);
        assertEquals(50, screen.call.getProgress());
        assertEquals(GONE, visibility(R.id.answerImage));

        // A press on the thumb shows both hints, hides the loading circle and switches to the
        // pressed thumb.
        touch(MotionEvent.ACTION_DOWN, screen.call.getThumb().getBounds().centerX());
        assertEquals(VISIBLE, visibility(R.id.answerImage));
        assertEquals(VISIBLE, visibility(R.id.declineImage));
        assertEquals(INVISIBLE, visibility(R.id.loadingCircle));
        assertSame(drawable(R.drawable.thumb_pressed), screen.call.getThumb().getConstantState());
        // Releasing without a move snaps the thumb back to 50 and restores the plain thumb, and
        // does not answer even at x = 0.
        touch(MotionEvent.ACTION_UP, 0);
        assertEquals(50, screen.call.getProgress());
        assertEquals(GONE, visibility(R.id.answerImage));
        assertEquals(GONE, visibility(R.id.declineImage));
        assertSame(drawable(R.drawable.thumb), screen.call.getThumb().getConstantState());
    }
}
