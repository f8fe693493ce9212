package com.ralnevan.global.android.bank;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A debit transaction as the bank server answers it on "bank/debit/@app/&lt;id&gt;":
 * {"id":..., "items":[{"item":{&lt;ItemData&gt;},"quantity":2}], "comment":..., "state":...,
 * "published":..., "updated":...}. The same keys are used towards the web pages' tunnel and in
 * the intent that carries a finished transaction.
 */
public class Transaction {

    /**
     * The server states of a transaction, with the names the server uses for them.
     */
    public enum TransactionState {
        STATE_NEW("new"),
        STATE_AUTHORIZED("authorized"),
        STATE_OPEN("open"),
        STATE_CLOSED("closed"),
        STATE_CANCELED("canceled");

        private final String serverName;

        private TransactionState(String serverName) {
            this.serverName = serverName;
        }

        static TransactionState fromServerName(String serverName) {
            for (TransactionState state : values()) {
                if (state.serverName.equals(serverName)) {
                    return state;
                }
            }
            return null;
        }
    }

    private String id;
    private List<BillingItem> items = new ArrayList<BillingItem>();
    private String comment;
    private TransactionState state;
    private String published;
    private String updated;

    public Transaction() {
    }

    public static Transaction createFromJson(JSONObject json) throws JSONException {
        Transaction transaction = new Transaction();
        transaction.setFromJson(json);
        return transaction;
    }

    /**
     * @return the server's transaction id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the checkout lines, as {@link BillingItem}s
     */
    public List<BillingItem> getItems() {
        return items;
    }

    /**
     * @return the state, or null when the server named none known
     */
    public TransactionState getState() {
        return state;
    }

    /**
     * Reads a transaction of the bank server's answer. The id is required.
     */
    public void setFromJson(JSONObject json) throws JSONException {
        id = json.getString("id");
        items = new ArrayList<BillingItem>();
        JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject entry = itemsJson.getJSONObject(i);
                ItemData itemData = new ItemData();
                itemData.setFromJson(entry.getJSONObject("item"));
                BillingItem billingItem = new BillingItem();
                billingItem.setItem(itemData);
                billingItem.setQuantity(entry.optInt("quantity", 1));
                items.add(billingItem);
            }
        }
        comment = json.optString("comment", null);
        state = TransactionState.fromServerName(json.optString("state", null));
        published = json.optString("published", null);
        updated = json.optString("updated", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            JSONArray itemsJson = new JSONArray();
            for (BillingItem billingItem : items) {
                JSONObject entry = new JSONObject();
                entry.put("item", billingItem.getItem() == null ? null : billingItem.getItem().toJson());
                entry.put("quantity", billingItem.getQuantity());
                itemsJson.put(entry);
            }
            json.put("items", itemsJson);
            json.put("comment", comment);
            json.put("state", state == null ? null : state.serverName);
            json.put("published", published);
            json.put("updated", updated);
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
