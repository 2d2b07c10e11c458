/*
 * Robolectric shadow that makes hasInternetAccess return a static flag. The flag persists across
 * tests, so each test's setup sets it back to true.
 */
package com.zenlavex.library;

import com.zenlavex.wrapper.CreativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's network, which a test turns off. */
@Implements(CreativeWrapper.class)
public class ShadowCreativeWrapper {

    public static boolean online = true;

    @Implementation
    protected static boolean hasInternetAccess() {
        return online;
    }
}
