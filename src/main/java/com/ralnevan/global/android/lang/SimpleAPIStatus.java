package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Outcome of an API call that can only succeed or fail.
 * <p>
 * The ordinal is what the SDK's pages send and receive, so the order of the constants is fixed.
 */
@PublicAPI
public enum SimpleAPIStatus {
    success, error
}
