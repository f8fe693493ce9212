/*
 * Fetches the purchasable credit items from the bank service and converts each one between JSON
 * and a serializable bean. Each item's fields come from one of two key sets. The iab flag picks
 * the one-letter keys (s, d, v, c); otherwise the long names (sku, display_origin_price, value,
 * currency) are used. getItems sends a GET request, parses the response's "items" array with the
 * long keys, and reports the list or an error through GetItemsCallback. The list reaches the
 * callback only after every entry has parsed.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCreditItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sku;
    private String price;
    private String value;
    private String currency;


    public BankCreditItem() {
    }
    
    /**
     * Price is read with optString, so a missing price does not throw. A missing sku, value or
     * currency makes getString throw JSONException, and no item is built.
     */
    public BankCreditItem(JSONObject json, boolean iab) throws JSONException{
    	setSku(json.getString(iab ? "s" : "sku"));
    	setPrice(json.optString(iab ? "d" : "display_origin_price"));
    	setValue(json.getString(iab ? "v" : "value"));
    	setCurrency(json.getString(iab ? "c" : "currency"));
    }
    
    public JSONObject toJSON(boolean iab, int length) throws JSONException {
    	JSONObject item = new JSONObject();
    	String sku = getSku();
        // An over-long sku keeps equal-sized head and tail pieces around "...". For example, with
        // length 10 and a 15-character sku, remain is 7 and 7 / 2 is 3, so the first 3 and last 3
        // characters are kept: 3 + 3 + 3 = 9 characters. An odd remain therefore gives one
        // character less than length.
        if (getSku().length() > length) {
        	int remain = length - 3;
            sku = sku.substring(0, (remain) / 2) + "..."
                    + sku.substring(sku.length() - (remain) / 2, sku.length());
        }
    	item.put(iab ? "s" : "sku", sku);
    	item.put(iab ? "d" : "display_origin_price", getPrice());
    	item.put(iab ? "v" : "value", getValue());
    	item.put(iab ? "c" : "currency", getCurrency());
    	return item;
    }

    /**
     * @param sku the sku to set
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * @return the sku
     */
    public String getSku() {
        return sku;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * @return the price
     */
    public String getPrice() {
        return price;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }
    
    public interface GetItemsCallback {
    	public void onSuccess(ArrayList<BankCreditItem> items);
    	public void onError(Error error);
    }
    
    public static void getItems(final IBankAnalyticsManager analytics, final GetItemsCallback onComplete) {
    	NetworkClient client;
    	try {
    		// A credentials failure is rethrown unchecked to the caller of getItems,
    		// synchronously. The GetItemsCallback is never called in that case.
    		client = RalnevanState.createConnection(analytics.getStorVisitId()).getClient(2);	
		} catch (InvalidCredentialsConfigurationException e) {
        	Logger.verbose("BankCreditItem", "closeTrasaction exception:"+e);
    		e.printStackTrace();
    		throw new RuntimeException("Credentials are invalid");
    	}
    	
    	client.setHeaders(NetworkUtils.buildHeaders(RalnevanState.getConfig().getConsumerKey(),
                Ralnevan.getInstance().getAppKey()));
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");
        httpRequest.setPath("bank/items?product_id=0&os=Android");
    	// The handler runs when the response arrives. getItems itself returns as soon as the
    	// request is sent.
    	client.send(httpRequest, new BankHttpResponseHandler(client, httpRequest) {
    		
			@Override
    		public final void onSuccess(final JSONObject jsonObj) {
				String message = "BankCreditItem.getItems onSuccess " + jsonObj.toString();
				Logger.verbose("BankCreditItem", message);
				try {
    				JSONArray itemJsonList = jsonObj.getJSONArray("items");
    				ArrayList<BankCreditItem> items = new ArrayList<BankCreditItem>();
    				// Entries use the long key set (iab false). One malformed entry ends the loop,
    				// discards the items parsed so far, and reports INVALID_DATA instead of a
    				// partial list.
    				for(int i = 0; i < itemJsonList.length(); i++) {
    					JSONObject itemJson = itemJsonList.getJSONObject(i);
    					BankCreditItem item = new BankCreditItem(itemJson, false);
    					items.add(item);
    				}
    				onComplete.onSuccess(items);
				} catch (JSONException e) {
					e.printStackTrace();
					onComplete.onError(new Error(ErrorMap.INVALID_DATA, e));
				}
    		}
    		
			@Override
    		public final void onError(final Error e, final JSONObject jsonObj) {
				// Transport and server errors from the handler are passed on unchanged; the JSON
				// payload is dropped.
				onComplete.onError(e);
    		}
    	});

    }
}
