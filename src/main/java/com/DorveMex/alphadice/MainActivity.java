/*
 * Runs one full-screen screen that draws random letters and counts down a timer, with a banner ad
 * added below the layout. onCreate wires every button to shared state: the letter views and the
 * remaining-flags array captured by the listeners, plus activity fields for the timer length, its
 * label and the running mode. Remaining-letter draws mark a letter used and hide its view until
 * the reset button restores all 26, while all-letter draws ignore that state. The inner
 * SurfaceView timer counts down on its own thread. The start button starts that thread through
 * resume(), and the stop button or onDestroy ends it through pause(). At zero the thread plays the
 * sound loaded into the shared pool.
 */
package com.DorveMex.alphadice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class MainActivity extends Activity {

    private AdView adView;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Only clicks 1 to 26 since the last letters reset mark and show a letter; the reset button
     * sets this back to 0.
     */
    int remainingLettersButtonClickCounter = 0; //to keep track of how many times the remainingLettersButton was clicked.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Volume keys then adjust the music stream, the same stream the pool plays the alarm on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The pool plays at most one stream at a time; soundId keeps the id that run() passes to
        // play() at zero.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        try{soundId = soundPool.load(this, R.raw.chimes, 0);}
        catch(Exception e){
            //do nothing for now.
        }

        //Initialize AdView
        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);

        // Add the AdView to the view hierarchy.
        LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        // The banner is appended after the views the layout already declares in mainLayout.
        layout.addView(adView);


        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad.
        adView.loadAd(adRequest);

        //UI elements
        final TextView resultsView = (TextView) findViewById(R.id.textViewResult);
        // Index i in this array, in alphabet and in isRemaining names the same letter, from 0 for
        // A to 25 for Z, and every listener relies on that alignment.
        final TextView[] alphabetTextView = {
                (TextView) findViewById(R.id.letterA),
                (TextView) findViewById(R.id.letterB),
                (TextView) findViewById(R.id.letterC),
                (TextView) findViewById(R.id.letterD),
                (TextView) findViewById(R.id.letterE),
                (TextView) findViewById(R.id.letterF),
                (TextView) findViewById(R.id.letterG),
                (TextView) findViewById(R.id.letterH),
                (TextView) findViewById(R.id.letterI),
                (TextView) findViewById(R.id.letterJ),
                (TextView) findViewById(R.id.letterK),
                (TextView) findViewById(R.id.letterL),
                (TextView) findViewById(R.id.letterM),
                (TextView) findViewById(R.id.letterN),
                (TextView) findViewById(R.id.letterO),
                (TextView) findViewById(R.id.letterP),
                (TextView) findViewById(R.id.letterQ),
                (TextView) findViewById(R.id.letterR),
                (TextView) findViewById(R.id.letterS),
                (TextView) findViewById(R.id.letterT),
                (TextView) findViewById(R.id.letterU),
                (TextView) findViewById(R.id.letterV),
                (TextView) findViewById(R.id.letterW),
                (TextView) findViewById(R.id.letterX),
                (TextView) findViewById(R.id.letterY),
                (TextView) findViewById(R.id.letterZ),
        };

        //for reference
        final char [] alphabet = {
                'A',
                'B',
                'C',
                'D',
                'E',
                'F',
                'G',
                'H',
                'I',
                'J',
                'K',
                'L',
                'M',
                'N',
                'O',
                'P',
                'Q',
                'R',
                'S',
                'T',
                'U',
                'V',
                'W',
                'X',
                'Y',
                'Z',
        };

        //to keep track of which letters are remaining.
        boolean [] isRemaining = {
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
        };

        final Button remainingLettersButton = (Button) findViewById(R.id.buttonRemainingLetters);
        remainingLettersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Draws random indexes until one still remains; after 50 draws it switches to a
                // forward scan from the last drawn index.
                Random random = new Random();
                int letterIndex;

                // Caps the random draws, so the loop ends even when no letter remains.
                int loopBreaker = 0;
                do{
                    letterIndex = random.nextInt(26);
                    loopBreaker++;

                    // After 50 random misses, scan all letters in order for one that remains.
                    if(loopBreaker == 50){
                        // Example: only Q (16) remains and the 50th draw is 3; the scan checks 3,
                        // 4 and onward and stops at 16 after 13 steps.
                        int scanSteps = 0;
                        do{
                            if (isRemaining[letterIndex]) {
                                break;
                            }

                            letterIndex++;
                            // Wraps from Z back to A, so the scan covers the letters before the
                            // starting index too.
                            if(letterIndex > 25)
                                letterIndex = 0;

                            scanSteps++;
                            // After 52 steps with no remaining letter found, the user is told and
                            // the button stops taking clicks until a reset.
                            if(scanSteps == 52){
                                Toast toast = Toast.makeText(getBaseContext(), "No letters remain!", Toast.LENGTH_LONG);
                                toast.show();
                                v.setClickable(false);
                                break;
                            }
                        }while(true);

                        // Leaves the outer loop without rechecking its condition, so letterIndex
                        // is either the remaining letter found or wherever a failed scan stopped.
                        break;
                    }
                }while(!isRemaining[letterIndex]);

                remainingLettersButtonClickCounter++;
                // Example: after 26 draws the counter is 26; a 27th click finds nothing, raises it
                // to 27 and skips this block, so the last letter stays on screen.
                if(remainingLettersButtonClickCounter < 27) {
                    isRemaining[letterIndex] = false;
                    char result = alphabet[letterIndex];
                    // INVISIBLE keeps the letter's space in the layout, so the other letters do
                    // not shift.
                    alphabetTextView[letterIndex].setVisibility(View.INVISIBLE);

                    //Put the random letter on the screen.
                    resultsView.setText("" + result);
                }
            }
        });

        final Button resetLettersButton = (Button) findViewById(R.id.buttonResetLetters);
        resetLettersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores all 26 letters; the clickable and counter resets repeat on every pass
                // with the same result as once.
                for(int i = 0; i < 26; i++){
                    alphabetTextView[i].setVisibility(View.VISIBLE);
                    isRemaining[i] = true;
                    // Re-enables the button that a failed scan made unclickable.
                    remainingLettersButton.setClickable(true);
                    remainingLettersButtonClickCounter = 0;
                }
            }
        });

        final Button allLettersButton = (Button) findViewById(R.id.buttonAllLetters);
        allLettersButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Random random = new Random();
                // Uniform over all 26 letters, without reading or changing isRemaining or the
                // counter.
                int letterIndex = random.nextInt(26);
                char result = alphabet[letterIndex];

                //Put the random letter on the screen.
                resultsView.setText("" + result);
            }
        });

        // While stopped, the text view shows the set length; while running, the surface shows the
        // countdown; the buttons swap the two views' visibility.
        RelativeLayout timerHolder = (RelativeLayout) findViewById(R.id.timerHolder);
        final TextView timerTextView = (TextView) findViewById(R.id.timerTextView);
        timerTextView.setTextColor(Color.WHITE);
        timerTextView.setText(timerLabel);
        // startingTime is already 90 here because field initializers run when the activity is
        // constructed, before onCreate.
        timer = new Timer(this, startingTime);
        timer.setVisibility(View.INVISIBLE);
        timerHolder.addView(timer);

        final Button plusTimerButton = (Button) findViewById(R.id.buttonTimerPlus);
        plusTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps of 30 seconds with no upper bound, e.g. 90 becomes 120; the timer is
                // updated so the next start counts from the new length.
                startingTime += 30;
                timerLabel = "" + startingTime;
                timer.setTimeRemaining(startingTime);
                timerTextView.setText(timerLabel);
            }
        });

        final Button minusTimerButton = (Button) findViewById(R.id.buttonTimerMinus);
        minusTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the length at 30 or more: from 60 it drops to 30, and at 30 it only shows
                // the notice.
                if(startingTime > 30) {
                    startingTime -= 30;
                    timerLabel = "" + startingTime;
                    timerTextView.setText(timerLabel);
                    timer.setTimeRemaining(startingTime);
                }else{
                    // Let the user know the minimum time.
                    Toast toast = Toast.makeText(getBaseContext(), "Time cannot be less than 30 seconds.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        final Button resetTimerButton = (Button) findViewById(R.id.buttonTimerReset);
        final Button startTimerButton = (Button) findViewById(R.id.buttonTimerStart);
        resetTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is clickable only while stopped, and it brings both the label and the
                // timer back to the full length.
                timerRunning = false;
                plusTimerButton.setClickable(true);
                minusTimerButton.setClickable(true);
                startTimerButton.setText("Start");
                timerLabel = "" + startingTime;
                timerTextView.setText(timerLabel);
                timer.setVisibility(View.INVISIBLE);
                timerTextView.setVisibility(View.VISIBLE);
                timer.setTimeRemaining(startingTime);
            }
        });

        startTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disables every other control so letters and time cannot change mid-count; this
                // button stays clickable to stop.
                if (!timerRunning){
                    plusTimerButton.setClickable(false);
                    minusTimerButton.setClickable(false);
                    resetTimerButton.setClickable(false);
                    allLettersButton.setClickable(false);
                    remainingLettersButton.setClickable(false);
                    resetLettersButton.setClickable(false);
                    // The time left is not reset here, so a stop followed by a start continues
                    // from where it stopped.
                    startTimerButton.setText("Stop");
                    timerTextView.setVisibility(View.INVISIBLE);
                    timer.setVisibility(View.VISIBLE);
                    // Each start begins a new render thread. The earlier one has ended at zero or
                    // been joined by pause().
                    timer.resume();
                    timerRunning = true;
                }else{
                    // When the countdown ended by itself, timerRunning is still true, so the next
                    // press lands here and re-enables the buttons.
                    timerRunning = false;
                    // After the countdown reaches zero, the thread has already cleared running and
                    // ended, so there is nothing to join.
                    if(timer.running){
                        // Blocks the UI thread until the render thread leaves its loop, which can
                        // take up to about one sleep of a second.
                        timer.pause();
                    }
                    resetLettersButton.setClickable(true);
                    plusTimerButton.setClickable(true);
                    minusTimerButton.setClickable(true);
                    resetTimerButton.setClickable(true);
                    allLettersButton.setClickable(true);
                    remainingLettersButton.setClickable(true);
                    startTimerButton.setText("Start");
                }
            }
        });

    }

    /**
     * Countdown length in seconds, shared by the label, the plus and minus buttons and the timer.
     */
    int startingTime = 90;
    String timerLabel = "" + startingTime;
    Timer timer;
    /**
     * Tracks which branch the start button takes; it is separate from timer.running, which the
     * render thread clears itself at zero.
     */
    volatile boolean timerRunning = false;

    int soundId;
    SoundPool soundPool;

    /**
     * A SurfaceView that implements Runnable; resume() runs it on a new thread that draws one
     * value per second onto its own surface.
     */
    public class Timer extends SurfaceView implements Runnable{
        Thread renderThread = null;
        SurfaceHolder holder;
        /**
         * Written by the UI thread in pause() and by the render thread at zero, and read by the
         * render thread's loop.
         */
        volatile boolean running = false;
        Paint paint;
        int red = Color.RED;
        int white = Color.WHITE;
        boolean colorChanged = false;
        /**
         * Screen density, used to turn the 25 dp text size into pixels.
         */
        float scale = getContext().getResources().getDisplayMetrics().density;

        int timeRemaining;
        String timerText;

        public Timer(Context context, int inputTime){
            super(context);
            timeRemaining = inputTime;
            holder = getHolder();
            paint = new Paint();
            paint.setColor(white);
            // Example: at density 2.0 the text size is 25 * 2.0 + 0.5 = 50.5 pixels.
            paint.setTextSize(25 * scale + 0.5f);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        public void resume(){
            running = true;
            renderThread = new Thread(this);
            renderThread.start();
        }

        @Override
        public void run() {
            // The paint goes back to white only above 20, so a countdown stopped in red at 8 and
            // restarted stays red.
            if(timeRemaining > 20) {
                paint.setColor(white);
                colorChanged = false;
            }
            timerText = ""+timeRemaining;

            // Each pass sleeps, draws, then decrements. Starting at 90, the 90 appears after a
            // second, and the 0 appears about 91 seconds after start, just before the sound.
            while(running){
                // While the surface is invalid, this loops without sleeping or counting down.
                if(!holder.getSurface().isValid()) continue;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                timerText = " "+timeRemaining;
                // colorChanged makes the switch to red happen once, at 9.
                if(timeRemaining < 10 && !colorChanged){
                    paint.setColor(red);
                    colorChanged = true;
                }

                Canvas canvas = holder.lockCanvas();
                // The surface can be destroyed during the sleep, and then there is no canvas. The
                // second is not counted, just as while the surface is invalid.
                if(canvas == null) continue;
                canvas.drawColor(Color.BLACK);
                // With centred alignment, x is the horizontal middle, and the baseline sits 30
                // pixels below the vertical middle.
                canvas.drawText(timerText, canvas.getWidth()/2-1, canvas.getHeight()/2+30, paint);
                holder.unlockCanvasAndPost(canvas);

                // If timeRemaining equals zero, play the alarm and stop. This is the render thread
                // itself, so it leaves its loop rather than join itself in pause().
                if(timeRemaining == 0){
                    // Plays the loaded sound once with no loop, at normal rate.
                    soundPool.play(soundId, 5.0f, 5.0f, 0, 0, 1.0f);
                    running = false;
                    break;
                }
                // Decrements only after the value has been drawn, so every value from the start
                // down to 0 is shown.
                timeRemaining--;
            }
        }

        /**
         * Clears the flag, then waits for the render thread to finish, retrying when interrupted;
         * after it returns, resume() can start a fresh thread. Callers check running first, since
         * renderThread is set only by resume().
         */
        public void pause(){
            running = false;
            while(true){
                try {
                    renderThread.join();
                    break;
                } catch (InterruptedException e) {
                    // retry
                }
            }
        }

        /**
         * Only stores the value; nothing is drawn until the next tick of a running thread.
         */
        public void setTimeRemaining(int time){
            this.timeRemaining = time;
        }
    }

    @Override
    public void onPause() {
        // Pauses the ad before the activity itself is paused.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
     // Destroy the AdView.
        adView.destroy();
        // A running countdown would outlive the activity, so stop it before the chime is released.
        if(timer.running){
            timer.pause();
        }
        soundPool.release();
        super.onDestroy();
    }
}
