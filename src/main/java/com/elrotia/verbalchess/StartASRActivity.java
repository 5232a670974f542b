/*
 * Startup screen that prepares the speech voices and the speech model, then hands over to
 * MainActivity. onCreate clears both stored voices and startup_tts creates two TextToSpeech
 * engines; whichever engine initializes second calls startup_asr, guarded by asr_has_been_started
 * so it runs once. startup_asr asks for microphone permission when needed, and the answer comes
 * back through onRequestPermissionsResult, which calls startup_asr again; with permission it
 * unpacks the Vosk model. On success model_is_set stores the model in myasrlib, starts
 * MainActivity and finishes. status_string collects progress lines that are shown in verbal_text.
 */
package com.elrotia.verbalchess;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

import stanford.androidlib.SimpleActivity;

public class StartASRActivity extends SimpleActivity {
    TextToSpeech tts_player, tts_opponent;
    private TextView verbal_text;
    /**
     * UI state codes for setUiState; only STATE_START and STATE_READY are passed in this screen.
     */
    private static final int STATE_START = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_MIC = 4;
    public Model model;
    public SpeechService speechService;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Marks that one refusal has already happened, so a second refusal exits instead of asking
     * again.
     */
    private boolean asked_for_permission = false;
    /**
     * Growing log of progress and error lines; each update rewrites verbal_text with the whole
     * string.
     */
    private String status_string = "";

    boolean tts_opponent_set = false;
    boolean tts_player_set = false;
    /**
     * Set by whichever voice finishes second, so startup_asr starts only once both onInit
     * callbacks have run.
     */
    boolean asr_has_been_started = false;

    String model_path = "not set";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_asr);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // keep the screen on always
        verbal_text = findById(R.id.verbal_text);
        // Clears any earlier voices; the boolean picks the slot, false for the player voice and
        // true for the opponent voice, as the later calls show.
        myasrlib.setTextToSpeech(null, false);
        myasrlib.setTextToSpeech(null, true);
        startup_tts();
    }

    /**
     * Called after the permission dialog. A first refusal (or interrupted dialog) asks again through
     * startup_asr; a second refusal closes the task.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Map<String, Integer> perms = new HashMap<String, Integer>();
        int ii = 0;

        // Map each requested permission to its result
        for (String perm : permissions) {
            // permissions and grantResults are parallel arrays, so the index pairs each name with
            // its result.
            perms.put(perm, grantResults[ii]);
            ii++;
        }
        // Check for permissions; an interrupted dialog gives empty arrays, which count as a refusal.
        if (!Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(perms.get(Manifest.permission.RECORD_AUDIO))) {
            // Comparing from the granted constant means a missing entry, which gives null, counts
            // as not granted instead of throwing.
            if (asked_for_permission) {
                Toast.makeText(this, "Permission to record audio hasn't been granted", Toast.LENGTH_LONG).show();
                finishAndRemoveTask();       // just exit
            } else {
                Toast.makeText(this, "Permission to record audio is required. Please try again", Toast.LENGTH_LONG).show();
                asked_for_permission = true;
                // startup_asr checks again and shows the system request once more.
                startup_asr();
            }
        } else
            startup_asr();
    }


    private void startup_asr() {
        status_string += "Checking Audio Permission\n";
        verbal_text.setText(status_string);

        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);

        // The request answers asynchronously through onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);   // request permissions
        else {
            LibVosk.setLogLevel(LogLevel.INFO);
            setUiState(STATE_START);
            initModel();
        }
    }



    private void initModel() {
        // Unpacks the "model-en-us" asset into app storage under "model"; the success callback
        // runs model_is_set before appending "Ready", and a failure only adds an error line.
        StorageService.unpack(this, "model-en-us", "model",
                (model) -> {
                    this.model = model;
                    model_is_set();
                    setUiState(STATE_READY);
                },
                (exception) -> setErrorState("Failed to unpack the model" + exception.getMessage()));
    }

    private void setUiState(int state) {
        switch (state) {
            case STATE_START:
                status_string += "Preparing the recognizer\n";
                verbal_text.setText(status_string);
                break;
            case STATE_READY:
                status_string += "Ready\n";
                verbal_text.setText(status_string);
                break;
            case STATE_DONE:
                break;
            case STATE_MIC:
                verbal_text.setText(getString(R.string.say_something));
                break;
            default:
                break;
        }
    }

    private void setErrorState(String message) {
        // Errors are appended between asterisks and the screen stays open, so the log stays
        // visible.
        status_string += "**** " + message + " ****\n";
        verbal_text.setText(status_string);
    }

    public void model_is_set() {
        myasrlib.setModel(model);
        status_string += "ASR and Model ready\n";
        verbal_text.setText(status_string);

        // Starts the main screen and finishes this one, so Back from MainActivity does not come
        // back here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    private void startup_tts() {
        tts_player = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR is treated as a working engine.
                if (status != TextToSpeech.ERROR) {
                    int us_available = tts_player.isLanguageAvailable(Locale.US);
                    int uk_available = tts_player.isLanguageAvailable(Locale.UK);

                    // isLanguageAvailable returns ordered codes, with LANG_AVAILABLE at 0 and
                    // LANG_COUNTRY_AVAILABLE at 1, so these tests mean at least that level. The
                    // choice prefers a US country match, then UK, then US language-only, then UK:
                    // US at 0 and UK at 1 selects UK.
                    if (us_available >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        status_string += "American English Available\n";
                        verbal_text.setText(status_string);
                    }
                    if (uk_available >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        status_string += "British English Available\n";
                        verbal_text.setText(status_string);
                    }
                    if (us_available >= TextToSpeech.LANG_AVAILABLE || uk_available >= TextToSpeech.LANG_AVAILABLE) {
                        status_string += "English Available\n";
                        verbal_text.setText(status_string);
                    }

                    if (us_available >= TextToSpeech.LANG_COUNTRY_AVAILABLE)
                        tts_player.setLanguage(Locale.US);
                    else if (uk_available >= TextToSpeech.LANG_COUNTRY_AVAILABLE)
                        tts_player.setLanguage(Locale.UK);
                    else if (us_available >= TextToSpeech.LANG_AVAILABLE)
                        tts_player.setLanguage(Locale.US);
                    else if (uk_available >= TextToSpeech.LANG_AVAILABLE)
                        tts_player.setLanguage(Locale.UK);
                    else {
                        status_string += "*** No English Available\n";
                        verbal_text.setText(status_string);
                    }
                    // The voice is registered even when no English was found, so the engine's
                    // default language is kept.
                    myasrlib.setTextToSpeech(tts_player, false);
                    tts_player_set = true;
                    // An init error leaves its flag false, so startup_asr is never reached through
                    // that engine.
                    if (tts_opponent_set && !asr_has_been_started) {
                        asr_has_been_started = true;
                        startup_asr();
                    }
                } else {
                    status_string += "*** Error Initializing Player Voice\n";
                    verbal_text.setText(status_string);
                }
            }
        });

        tts_opponent = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    int us_available = tts_opponent.isLanguageAvailable(Locale.US);
                    int uk_available = tts_opponent.isLanguageAvailable(Locale.UK);

                    // The opponent voice prefers a UK country match, otherwise US when at least
                    // the language is available; with neither it keeps the engine default.
                    if (uk_available >= TextToSpeech.LANG_COUNTRY_AVAILABLE)
                        tts_opponent.setLanguage(Locale.UK);
                    else if (us_available >= TextToSpeech.LANG_AVAILABLE)
                        tts_opponent.setLanguage(Locale.US);

                    tts_opponent_set = true;
                    myasrlib.setTextToSpeech(tts_opponent, true);
                    // QUEUE_FLUSH drops any queued speech before the greeting.
                    tts_opponent.speak("Welcome to verbal chess", TextToSpeech.QUEUE_FLUSH, null);

                    if (tts_player_set && !asr_has_been_started) {
                        asr_has_been_started = true;
                        startup_asr();
                    }
                } else {
                    status_string += "*** Error Initializing Opponent Voice\n";
                    verbal_text.setText(status_string);
                }
            }
        });
    }

}
