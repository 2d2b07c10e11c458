/*
 * Waits for conditions that depend on the library's timers by alternating a full drain of
 * Robolectric's main looper with a real 50 ms sleep, so that work posted from other threads gets
 * run. The looper is always drained before each check. After 200 rounds it fails with the given
 * message.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs what the library's timers post to the main thread until the condition holds, or fails. */
class MainThread {

    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) { // 10 s; Robolectric's clock stands still here
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Checks one last time after the final sleep, so a condition met during that sleep still
        // passes.
        assertTrue(what, condition.getAsBoolean());
    }
}
