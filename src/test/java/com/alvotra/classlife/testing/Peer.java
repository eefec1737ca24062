/*
 * Joins the realtime server as a separate user over a plain socket, one JSON object per line with
 * event and data fields. A daemon reader thread parses each incoming line into the received queue,
 * and next drains that queue inside Wait.until, which keeps running the app's main looper while
 * the peer waits. The constructor signs in by sending set_user_id with the token and then waits
 * for an auth event, so it fails with an AssertionError if none comes within Wait's twenty
 * seconds.
 */
package com.alvotra.classlife.testing;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/** Another person on the realtime channel, on their own device: signs in and sends and reads events. */
public final class Peer implements AutoCloseable {
    private final Socket socket;
    private final Writer out;
    /**
     * Filled only by the reader thread; next removes events from it, and any event it skips is
     * discarded rather than kept for a later call.
     */
    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    public Peer(String token) throws Exception {
        socket = new Socket("realtime.app.example", 5280);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(new JSONObject(line));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("set_user_id", token);
        next("auth");
    }

    public void send(String event, Object data) throws Exception {
        // Locked so that two threads sending at once cannot interleave their lines.
        synchronized (out) {
            out.write(new JSONObject().put("event", event).put("data", data).toString() + "\n");
            out.flush();
        }
    }

    /** The data of the next event of that name, skipping others; the app runs meanwhile. */
    public Object next(String event) {
        Object[] found = new Object[1];
        Wait.until("a " + event + " event", () -> {
            for (JSONObject e; (e = received.poll()) != null; ) {
                if (event.equals(e.getString("event"))) {
                    found[0] = e.opt("data");
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
