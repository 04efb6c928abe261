/*
 * Hosts the app's services under Robolectric. A static map keeps one ServiceController per service
 * class name: a service is created for the first intent addressed to it, reused for later intents,
 * and dropped once it stops itself. Local broadcasts with the listed actions are appended to a
 * static list. Callers use listen(), then send() and runUntilIdle(), then stop(). The run() test
 * does the same for intents read from a file, one per line, and prints the broadcasts each line
 * produced.
 */
package com.evnevo.kumpulandoaharianlengkap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start. Android starts the app's services from intents that other parts of the app send;
 * under Robolectric startService only records the intent, so this class does the host's part:
 * it hands each intent to its service, running or new, runs the worker services until they stop
 * themselves, and hears the local broadcasts. Run it with
 * mvn -q test -Dtest=ServiceHost -Dintents=FILE [-Dfiles=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
    private static final String PACKAGE = "com.evnevo.kumpulandoaharianlengkap";
    /**
     * Playlist manager broadcast actions are this prefix followed by a name such as
     * PLAYLIST_LOADED.
     */
    private static final String PLAYLIST = PACKAGE + ".Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.broadcast.";
    /**
     * Only broadcasts with one of these actions are recorded; any other action is not heard.
     */
    private static final String[] HEARD_ACTIONS = {
            PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE", PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE",
            PACKAGE + ".AudioCache.broadcast.LOADED", PACKAGE + ".AudioCache.broadcast.SAVED",
            PACKAGE + ".AudioCache.broadcast.CANCELLED", PACKAGE + ".AudioCache.broadcast.DOWNLOADING",
            PACKAGE + ".AudioCache.broadcast.DOWNLOADED", PACKAGE + ".AudioCache.broadcast.DELETED",
            PACKAGE + ".AudioCache.broadcast.ERROR", PLAYLIST + "PLAYLIST_LOADED",
            PLAYLIST + "PLAYLIST_NOT_LOADED", PLAYLIST + "PLAYLIST_SAVED", PLAYLIST + "PLAYLIST_EXPANDED",
            PLAYLIST + "ERROR"};

    /**
     * Keyed by class name, with at most one controller per service class. LinkedHashMap keeps
     * creation order, so stop() destroys services in the order they were made.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Shared by all services and never reset, so each startCommand in a JVM run gets a new, higher
     * id.
     */
    private static int startId;
    /** The local broadcasts heard since listen(), in order. */
    static final List<Intent> heard = new ArrayList<>();
    private static final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void listen() {
        heard.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : HEARD_ACTIONS) {
            filter.addAction(action);
        }
        // A broadcast matches only if all its categories are in the filter, and one without
        // categories matches regardless. Adding DEFAULT lets broadcasts that carry it be heard
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only broadcasts sent through it are recorded,
        // not those sent through Context.sendBroadcast.
        LocalBroadcastManager.getInstance(app()).registerReceiver(listener, filter);
    }

    /** Destroys every running service and stops listening. */
    static void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // heard is left as it is; listen() is what clears it.
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(listener);
    }

    static Intent intent(Class<? extends Service> service, String action) {
        // Builds an explicit intent whose component is the service class in the app's package,
        // with no data URI.
        return new Intent(action, null, app(), service);
    }

    /**
     * The intent only matters when a new service is built. For a service that is already running
     * it is ignored here, and send() supplies it through withIntent.
     */
    private static ServiceController<? extends Service> running(Class<? extends Service> service, Intent intent) {
        ServiceController<? extends Service> controller = running.get(service.getName());
        if (controller == null) {
            // create() runs onCreate only; no start command is delivered yet.
            controller = Robolectric.buildService(service, intent).create();
            running.put(service.getName(), controller);
        }
        return controller;
    }

    /** The running service of the class, made if there is none. */
    static <T extends Service> T create(Class<T> service) {
        // The service is built without an intent or start command, so a caller can reach it before
        // sending anything, for example to pause its worker looper.
        return service.cast(running(service, null).get());
    }

    /** Hands the intent to its running service, else to a new one, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T send(Intent intent) throws ClassNotFoundException {
        ServiceController<? extends Service> controller =
                running(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        // Flags are 0 and the start id is new each time.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Runs the main looper, the services the code starts, the worker services and the background
     * tasks until nothing is left to do, and destroys the workers that stopped themselves.
     */
    static void runUntilIdle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A wall-clock limit of 60 s; services that keep producing work fail the caller with an
        // AssertionError instead of looping forever.
        long deadline = System.currentTimeMillis() + 60000;
        boolean busy = true;
        while (busy) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The services are still busy");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A pass that sends nothing, destroys nothing and finds the task pool empty ends the
            // loop. Any of these three marks the pass busy so the loop checks again.
            busy = false;
            Intent started;
            // Robolectric records the intents the app hands to startService without starting
            // anything. Each one is delivered here, and the pass counts as busy because the
            // service may post more work.
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                send(started);
                busy = true;
            }
            Iterator<ServiceController<? extends Service>> it = running.values().iterator();
            while (it.hasNext()) {
                ServiceController<? extends Service> controller = it.next();
                // Only an IntentService has a worker looper to drive. Other services stay in the
                // map until stop().
                if (controller.get() instanceof IntentService) {
                    // Idling the worker looper runs the intents queued for onHandleIntent.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                    // Once the service has called stopSelf, it is destroyed and removed, so the
                    // next intent for it builds a fresh one.
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        controller.destroy();
                        it.remove();
                        busy = true;
                    }
                }
            }
            // AsyncTask work runs on real pool threads. While any is active or queued, the loop
            // sleeps 10 ms and goes round again, so results posted back to the main looper are run
            // on a later pass.
            if ((tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty()) {
                Thread.sleep(10);
                busy = true;
            }
        }
    }

    /** One intent: the service's class name, the action in full, then NAME=value extras. */
    static Intent parse(String line) throws ClassNotFoundException {
        // Example line: "AudioCache some.ACTION count=5 save=true files=@array/list". The
        // component becomes PACKAGE + ".AudioCache", count becomes a long 5, save becomes a
        // boolean and files becomes a resource id. Values cannot contain spaces, a name ends at
        // the first '=', a line with fewer than two words throws, and a word without '=' throws.
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent(words[1]);
        intent.setComponent(new ComponentName(app(), PACKAGE + "." + words[0]));
        for (int i = 2; i < words.length; i++) {
            String name = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(name.length() + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(name, Long.parseLong(value));
            } else if (value.startsWith("@array/")) {
                // The first 7 characters, "@array/", are dropped. A name with no matching array
                // gives id 0, since getIdentifier returns 0 when nothing is found.
                intent.putExtra(name, app().getResources().getIdentifier(value.substring(7), "array", PACKAGE));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted, so output is stable: extras b=2 and a=1 print as "ACTION a=1 b=2".
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }

    @Test
    public void run() throws Exception {
        String files = System.getProperty("files");
        if (files != null) {
            // listFiles gives null when the path is not a folder, which fails the assertion below.
            File[] list = new File(files).listFiles();
            assertNotNull("No folder " + files, list);
            for (File file : list) {
                // Files already in the app's files folder with the same name are overwritten.
                Files.copy(file.toPath(), new File(app().getFilesDir(), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String intents = System.getProperty("intents");
        assertNotNull("Usage: mvn -q test -Dtest=ServiceHost -Dintents=FILE [-Dfiles=DIR]", intents);
        listen();
        for (String line : Files.readAllLines(Paths.get(intents))) {
            // Blank lines and lines starting with # are skipped.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Each line runs to idle before its broadcasts are printed and cleared, so the output
            // under each "> " echo belongs to that line alone.
            send(parse(line));
            runUntilIdle();
            for (Intent broadcast : heard) {
                System.out.println(describe(broadcast));
            }
            heard.clear();
        }
        stop();
    }
}
