/*
 * Generic one-method callback taking a single argument of type T, which may be null.
 */
package com.ixrotra.vpn2018.callback;

import android.support.annotation.Nullable;

public interface IGlobalCallback<T> {
    void executeCallback(@Nullable T args);
}
