/*
 * Callback contract with one method that receives an argument of type T, which may be null.
 */
package com.elbefen.imstarrtc.utils.callback;

import android.support.annotation.Nullable;

public interface IGlobalCallback<T> {

    void executeCallback(@Nullable T args);
}
