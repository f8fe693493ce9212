package com.ralnevan.ww.android.util;

import android.content.Context;

/**
 * Finds resource ids by name, through Resources.getIdentifier in the context's package. Each
 * method asks for one resource type, the class of the app's R that holds the name; a name that
 * is not found gives 0.
 */
public final class ResourceLookup {
    private ResourceLookup() {
    }

    private static int lookup(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getAttrId(Context context, String name) {
        return lookup(context, name, "attr");
    }

    public static int getBoolId(Context context, String name) {
        return lookup(context, name, "bool");
    }

    public static int getColorId(Context context, String name) {
        return lookup(context, name, "color");
    }

    public static int getDrawableId(Context context, String name) {
        return lookup(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return lookup(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return lookup(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return lookup(context, name, "style");
    }

    public static int getViewId(Context context, String name) {
        return lookup(context, name, "id");
    }

    /**
     * Looks the name up as a string, the type of every name that is read without a type (the
     * callers read the result with getString).
     */
    public static int getIdentifier(Context context, String name) {
        return getStringId(context, name);
    }

    /**
     * Same as {@link #getIdentifier(Context, String)}.
     */
    public static int getResourceId(Context context, String name) {
        return getStringId(context, name);
    }
}
