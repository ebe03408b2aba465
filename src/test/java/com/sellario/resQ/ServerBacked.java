package com.sellario.resQ;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import resq.server.StandInServer;

/** A test against the stand-in server: it starts before each test, with the app pointed at it, and stops after. */
public abstract class ServerBacked {

    protected StandInServer server;

    @Before
    public void startServer() {
        // The app's in-app broadcasts reach no receiver of an earlier test's services or screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = Run.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
