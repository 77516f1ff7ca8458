package com.brivatro.weather;

import android.net.Uri;

import com.brivatro.weather.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server on the port of the base_url setting, once per run, and lets the
 * main looper deliver the replies of background requests.
 */
public final class TestServer {

    public static void start() {
        try {
            StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class of this run
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for a reply");
            }
            ShadowLooper.shadowMainLooper().idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.shadowMainLooper().idle();
    }
}
