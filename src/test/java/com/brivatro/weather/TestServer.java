package com.brivatro.weather;

import android.net.Uri;

import com.brivatro.weather.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.BindException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server on the port of the base_url setting, once per run (one run on the
 * machine at a time), and lets the main looper deliver the replies of background requests.
 */
public final class TestServer {

    /** Held while this run serves the port, until the JVM ends. */
    private static FileLock serving;

    public static void start() {
        if (Boolean.getBoolean("standin.serving")) {
            // started by an earlier test class of this run
            return;
        }
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        try {
            // one test run on this machine serves the port at a time: a run beside it waits here
            serving = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "standin-" + port + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            StandInServer.start(port);
        } catch (BindException startedByHand) {
            // a server started by itself (see the README) serves the port
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("standin.serving", "true");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for a reply");
            }
            ShadowLooper.shadowMainLooper().idle();
            Device.pause();
        }
        ShadowLooper.shadowMainLooper().idle();
    }
}
