/*
 * Stand-in for the Android Support Library's LocalBroadcastManager, which no reachable registry
 * serves in a usable version. Only the members that this project calls: a broadcast goes to each
 * registered receiver whose IntentFilter matches it, on the main thread, whichever thread sent it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        for (Registration registration : registrations) {
            if (registration.receiver == receiver) {
                registrations.remove(registration);
            }
        }
    }

    /**
     * Returns whether any receiver matched. Each match is delivered later on the main thread,
     * unless its receiver has been unregistered by then.
     */
    public boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (final Registration registration : registrations) {
            // Type is read as set on the intent; the library resolves it through the content
            // resolver.
            if (registration.filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                    intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (registrations.contains(registration)) {
                            registration.receiver.onReceive(appContext, intent);
                        }
                    }
                });
            }
        }
        return matched;
    }
}
