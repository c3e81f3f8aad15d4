/*
 * Drives the app's services by hand under Robolectric. The constructor creates AudioCacheService
 * and AudioService once and registers their binders for the intents screens bind with. settle
 * repeatedly idles the main looper and runs each queued startService intent. start dispatches one
 * intent either to a fresh IntentService or to the cached instance of a plain Service. The
 * services map is shared by all these calls, so everything in one test sees the same service
 * objects.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: plays Android's part in joining the app's pieces. Robolectric records started and
 * bound services without running them; this runs them as Android would, one live instance per
 * Service, a fresh one per IntentService intent.
 */
final class AppDriver {
    /**
     * Prefix of every action and extra name the app uses, shared by the tests.
     */
    static final String PREFIX = "com.dralerio.tembangkenanganindonesia.";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Intents registered for binding; settle uses them to tell a bind from a real start.
     */
    private final List<Intent> bindIntents = new ArrayList<>();

    AppDriver() {
        // AsyncTasks run at once on the calling thread, so a task started during a test finishes,
        // listener included, before that call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source is reported with a 4000 ms duration and no preparation delay, so
        // playback can be prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        // The service is created before its binder is taken from onBind. The binder is stored so
        // that bindService hands back this same instance.
        AudioCacheService cache = service(AudioCacheService.class);
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
        AudioService audio = service(AudioService.class);
        // The registered intent must equal the one the app binds with, action included, or
        // Robolectric will not deliver this binder.
        bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), audio.onBind(null));
        // Runs the queued work once, so bind callbacks settle before a test begins.
        idle();
    }

    private void bind(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        bindIntents.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        T service = (T) services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    AudioService audio() {
        return service(AudioService.class);
    }

    AudioCacheService cache() {
        return service(AudioCacheService.class);
    }

    /** Starts the launcher screen as the launcher does. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, type));
        // setup drives the activity through create, start, post-create, resume and visible; settle
        // then runs whatever that start-up queued.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and every service start until nothing is left. */
    void settle() {
        // One queued start is handled per round. The cap of 50 ends the loop even when services
        // keep queueing starts for each other.
        for (int round = 0; round < 50; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Bind requests are skipped because their binder is already registered; running them
            // would start a service that is only bound.
            if (!isBind(intent)) {
                start(intent);
            }
        }
    }

    /** Robolectric lists a BIND_AUTO_CREATE bind among the started services: Android starts none. */
    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, component and categories, but not extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    void start(Intent intent) {
        try {
            // Only the component's class name is used, so the intent must name its component
            // explicitly.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a new instance, handled on the test thread and
                // destroyed at once. onHandleIntent is protected, hence the reflection.
                IntentService service = (IntentService) Robolectric.buildService((Class<? extends IntentService>) type, intent).create().get();
                // getDeclaredMethod finds the method only when the class declares it itself.
                java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                // Plain services get the shared instance, with flags 0 and start id 1 for every
                // intent.
                service((Class<? extends Service>) type).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the test fails at this call.
            throw new AssertionError(e);
        }
        // Idling afterwards delivers the broadcasts the handled intent posted.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
