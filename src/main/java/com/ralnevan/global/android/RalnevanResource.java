package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.util.ResourceLookup;

/**
 * This class provides helper methods to go from resource string name to its
 * resource id.
 */
@PrivateAPI
public class RalnevanResource {
  /**
   * Gets drawable id for the given string
   *
   * @param stringId the resource string name
   * @return the int resource ID for the specified drawable
   */
  public static final int getDrawableId(String stringId) {
    return ResourceLookup.getDrawableId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  /**
   * Gets string id for the given string
   *
   * @param stringId the resource string name
   * @return int resource ID for the specified string
   */
  public static final int getStringId(String stringId) {
    return ResourceLookup.getStringId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  /**
   * Gets layout id for the given string
   *
   * @param stringId the resource string name
   * @return int resource ID for the specified layout
   */
  public static final int getLayoutId(String stringId) {
    return ResourceLookup.getLayoutId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  /**
   * Gets style id for the given string
   *
   * @param stringId the resource string name
   * @return int resource ID for the specified style
   */
  public static final int getStyleId(String stringId) {
    return ResourceLookup.getStyleId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  /**
   * Gets color id for the given string
   *
   * @param stringId the resource string name
   * @return int resource ID for the specified color
   */
  public static final int getColorId(String stringId) {
    return ResourceLookup.getColorId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  /**
   * Gets attr id for the given string
   *
   * @param stringId the resource string name
   * @return int resource ID for the specified attr
   */
  public static final int getAttrId(String stringId) {
    return ResourceLookup.getAttrId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  /**
   * Gets view id for the given string
   *
   * @param stringId the resource string name
   * @return int resource ID for the specified view id
   */
  public static final int getViewId(String stringId) {
    return ResourceLookup.getViewId(
      RalnevanImpl.RalnevanState.getContext(),
      stringId);
  }

  public static String getString(int id) {
    String value = "";

    if (RalnevanImpl.RalnevanState.getContext() == null) {
      Logger.error("RalnevanResource", "getString - context is null. Please call Ralnevan.initialize first");
      return value;
    }

    return RalnevanImpl.RalnevanState.getContext().getString(id);
  }
}
