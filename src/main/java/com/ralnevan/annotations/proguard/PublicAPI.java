package com.ralnevan.annotations.proguard;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as part of the SDK's public API, which obfuscation must keep by name.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicAPI {
}
