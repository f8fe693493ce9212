/*
 * Declares a single callback-based profanity check of a text.
 */
package com.ralnevan.global.android.social.common;

public interface ProfanityApi {
    void checkProfanity(String text, Profanity.ICheckProfanityCallback callback);
}
