package com.ralnevan.global.android.bank;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A virtual item of the game's inventory, as the bank server lists it: "id", "name", "value" (the
 * price in coins), "description", "imageUrl" and "iapEnabled". The same keys are used towards the
 * web pages' tunnel.
 */
public class ItemData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private int price;
    private String description;
    private String imageUrl;
    private boolean iapEnabled;

    public ItemData() {
    }

    /**
     * @return the item id (sku)
     */
    public String getId() {
        return id;
    }

    /**
     * @return the item name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the price of one item in coins
     */
    public int getPrice() {
        return price;
    }

    /**
     * Reads an item of the bank server's answer. The id is required.
     */
    public void setFromJson(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", null);
        price = json.optInt("value");
        description = json.optString("description", null);
        imageUrl = json.optString("imageUrl", null);
        iapEnabled = json.optBoolean("iapEnabled");
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("value", price);
            json.put("description", description);
            json.put("imageUrl", imageUrl);
            json.put("iapEnabled", iapEnabled);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public void updateWithJsonObjectFromTunnel(JSONObject json) throws JSONException {
        setFromJson(json);
    }

    public String toJsonStringForTunnel() {
        return toJson().toString();
    }
}
