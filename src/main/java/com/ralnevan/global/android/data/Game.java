package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game of the platform's catalogue, as the games endpoint lists it, e.g.
 * {"id": "app1", "name": "Monsters", "icon_url": "http://...", "package_name": "com.example.monsters",
 * "samsung_apps_id": "000123"}. Missing keys read as empty text. Whether the game is installed is
 * found on the device, not sent by the server; pages get it as "installed".
 */
public class Game {

    private String id = "";

    private String name = "";

    private String iconUrl = "";

    private String packageName = "";

    private String samsungAppsId = "";

    private boolean installed;

    /**
     * Reads the fields present in a game object of the server's reply.
     */
    public void populateFromJson(final JSONObject json) {
        id = json.optString("id", id);
        name = json.optString("name", name);
        iconUrl = json.optString("icon_url", iconUrl);
        packageName = json.optString("package_name", packageName);
        samsungAppsId = json.optString("samsung_apps_id", samsungAppsId);
        installed = json.optBoolean("installed", installed);
    }

    /**
     * Fills the game from an object a page sent through the tunnel, with the keys
     * toJsonStringForTunnel writes.
     */
    public void updateWithJsonObjectFromTunnel(final JSONObject json) {
        populateFromJson(json);
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("icon_url", iconUrl);
            json.put("package_name", packageName);
            json.put("samsung_apps_id", samsungAppsId);
            json.put("installed", installed);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSamsungAppsId() {
        return samsungAppsId;
    }

    public void setInstalled(final boolean installed) {
        this.installed = installed;
    }
}
