package app.teldarel.aa21314191872;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part in the tests: hands started intents to their services and records the
 * local broadcasts.
 */
final class Host {

    private Host() {
    }

    /**
     * @return the local broadcasts of these actions, as they arrive
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, e.g. "...broadcast.DOWNLOADED" gives
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    static void idle() {
        // Runs queued main looper work, which is how local broadcasts reach the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the intent service on the intent, as its worker thread would, and delivers what it
     * broadcast.
     */
    static void run(Intent intent) throws Exception {
        // Fails with ClassCastException if the component is not an IntentService.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
        // getDeclaredMethod sees only methods declared on this class, and setAccessible is needed
        // because onHandleIntent is protected.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        // Destroyed before idling, so broadcasts posted during destroy are delivered too.
        controller.destroy();
        idle();
    }

    /**
     * Runs the next service that was started, and returns its intent.
     */
    static Intent runNextStarted() throws Exception {
        // The shadow removes the intent from its queue; with nothing started it returns null and
        // run fails on it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        run(intent);
        return intent;
    }
}
