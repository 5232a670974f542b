package com.elrotia.verbalchess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.vosk.android.RecognitionListener;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.StandinServer;

/**
 * The host's part, as a phone does it under Robolectric: starts the stand-in server and points the
 * app's two server settings at it, starts the screens the app asks for, delivers their results
 * when they finish, lets the clock run, and speaks for the user through the recogniser's listener.
 */
public class Phone {
    public final StandinServer server;
    /** Addresses the app opened in the browser. */
    public final List<String> browsed = new ArrayList<>();
    /** Every screen started, in order. */
    public final List<Activity> passed = new ArrayList<>();
    private final Deque<Screen> screens = new ArrayDeque<>();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public Phone() throws Exception {
        server = new StandinServer().start();
        System.setProperty("verbalchess.url", server.url());
        System.setProperty("verbalchess.lichess", server.lichess());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    }

    /** Launches the app from StartASRActivity, both voices reporting SUCCESS, until the main menu shows. */
    public MainActivity launch() {
        StartASRActivity start = start(StartASRActivity.class);
        shadowOf(start.tts_player).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(start.tts_opponent).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> mainMenu() != null);
        settle();
        return mainMenu();
    }

    private MainActivity mainMenu() {
        for (Screen screen : screens) {
            if (screen.controller.get() instanceof MainActivity) return (MainActivity) screen.controller.get();
        }
        return null;
    }

    public <T extends Activity> T start(Class<T> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        open(intent, -1);
        idle();
        return (T) screens.peek().controller.get();
    }

    public Activity top() {
        return screens.peek().controller.get();
    }

    public void stop() {
        while (!screens.isEmpty()) screens.pop().controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs what is due on the main thread and follows the screens until nothing changes. */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (follow());
    }

    /** Idles, letting the clock run with real time, until the condition holds (10 s at most). */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
            wakeNetwork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            idle();
        }
        return true;
    }

    /** Waits until the top screen has no request under way, and runs what its replies post. */
    public void settle() {
        waitFor(() -> Ion.getDefault(top()).getPendingRequestCount(top()) == 0);
        pass(50);
    }

    /** Waits for a screen of the given class on top and returns it. */
    public <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(top()));
        return type.cast(top());
    }

    /** Lets the clock run for the given time. */
    public void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            sleep(20);
            wakeNetwork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            idle();
        }
    }

    /** The user says the phrase; it reaches the screen as the recogniser delivers it. */
    public void say(String phrase) {
        ((RecognitionListener) top()).onResult("{\"text\":\"" + phrase + "\"}");
        idle();
    }

    /** Turns the phone to landscape: the top screen is made again from its saved state. */
    public Activity rotate() {
        Configuration landscape = new Configuration(top().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screens.peek().controller.configurationChange(landscape);
        idle();
        return top();
    }

    public void click(int id) {
        top().findViewById(id).performClick();
        idle();
    }

    /** Taps row position of the list with the given id. */
    public void tapRow(int listId, int position) {
        ListView list = top().findViewById(listId);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The texts of a list's rows. */
    public List<String> rows(int listId) {
        ListView list = top().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    /** The requests the stand-in received whose path starts with path, in order. */
    public List<String> received(String path) {
        List<String> found = new ArrayList<>();
        synchronized (server.received) {
            for (String line : server.received) {
                if (line.startsWith(path)) found.add(line);
            }
        }
        return found;
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Starts what the top screen asked for and closes finished screens, handing back results. */
    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while (!screens.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() == null) {
                // The browser opens the address, and the user comes back from it.
                browsed.add(String.valueOf(next.intent.getData()));
                screens.peek().controller.pause().resume();
            } else {
                Screen parent = screens.peek();
                parent.controller.pause();
                open(next.intent, next.requestCode);
                parent.controller.stop();
            }
            changed = true;
        }
        for (Screen screen : new ArrayList<>(screens)) {
            if (!screen.controller.get().isFinishing()) continue;
            boolean wasTop = screen == screens.peek();
            screens.remove(screen);
            if (wasTop) screen.controller.pause();
            Screen parent = screens.peek();
            if (wasTop && parent != null) {
                ShadowActivity child = shadowOf(screen.controller.get());
                if (screen.requestCode >= 0) {
                    shadowOf(parent.controller.get()).callOnActivityResult(screen.requestCode, child.getResultCode(), child.getResultIntent());
                }
                parent.controller.restart().resume();
            }
            screen.controller.stop().destroy();
            changed = true;
        }
        return changed;
    }

    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            screens.push(new Screen(controller, requestCode));
            passed.add(controller.get());
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ion's network thread can miss the wake-up for a request posted just as it goes to wait, and
     * then sleeps until its next timer: a no-op post on each turn of a wait wakes it again.
     */
    private static void wakeNetwork() {
        Ion.getDefault(RuntimeEnvironment.getApplication()).getServer().post(() -> { });
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
