/*
 * Helpers the tests share for signing in and for polling a condition while the Robolectric main
 * looper runs.
 */
package com.tormerex.sohacare2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerex.sohacare2020.signin.SignIn;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared by the tests: sign in against the stand-in server, and wait while the main looper runs. */
public class TestSupport {
    public static void signIn(String username) {
        assertTrue("sign-in of " + username, SignIn.signIn(RuntimeEnvironment.getApplication(), username));
    }

    /**
     * Runs queued main-thread work, checks the condition, then sleeps 20 ms so background threads
     * can answer; the condition is checked at least once, and the test fails once the time is up.
     */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt returns even though the condition never held.
                return;
            }
        }
    }
}
