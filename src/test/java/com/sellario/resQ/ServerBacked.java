package com.sellario.resQ;

import org.junit.After;
import org.junit.Before;

import resq.server.StandInServer;

/** A test against the stand-in server: it starts before each test, with the app pointed at it, and stops after. */
public abstract class ServerBacked {

    protected StandInServer server;

    @Before
    public void startServer() {
        server = Run.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
