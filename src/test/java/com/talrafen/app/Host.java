package com.talrafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.talrafen.app.data.PostsDatabase;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalStandIn;

/**
 * The host's part that Android does and Robolectric does not: a new process (fresh statics, the
 * manifest's FirebaseInitProvider), running the services the app starts, and time passing on
 * the main looper. The portal stand-in is up for the app to reach.
 */
final class Host {

    static void boot() throws Exception {
        for (Class<?> c : new Class<?>[]{PostsDatabase.class, SectionsAndCategories.class, LocalBroadcastManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
        }
        try {
            PortalStandIn.start();
        } catch (IllegalStateException e) {
            // up already: started by another sandbox of this JVM
            if (!(e.getCause() instanceof java.net.BindException)) throw e;
        }
    }

    /** Runs the main looper, 100 ms at a time, and the services started, until done or 20 s. */
    static boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            runOnce();
            Thread.sleep(20);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    static void runOnce() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(service, i).create().startCommand(0, 1);
        }
    }
}
