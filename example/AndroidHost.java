/*
 * Runs the app's services inside a Robolectric test. The constructor creates AudioService and
 * AudioCacheService once each and registers a binder from each for the intents the screens bind
 * with. run(millis) then works in 50 ms steps: it hands every newly started service intent to its
 * service and advances the main looper. The services map is the only place services are created,
 * so binding, starting and callers of service() all share one instance per class.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part for the app under Robolectric, which runs no services by itself: binds the app's
 * services for the intents that the screens bind with, and hands each intent that the app starts a
 * service with to that service, created once, while the clock of the main thread moves on.
 */
public class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and filled lazily by service().
     */
    private final Map<String, Service> services = new HashMap<>();
    // Robolectric lists every bound intent among the started ones; these two are only ever bound
    private final List<Intent> bindOnly = new ArrayList<>();

    public AndroidHost() {
        AudioService audioService = service(AudioService.class);
        // The audio service is created first because its play action names the second intent.
        bindOnly.add(bind(new Intent("com.mivorio.prayer.of.the.muslims.audio.action.START"), audioService));
        bind(new Intent(audioService.getPlayAction()), audioService);
        bindOnly.add(bind(new Intent(), service(AudioCacheService.class)));
    }

    private Intent bind(Intent intent, Service service) {
        ComponentName name = new ComponentName(app, service.getClass());
        intent.setComponent(name);
        // onBind runs once here, and every later bindService with an equal intent receives the
        // binder it returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        return intent;
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals compares action, data, type, class, component and categories but not
            // extras, so a bound intent that differs only in extras is still skipped.
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Runs the main thread and the started services for the given time of the app's clock. */
    public void run(long millis) throws Exception {
        // Time advances in whole 50 ms steps: 3000 gives 60 steps, and 120 gives three steps, so
        // 150 ms.
        for (long step = 0; step < millis; step += 50) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBindOnly(intent)) {
                    continue;
                }
                // Each started intent must name a component, since its class name picks the
                // service; startId is always 1.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Background threads (the playlist managers, downloads, tasks) get real time too
            Thread.sleep(5);
        }
    }
}
