package com.alvotra.classlife.testing;

import com.alvotra.classlife.services.SocketManager;

import org.junit.After;

/** A test of the app's screens: after it, the realtime channel that its screens opened is closed. */
public abstract class HostTest {

    @After
    public void closeChannel() {
        SocketManager.getInstance().closeSocket();
    }
}
