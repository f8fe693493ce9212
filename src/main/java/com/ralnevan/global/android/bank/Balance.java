/*
 * Fetches the balance from the server with a GET on bank/balance and reports the amount, currency
 * name and icon URL through a BalanceCallback. refreshBalance builds on that fetch. It broadcasts
 * the new amount locally, then renders the amount as a white PNG and hands its base64 data URL to
 * a details callback. BalanceState is a process-wide cache: getBalanceDetails fills it, and
 * refreshBalanceDetails reads it to avoid a second request. Results come back only through
 * callbacks, except that invalid credentials are thrown as a RuntimeException.
 */
package com.ralnevan.global.android.bank;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Base64Encoder;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class Balance {

	public static final String CURRENCY_NAME = "MobaCoin";
	/**
	 * Action of the local broadcast that refreshBalance sends after a successful fetch; the amount
	 * travels in the extra named by EXTRA_BALANCE.
	 */
	public static final String BALANCE_UPDATED_ACTION = "BalanceMightBeUpdated";
	/**
	 * Equal to the literal key that refreshBalance puts on the intent, so receivers can read the
	 * amount with this constant.
	 */
	public static final String EXTRA_BALANCE = "balance";
	
    private static String TAG = "Balance";
    
    /**
     * Result sink for fetchBalance: onBalance gets the amount as an int with the currency name and
     * icon URL, and onError gets the failure.
     */
    public static interface BalanceCallback
    {
        public abstract void onBalance(int amount, String currency, String icon);

        public abstract void onError(Error error);
    }

    /**
     * width is the image width in pixels, -1 when nothing was drawn and 0 on a fetch error; img is
     * a PNG data URL or null.
     */
    @PrivateAPI
    public static interface IGetCurrentBalanceDetailsCallback
    {
        public abstract void onBalanceDetails(SimpleAPIStatus status, Error error, int width, String currency, String icon, String img);
    }


    /**
     * Lazily created singleton holding what getBalanceDetails learned; -1 and null mean not known
     * yet, and refreshBalanceDetails checks for them before reusing the values.
     */
    private static final class BalanceState
    {

        public static BalanceState getInstance()
        {
            if (instance == null)
            {
                instance = new BalanceState();
            }
            return instance;
        }

        public void setBalance(int amount)
        {
            balance = amount;
        }

        public int getBalance()
        {
            return balance;
        }

        public String getCurrency()
        {
            return currency;
        }

        public void setCurrency(String currency)
        {
            this.currency = currency;
        }

        public String getCurrencyIcon()
        {
            return currencyIcon;
        }

        public void setCurrencyIcon(String currencyIcon)
        {
            this.currencyIcon = currencyIcon;
        }

        private static BalanceState instance = null;
        /**
         * Holds the text size that getBalanceDetails stores, not the fetched amount;
         * refreshBalanceDetails passes it back as the text size for rendering.
         */
        private int balance;
        private String currency;
        private String currencyIcon;


        private BalanceState()
        {
            balance = -1;
            currency = null;
            currencyIcon = null;
        }
    }



    public static void getBalance(BalanceCallback callback)
    {
        fetchBalance(null, callback);
    }

    public static void fetchBalance(IBankAnalyticsManager analyticsManger, final BalanceCallback callback)
    {
        NetworkClient networkClient = null;
        try
        {
        	String storVisitId = (analyticsManger == null) ? null : analyticsManger.getStorVisitId(); 
            networkClient = RalnevanState.createConnection(storVisitId).getClient(2);
        }
        catch(InvalidCredentialsConfigurationException icce)
        {
            Logger.error(TAG, "Balance.get() exception:", icce);
            throw new RuntimeException("Credentials are invalid");
        }
        // The server URL is rebuilt from the current config's environment and region on every
        // fetch, before the request goes out.
        networkClient.setServerUrl(
            NetworkUtils.buildServerUrl(
                RalnevanState.getConfig().getEnvironment(),
                RalnevanState.getConfig().getRegion()));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath((new StringBuilder("bank/balance?os=Android")).toString());
        BankHttpResponseHandler handler = new BankHttpResponseHandler(networkClient, request) {
            @Override
            public final void onSuccess(JSONObject response)
            {
                try {
                    // When "success" is false, the response is reported through onError.
                    if (response.getBoolean("success"))
                    {
                        // The amount is read as a double and cast, so a fractional balance such as
                        // 12.9 truncates to 12.
                        int amount = (int)response.getDouble("balance");
                        String currencySingular = response.getString("currency");
                        String icon = response.getString("currency_icon");
                        callback.onBalance(amount, currencySingular, icon);
                    }
                    else
                    {
                        callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                    }
                } catch (JSONException e) {
                    // A missing or mistyped key, for example no currency_icon, ends up here and is
                    // reported as an unexpected response rather than thrown out of the handler.
                    Logger.error("RalnevanJsonHttpResponseHandler", e.getMessage(), e);				
                    callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                }
            }

            @Override
            public final void onFailure(Error error, JSONObject response)
            {
                callback.onError(error);
            }
        };
        networkClient.send(request, handler);
    }

    public static void refreshBalance()
    {
        refreshBalance(null);
    }

    /**
     * On success this broadcasts the amount first and then renders the image, and
     * BalanceUpdateNotifier posts once rendering is done.
     */
    public static void refreshBalance(IBankAnalyticsManager analyticsManger)
    {
        fetchBalance(analyticsManger, new BalanceCallback() {
            @Override
            public void onBalance(int balance, String currency, String currencyIconUrl)
            {
                LocalBroadcastManager localbroadcastmanager = LocalBroadcastManager.getInstance(RalnevanState.getContext());
                Intent intent = new Intent(Balance.BALANCE_UPDATED_ACTION);
                intent.putExtra("balance", balance);
                localbroadcastmanager.sendBroadcast(intent);
                refreshBalanceDetails(balance);
            }

            // Errors are dropped here, so nothing is broadcast or posted for a failed refresh.
            @Override
            public void onError(Error error)
            {
            }
        });
    }

    /*
     * Renders the new balance with the cached details, or fetches the details
     * first when nothing usable is cached yet.
     */
    private static void refreshBalanceDetails(int balance)
    {
        BalanceUpdateNotifier notifier = new BalanceUpdateNotifier();
        BalanceState state = BalanceState.getInstance();
        // Reuse needs all three cached values. With a cached text size of 24 plus currency and
        // icon, the new amount renders at once and no request is made.
        if(state.getBalance() != -1 && state.getCurrency() != null && state.getCurrencyIcon() != null)
            renderBalanceImage(state.getBalance(), balance, state.getCurrency(), state.getCurrencyIcon(), notifier);
        else
            getBalanceDetails(state.getBalance(), notifier);
    }

    
    /*
     * Fetches the balance, caches the text size and currency details,
     * then renders the balance image.
     */
    public static void getBalanceDetails(final int textSize, final IGetCurrentBalanceDetailsCallback callback)
    {
        fetchBalance(null, new BalanceCallback() {
        	@Override
        	public void onBalance(int balance, String currency, String currencyIconUrl) {
        		BalanceState state = BalanceState.getInstance();
        		// The text size, not the amount, goes into the balance slot, and
        		// refreshBalanceDetails later reads it back as the text size.
        		state.setBalance(textSize);
        		state.setCurrency(currency);
        		state.setCurrencyIcon(currencyIconUrl);
        		renderBalanceImage(textSize, balance, currency, currencyIconUrl, callback);
        	}
        	@Override
        	public void onError(Error error) {
        		// A failed fetch leaves the cache unchanged and reports width 0 with no currency,
        		// icon or image.
        		callback.onBalanceDetails(SimpleAPIStatus.error, error, 0, null, null, null);
        	}
        });
    }


    /**
     * Draws the amount as left-aligned white text on a transparent bitmap one text size tall and
     * just wide enough for the digits; a -1 size or a missing currency or icon skips drawing.
     */
    private static void renderBalanceImage(int textSize, int balance, String currency, String currencyIconUrl, IGetCurrentBalanceDetailsCallback callback) {
        if (textSize != -1 && currency != null && currencyIconUrl != null) {
            // paint the balance value onto an image
            Paint balanceLabelPaint = new Paint();
            balanceLabelPaint.setColor(Color.WHITE);
            balanceLabelPaint.setTextAlign(Paint.Align.LEFT);
            balanceLabelPaint.setTextSize(textSize);
            String balanceString = Integer.toString(balance);
            float valueTextWidth = balanceLabelPaint.measureText(balanceString);
            // For example, 37.6 + 0.5 = 38.1 casts to 38, while 37.4 gives 37.
            int imageWidth = (int)(valueTextWidth + 0.5f); // round to nearest
            Bitmap balanceImage = Bitmap.createBitmap(imageWidth, textSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(balanceImage);
            int xPos = 0;
            // Centers the glyphs vertically, since ascent is negative. With height 20, ascent -18
            // and descent 5, the baseline is 10 - (-13 / 2.0) = 16.5. getHeight() / 2 is integer
            // division, so a height of 21 also gives 10.
            float yPos = (balanceImage.getHeight() / 2) - ((balanceLabelPaint.ascent() + balanceLabelPaint.descent()) / 2);
            canvas.drawText(balanceString, xPos, yPos, balanceLabelPaint);

            // get the base64 encoded image bits
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps the transparent background; the quality of 100 has no effect for this
            // lossless format.
            balanceImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            String base64Image = Base64Encoder.encode(stream.toByteArray());
            String dataUrl = "data:image/png;base64," + base64Image;

            callback.onBalanceDetails(SimpleAPIStatus.success, null, imageWidth, currency, currencyIconUrl, dataUrl);
        }
        else {
            // Reports success with width -1 and a null image, and passes currency and icon through
            // even when they were the missing values.
            callback.onBalanceDetails(SimpleAPIStatus.success, null, -1, currency, currencyIconUrl, null);
        }
    }

	
}
