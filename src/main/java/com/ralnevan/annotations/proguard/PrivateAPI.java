package com.ralnevan.annotations.proguard;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that the SDK uses internally (its own pages and tunnel) and that
 * obfuscation must keep by name, but that is not part of the public API.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PrivateAPI {
}
