/*
 * Helpers shared by every test class and by Start. The server is created on first need and reused
 * for the whole JVM. Credentials are written into settings before Global is launched. Callers wait
 * for background work by idling the main looper and polling a condition.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennevan.actavatv.app.lib.Defines;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The host's part for the tests and the start: one stand-in server on loopback for the whole JVM,
 * the "actavatv.server" property pointing the app at it, and the launcher started the way a
 * provisioned box starts it.
 */
final class StandIn {
    static final String LOGIN = "demo";
    static final String PASSWORD = "demo123";
    static StandInServer server;

    /**
     * Synchronized so two callers cannot create two servers; the property is set only with the
     * first one, so every test sees the same base URL.
     */
    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer();
            System.setProperty("actavatv.server", server.base());
        }
        return server;
    }

    /** Provisions login and password and starts Global. */
    static ActivityController<Global> global(String login, String password) throws Exception {
        server();
        // Written through the application context before the activity is built, so the credentials
        // are already stored when setup() creates Global.
        Defines.setSettingsParam("login", login, RuntimeEnvironment.getApplication());
        Defines.setSettingsParam("password", password, RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Global.class).setup();
    }

    /** Global for the stand-in's account, once it holds a token. */
    static Global home() throws Exception {
        Global global = global(LOGIN, PASSWORD).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A null context is passed, which works because loadSettingsParam reads stored
                // settings without the activity, as ServiceHandlerTest also checks.
                return !Defines.loadSettingsParam("access_token", "", null).equals("");
            }
        });
        return global;
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 50 ms give the twenty-second limit. The looper is idled before each check
        // so posted callbacks run first, and fail() ends the test if the condition never holds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
