/*
 * Robolectric tests for the letter-draw and countdown-timer screen of MainActivity. Each test
 * launches a fresh activity, clicks buttons by id and reads back texts, visibilities and
 * clickability. The timer tests replace the timer's SurfaceHolder with a proxy, so that the frames
 * drawn by its render thread can be recorded. They then wait on that thread, either by polling for
 * a frame or by joining it. The static lostCanvases counter is shared between a test and the
 * proxy, and has to be set before Start is clicked.
 */
package com.DorveMex.alphadice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Buttons that must be unclickable while the timer runs and clickable again once it is
     * stopped.
     */
    private static final int[] LOCKED_WHILE_RUNNING = {
            R.id.buttonAllLetters, R.id.buttonRemainingLetters, R.id.buttonResetLetters,
            R.id.buttonTimerReset, R.id.buttonTimerPlus, R.id.buttonTimerMinus};

    /**
     * setup() drives the activity through create, start and resume, so views and listeners exist
     * when this returns.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** R.java numbers letterA to letterZ in a row. */
    private static TextView letter(MainActivity activity, int index) {
        // For example, index 0 gives letterA and index 25 gives letterZ.
        return activity.findViewById(R.id.letterA + index);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A drawn letter is hidden with INVISIBLE, so this count is how many letters have been drawn
     * since the last reset.
     */
    private static int invisibleLetters(MainActivity activity) {
        int count = 0;
        for (int i = 0; i < 26; i++) {
            if (letter(activity, i).getVisibility() == View.INVISIBLE) count++;
        }
        return count;
    }

    /** How many next lockCanvas calls find the surface destroyed after the validity check. */
    private static volatile int lostCanvases;

    /**
     * Robolectric has no window surface, so the test is the Timer's host: a valid Surface, and a
     * Canvas over a Bitmap. Each posted frame is recorded as its text and its colour.
     */
    private static List<String> hostSurface(MainActivity.Timer timer) {
        // The render thread appends while the test thread reads and clears, so a copy-on-write
        // list avoids concurrent-modification failures.
        List<String> frames = new CopyOnWriteArrayList<>();
        // The timer checks that the surface is valid before locking a canvas, so this surface
        // always claims to be valid.
        Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        // A real 200 by 100 bitmap gives the timer's drawing calls a backing store without any
        // window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // A dynamic proxy implements SurfaceHolder with only three methods answered. Every other
        // method returns null.
        timer.holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface":
                            return surface;
                        case "lockCanvas":
                            // Post-decrement: with lostCanvases at 1, this call sees 1, returns
                            // null and leaves 0. The next call sees 0 and returns the canvas.
                            return lostCanvases-- > 0 ? null : canvas;
                        case "unlockCanvasAndPost":
                            // A frame is recorded only when it is posted, as the trimmed timer
                            // text plus "red" if the paint matches timer.red and "white"
                            // otherwise, such as "90 white".
                            frames.add(timer.timerText.trim() + " " + (timer.paint.getColor() == timer.red ? "red" : "white"));
                            return null;
                        default:
                            return null;
                    }
                });
        return frames;
    }

    /** The first frame comes after a second's sleep; a Stop before the loop begins draws none. */
    private static void awaitFrame(List<String> frames) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, and returns early once a frame
        // arrives. It never fails by itself; the caller's assertions do.
        for (int i = 0; i < 100 && frames.isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startsFromTheLauncherOnTheIdleScreenWithTheBanner() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent must resolve to MainActivity, and the same intent then starts it
        // below.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // A nonzero sound id shows that the chime was loaded during setup.
        assertTrue(activity.soundId != 0);

        LinearLayout mainLayout = activity.findViewById(R.id.mainLayout);
        // The banner must be the last child of the main layout.
        assertTrue(mainLayout.getChildAt(mainLayout.getChildCount() - 1) instanceof AdView);

        assertEquals("", text(activity, R.id.textViewResult));
        for (int i = 0; i < 26; i++) {
            assertEquals(String.valueOf((char) ('A' + i)), letter(activity, i).getText().toString());
            assertEquals(View.VISIBLE, letter(activity, i).getVisibility());
        }
        assertEquals("All Letters", text(activity, R.id.buttonAllLetters));
        assertEquals("Remaining Letters", text(activity, R.id.buttonRemainingLetters));
        assertEquals("Reset Letters", text(activity, R.id.buttonResetLetters));
        assertEquals("90", text(activity, R.id.timerTextView));
        RelativeLayout timerHolder = activity.findViewById(R.id.timerHolder);
        // The timer surface sits in timerHolder but starts hidden, while timerTextView shows the
        // 90-second default.
        assertTrue(timerHolder.indexOfChild(activity.timer) >= 0);
        assertEquals(View.INVISIBLE, activity.timer.getVisibility());
        assertEquals("Start", text(activity, R.id.buttonTimerStart));
        assertEquals("Reset", text(activity, R.id.buttonTimerReset));
        assertEquals("+30", text(activity, R.id.buttonTimerPlus));
        assertEquals("-30", text(activity, R.id.buttonTimerMinus));

        // Walks the rest of the lifecycle, including a second pause, so that teardown runs without
        // throwing.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void allLettersDrawsAnyLetterAndLeavesTheRemainingOnes() {
        MainActivity activity = launch();
        // One letter is drawn and hidden first, so the later All Letters draws can be checked not
        // to hide more.
        click(activity, R.id.buttonRemainingLetters);
        String drawn = text(activity, R.id.textViewResult);

        for (int i = 0; i < 20; i++) {
            click(activity, R.id.buttonAllLetters);
            assertTrue(text(activity, R.id.textViewResult).matches("[A-Z]"));
        }
        // After 20 All Letters draws, only the letter from the Remaining Letters draw is still
        // hidden.
        assertEquals(1, invisibleLetters(activity));
        assertEquals(View.INVISIBLE, letter(activity, drawn.charAt(0) - 'A').getVisibility());
    }

    @Test
    public void remainingLettersDrawsEachLetterOnceThenToastsAndLocks() {
        MainActivity activity = launch();
        Set<String> drawn = new HashSet<>();
        for (int i = 1; i <= 26; i++) {
            click(activity, R.id.buttonRemainingLetters);
            String result = text(activity, R.id.textViewResult);
            // HashSet.add returns false on a repeat, so any duplicate draw among the 26 fails
            // here.
            assertTrue(drawn.add(result));
            assertEquals(View.INVISIBLE, letter(activity, result.charAt(0) - 'A').getVisibility());
            assertEquals(i, invisibleLetters(activity));
        }
        String last = text(activity, R.id.textViewResult);

        // A 27th draw must toast, lock the button and leave the last result on screen.
        click(activity, R.id.buttonRemainingLetters);
        assertEquals("No letters remain!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.buttonRemainingLetters).isClickable());
        assertEquals(last, text(activity, R.id.textViewResult));
        assertEquals(26, invisibleLetters(activity));
    }

    @Test
    public void resetLettersBringsBackAllLettersAndTheDraw() {
        MainActivity activity = launch();
        // 26 draws empty the pool and the 27th locks the button, so the reset is tested from the
        // locked state.
        for (int i = 0; i < 27; i++) {
            click(activity, R.id.buttonRemainingLetters);
        }

        click(activity, R.id.buttonResetLetters);
        assertEquals(0, invisibleLetters(activity));
        assertTrue(activity.findViewById(R.id.buttonRemainingLetters).isClickable());

        click(activity, R.id.buttonRemainingLetters);
        assertEquals(1, invisibleLetters(activity));
        assertEquals(View.INVISIBLE, letter(activity, text(activity, R.id.textViewResult).charAt(0) - 'A').getVisibility());
    }

    @Test
    public void plusAddsThirtySeconds() {
        MainActivity activity = launch();
        click(activity, R.id.buttonTimerPlus);
        // 90 plus 30 gives 120, both on screen and in timeRemaining.
        assertEquals("120", text(activity, R.id.timerTextView));
        assertEquals(120, activity.timer.timeRemaining);
    }

    @Test
    public void minusTakesThirtySecondsButNeverBelowThirty() {
        MainActivity activity = launch();
        // 90 becomes 60, then 30. The third click would go to 0, so it is refused with a toast and
        // the value stays at 30.
        click(activity, R.id.buttonTimerMinus);
        assertEquals("60", text(activity, R.id.timerTextView));
        assertEquals(60, activity.timer.timeRemaining);
        click(activity, R.id.buttonTimerMinus);
        assertEquals("30", text(activity, R.id.timerTextView));

        click(activity, R.id.buttonTimerMinus);
        assertEquals("Time cannot be less than 30 seconds.", ShadowToast.getTextOfLatestToast());
        assertEquals("30", text(activity, R.id.timerTextView));
        assertEquals(30, activity.timer.timeRemaining);
    }

    @Test
    public void startLocksAndCountsDownToTheChimeAndStopUnlocks() throws InterruptedException {
        MainActivity activity = launch();
        MainActivity.Timer timer = activity.timer;
        List<String> frames = hostSurface(timer);

        click(activity, R.id.buttonTimerStart);
        assertEquals("Stop", text(activity, R.id.buttonTimerStart));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timerTextView).getVisibility());
        assertEquals(View.VISIBLE, timer.getVisibility());
        for (int id : LOCKED_WHILE_RUNNING) {
            assertFalse(activity.findViewById(id).isClickable());
        }

        // Waiting for a frame makes sure the render loop has started, so this Stop ends a running
        // thread.
        awaitFrame(frames);
        click(activity, R.id.buttonTimerStart);
        // Checked right after the click, so Stop must leave the render thread finished before it
        // returns.
        assertFalse(timer.renderThread.isAlive());
        assertEquals("Start", text(activity, R.id.buttonTimerStart));
        for (int id : LOCKED_WHILE_RUNNING) {
            assertTrue(activity.findViewById(id).isClickable());
        }

        assertEquals("90 white", frames.get(0));
        frames.clear();
        // Starting from 1 second with one lost canvas: nothing is posted for the null canvas, yet
        // both 1 and 0 must still appear, in red, and then the chime must play.
        timer.setTimeRemaining(1);
        lostCanvases = 1;
        click(activity, R.id.buttonTimerStart);
        // Joins for up to 10 seconds. The countdown has to end on its own, because no Stop is
        // clicked.
        timer.renderThread.join(10000);
        assertFalse(timer.renderThread.isAlive());
        assertEquals(Arrays.asList("1 red", "0 red"), frames);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.chimes));

        // After the countdown has ended by itself, one more click must still leave the button
        // reading Start and Reset clickable.
        click(activity, R.id.buttonTimerStart);
        assertEquals("Start", text(activity, R.id.buttonTimerStart));
        assertTrue(activity.findViewById(R.id.buttonTimerReset).isClickable());
    }

    @Test
    public void resetShowsTheStartingTimeAgain() throws InterruptedException {
        MainActivity activity = launch();
        List<String> frames = hostSurface(activity.timer);
        click(activity, R.id.buttonTimerPlus);
        click(activity, R.id.buttonTimerStart);
        // The first frame comes after a second's sleep, so at least one tick has run before Stop,
        // and the time is below 120.
        awaitFrame(frames);
        click(activity, R.id.buttonTimerStart);
        assertTrue(activity.timer.timeRemaining < 120);

        // Reset restores the time set before Start (120 here, after +30), not the 90 default, and
        // swaps the text view back in for the surface.
        click(activity, R.id.buttonTimerReset);
        assertEquals("120", text(activity, R.id.timerTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timerTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.timer.getVisibility());
        assertEquals(120, activity.timer.timeRemaining);
    }
}
