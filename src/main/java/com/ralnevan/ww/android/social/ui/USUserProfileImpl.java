/*
 * Supplies the avatar picker with its choices: fixed entries for picking a picture and, on devices
 * with a camera, taking one, followed by badge icon URLs fetched from the server. The list is
 * returned at once and filled in later by the network callback, which hands the same list to
 * onSuccess. The pick listener it supplies does nothing.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileImpl implements USAvatarPickerActivity.IUSAvatarPickerActivity {
  private static final long serialVersionUID = 1L;

  @Override
  public ArrayList<String> getAvatarUrls(final Activity context, final USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete onGetIconsComplete) {
    final ArrayList<String> iconItems = new ArrayList<String>();
    iconItems.add(0, "choose_picture");
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      // Camera is inserted at index 0 ahead of picture, giving choose_camera then choose_picture
      // with a camera, and only choose_picture without.
      iconItems.add(0, "choose_camera");
    }
    try {
      NetworkClient connection = RalnevanState.createDefaultConnection().createClient(1);
      connection.setEndpoint(NetworkUtils.getBadgesUrl(RalnevanState.getConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
      final HttpRequest request = new HttpRequest();
      request.setMethod("GET");
      connection.send(request, new JsonResponseListener() {
        @Override
        public void onArrayResponse(JSONArray r) {
          // An array response is only logged and does not call onSuccess.
          Logger.debug("RalnevanJsonHttpResponseHandler", "Response array: " + r.toString());
        }

        @Override
        public void onObjectResponse(JSONObject r) {
          Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + r.toString());
          try {
            // Reads the badges of the first entry in list; a JSON error stops the adding, but
            // onSuccess still runs with what was gathered.
            JSONArray realBadges = r.getJSONArray("list").getJSONObject(0).getJSONArray("badges");
            for (int i = 0; i < realBadges.length(); i++) {
              String key = realBadges.getJSONObject(i).getString("icon_url");
              // Badge URLs that begin with the asset server's fixed icon path are left out; all
              // others are appended after the fixed choices.
              if (!key.startsWith("http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl() + "/system/badges/icons/000/000/001/small/1.png")) {
                iconItems.add(key);
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          onGetIconsComplete.onSuccess(iconItems);
        }

        @Override
        public void onErrorResponse(Error error, JSONObject r) {
          // On error, or when the client cannot be created, the caller still gets the fixed
          // choices.
          onGetIconsComplete.onSuccess(iconItems);
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      e.printStackTrace();
    	onGetIconsComplete.onSuccess(iconItems);
    }

    return iconItems;
  }

  @Override
  public USAvatarPickerActivity.USAvatarPickerOnPick getAvatarOnPick() {
    return new USAvatarPickerActivity.USAvatarPickerOnPick() {
      private static final long serialVersionUID = 1L;

      @Override
      public void onSelect(String icon) {

      }

      @Override
      public void onCancel() {

      }
    };
  }
}
