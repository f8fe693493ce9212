package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Outcome of an API call that shows a screen the user can dismiss.
 * <p>
 * The ordinal is what the SDK's pages send and receive, so the order of the constants is fixed.
 */
@PublicAPI
public enum DismissableAPIStatus {
    success, error, dismiss
}
