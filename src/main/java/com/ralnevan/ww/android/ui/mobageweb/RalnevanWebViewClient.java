/*
 * Serves the page's bridge calls: each navigation to an ngcore: URL is stopped and read as a
 * method name, a callback id and query parameters. Most methods answer by loading
 * javascript:method("id", "status", json); into the same view, as a call to the page's function
 * named after the method. closeWebView and load errors go to the manager's close, and launchApp
 * and launchStore go to the browser launcher. getAppInformation and getAuthentication answer only
 * when the page's host is the platform's web view host. Every other scheme is left to the base
 * client.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.logging.DistributionInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.network.util.Credentials;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of javascript loading.
 * <p/>
 * This class answers ngcore: calls from the page and closes RalnevanWebView
 * when loading fails.
 * </p>
 */
public class RalnevanWebViewClient extends WebViewClient {

    private static final String TAG = RalnevanWebViewClient.class.getSimpleName();
    /**
     * The host activity, used to start other apps and to look up the server mode's web view host.
     */
    private Activity activity;

    /**
     * Constructor.
     *
     * @param activity
     *            activity, ex. TopActivity.
     *            <p/>
     *            This constructor will hold activity.
     *            </p>
     */
    public RalnevanWebViewClient(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug(TAG, "url: " + url);
        boolean consume = false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Logger.debug(TAG, "scheme: " + scheme);

        String method = null;
        String callbackId = null;
        String parameterstr = null;
        HashMap<String, String> parameters = null;
        // Any ngcore: URL is consumed, including unknown methods, so the web view never tries to
        // load it as a page.
        if ("ngcore".equals(scheme)) {
            // Set consumed flug.
            consume = true;
            // Stops any load in progress on the view before the reply script is loaded into it.
            view.stopLoading();

            // Method
            method = uri.getHost();
            Logger.debug(TAG, "method: " + method);

            // Callback ID
            String[] paths = uri.getPath() == null ? new String[0] : uri.getPath().split("/");
            if (2 <= paths.length) {
                callbackId = paths[1];
            }
            Logger.debug(TAG, "method: " + method);
            Logger.debug(TAG, "id: " + callbackId);

            // Query Section
            parameterstr = uri.getQuery();
            Logger.debug(TAG, "parameters: " + parameterstr);

            // Parameter list
            parameters = new HashMap<String, String>();
            // Pairs are split on "&" and then on the first "=" only: "a=b=c" gives key a with
            // value "b=c", and "flag" gives flag with an empty value. A repeated key keeps its
            // last value.
            if (null != parameterstr && !"".equals(parameterstr)) {
                String[] params = parameterstr.split("&");
                for (int i = 0; i < params.length; i++) {
                    String[] param = params[i].split("=", 2);
                    String key = param[0];
                    String value = param.length > 1 ? param[1] : "";
                    Logger.debug(TAG, key + " : " + value);
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        parameters.put("error", "20003");
                        parameters.put("status", "error");
                        break;
                    }
                    parameters.put(key, value);
                }
            }

            // Holds the status string and then the JSON body; each branch that answers adds both.
            // launchApp and launchStore add the pair returned by the browser launcher.
            final ArrayList<String> output = new ArrayList<String>();
            try {
                // closeWebView returns at once and sends no reply, because close destroys the view
                // that would run it.
                if ("closeWebView".equals(method)) {
                    // closeWebView
                    RalnevanWebManager.close(parameters);
                    return true;
                } else if ("getCapabilities".equals(method)) {
                    // getCapabilities
                    output.add("200");
                    // getCapabilities always answers with literal values written here and reads
                    // nothing from the device or the configuration.
                    JSONObject jo = new JSONObject();
                    jo.put("type", "Android");
                    jo.put("deviceName", "Test");
                    jo.put("osVersion", "Test version");
                    jo.put("locale", "en_US");
                    jo.put("timezone",
                            "Local Time Zone (America/Los_Angeles (PDT) offset -25200 (Daylight))");
                    jo.put("macAddress", "");
                    JSONObject jb = new JSONObject();

                    jb.put("AID", "9D7B6AEE-F4B2-4190-B45B-0DA5DB047A85");
                    jb.put("TID", "9D7B6AEE-F4B2-4190-B45B-0DA5DB047A85");
                    jo.put("deviceIds", jb);
                    jo.put("displayWidth", 320);
                    jo.put("displayHeight", 480);
                    jo.put("deviceToken", "11111112232242");
                    jo.put("environment", "SANDBOX");
                    jo.put("appKey", "YOUR_APP_KEY");
                    jo.put("consumerKey", "YOUR_CONSUMER_KEY");
                    jo.put("consumerSecret", "YOUR_CONSUMER_SECRET");
                    jo.put("distributionName", "");
                    jo.put("sdkVersion", "2.5-xxxx");
                    jo.put("authToken", "");
                    jo.put("oauthToken", "");
                    jo.put("oauthSecret", "");
                    jo.put("oauth2Token", "");
                    jo.put("guestNickname", "");
                    jo.put("guestPassword", "");
                    output.add(jo.toString());
                } else if ("launchApp".equals(method)) {
                    // launchApp
                    output.addAll(BrowserLauncher.launchBrowser(activity, parameters));
                } else if ("takePicture".equals(method)) {
                    // takePicture
                    output.add("200");
                    // takePicture answers with a fixed PNG data URL under the url key.
                    JSONObject jo = new JSONObject();
                    jo.put("url",
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGcAAAAbCAYAAABhoZFDAAAH50lEQVR42u1ae5COVRjfm5VLxLLKpRFTyqVMujcV5RKrNKGLpTaidFGZUkRKYkjSMCHlWsPEdBnSZtSk20xuUwrlro1VUYkS+33f2/Os31m/fZz33S/R+GPPzO97L+c95zznec5zOc/5UlJO4hIEQRquTQU7BUEikSgKDpcHUZeeUl7KhVNejggmtVw4yTEp9VjrwzRCmUpI8/WRrHAcDcdAR+p/bXsieesYxXDElmKYq494Tg1jsmlTZr2goqCq+5aFEyQCK5wKPjrDxiE608J4UZY2h43n4+XxGjuMIJ18Zpi08VzJEhG1QuT+LEFrwS2CboIrBbWoPkswWdAQz809mvOwGeMUa+I8dKSZZ9W6aoLqSbS1z7qAMpLRDl976qNiKK/k5mngKcFYQQ7etxe8LPhA8CHuL6VOmqHdQsEywTxBH0HlMKIghDmCrcLkP4r1IAhigr2CtYIxgpqCXoK4oCfatSjRnCA4hGtv1PUXzBV8JFgsGCe4JIKplQQdMdYiwQrBakG+YLTgoijGyn0nwVTw5H3BeEETQbZgmGCEYLhglPLI+kW5v0DwjOBNwVJgHtq2KDV2cHTRgR8C02xRJl4luE6wK/CX+boa7UqV+3sE+4KySiLYJL+/46mvRziOLl1Ms0J6UcEP8FiAWwUfC4oiKNC293r8ngp1YkibDYIn0JZLD0PDo4LfIsbe48y1a5AoRqK4Mk5M4BKTlR7H/U43gLwr9Q3dD0XfGbj2Nf2tFywpEcfhcWO4d+VrNX/WrNH3+/G8Reh4R64bPXT0oHlmCj4xdGifP5Ssi0QiRn204VUPjQyIBi3LYVliwAFTfzON/6QZeys0bATuufR3jXhA1+lngrsFgwTbqJ4nrqs2F+buIN65FfkVmbezBYXU7hu8G4HnuCHM9bGIzEozEk6c6FRzdgacqV7fwHtHj5rKGsSgKwQ/w4TdIKgHf9MV77ntbGp3NZlTR98MbYv62wR/eubTHfWtqb2WXwXXlvQfC7rI89+JI6tdNbEOC8d1utoNio47kxN237xq1HWycdY/0qofTsLVibfD+/wQ4TgC/6Jv2awVkfbVMabndEzMabX+dDPfNCG6L0RQMoQ0KEaLqDLPjwRXIKhvePCSR3Pd2NNN+yme4GClmV9Pn3DGu0gC1zpqOgwDc12EhOsdpmPVlMZY0Uup3edq+w3Bhzza62h5NiIgeN5uBQwj3XcjjYltgAWz0uMjeOwCRI2ZWLAl8xPBL6Kx3Xy6ehaYakSGYJXhz7uCPAQz/YCNhu4FKWRvXYfjzGTUXGwyQnTCcYTdaQbXYKGh4FSYFldm0kppb/qMe/zXLDJrhWaMfsYnOOEMMd9NozHVVP/i8alrjdnUskPDe2AH0xWPxydT2JtOpmuf6aMTBLzFY5LLKht8mvOiEU5doznaeS8jnLtChFNNZL6e2k4zqvwAIpSAVk0R0TI7Qji9Q4Qz2Hw3Be97mTnoWK8LOmCvM6dUu0SxQLKwOAvNopnkEc41pImO/hxsDTZBAeJk9ldAoxxWA3q/RsPrKLMWJZyeRjh5HuE0wibrC2q70GNrz0cYqtHM/SZafCHCrD1usgoueJhgaBmMzeYG4xdHGTqmm3ZOczRTsdnUzfcIJ4fq2aylk1lztE8Cb2ogIHEb4ep4p6hyooRT6BwvornAEyhU8OzKO5o9SG5EQPA2h8m4VkV4y+ZRI63LjaMudA6d5rDE9K8+Jxt1iw1z1RqcZnzzQE+A4wKCGWZhrBPUDsscMEOszzkewlFGNkVdW8OYKSF01BZ8Sd+tcykds89xfemeorPpY5Bh4nJa1WzrNRLsQO1yaY8So4XUAPWPmPkFvFmEhq3yRGvdyb8WmT4WcMrKZBDOdA9x2gSyKfEFBPGQgCDPhIo7TMj6mllV0wStkPKoC7u/zDjEPGrf1DhlN8HdgsdgPqZAKCyELrTX2mUEtxVplFeIriLiQyFpeT1nFmmO6vyHwunnhzj8rjSHcZ6ARzVwpG6WEbnNRBZmYXEY74kSJhrh1MMqOopxJJw+pl6Zdi4Rlk1mg1NBuln9zoTTWsaY3FZz9MnlU4qObASkTBpoVuSwiJRRAcwYF91UtqT2OWJcotJPbxGNCY9wMuFrki19U+DsNiPO/klzViYKykbGoADfbXdpCRJgNyFcd9jfUyTSyHxTBc56bwRBqqF9OGuM6znoswBjKBNugj/5VnfXWNG7kZC83pMbS0XgsR2L4QCyAnMRvIzFHDZAq5Qf7Q0draHhnLTdBrPYiiLPOKdvOHst9zdioe4xZvIgxlV6bleLkkKxfC0IoornnKEmfEItXCt6Ut9cn2UysZwAbYnITNM/72FDNhUbsfq+bDIinizqO5sccTWkZToh5M4sI6usZrodTGlj+qYqzcHNo1JIAvRi9ScYsx7etyOT55jd1neOBS1qhgWWi/RPG1ipf3emczz/D2DeZXjOWJI+YQybSMhYqREHcOnHYX4DjD9Rn3WeR3vTkugr3R0ZRJ7ehZ2Whp3wRZ3ome9SkzkhLIuGZOiPopO1K+xUmHzvZS7fZvptCeeuUa/zn0vJJ6cmQUeZ9J9U/084SWhMJ83YjyMCjbB6AxMomDjk2eOU/zvoRC0eus8v85jwSBldzr3/STjIZjyHyDDsJDOOY4b7ov43UF5OnLCyEBkOQkpnDZKVMxB5ZYf9d+FYyj/CWRO5hCpgNwAAAABJRU5ErkJggg==");
                    output.add(jo.toString());
                } else if ("getDeviceInformation".equals(method)) {
                    //getDeviceInformation
                    output.add("200");
                    // getDeviceInformation reads the model, OS codename and release, default
                    // locale and time zone display name from the running device.
                    JSONObject jo = new JSONObject();
                    jo.put("type", "Android");
                    jo.put("deviceName", android.os.Build.MODEL);
                    jo.put("osVersion", android.os.Build.VERSION.CODENAME
                            + " " + android.os.Build.VERSION.RELEASE);
                    jo.put("locale", java.util.Locale.getDefault().toString());
                    jo.put("timezone", java.util.TimeZone.getDefault()
                            .getDisplayName());
                    WifiManager wifiManager = (WifiManager) RalnevanImpl
                            .RalnevanState.getContext().getSystemService(Context.WIFI_SERVICE);
                    String macAddress = "";
                    // The MAC address is an empty string whenever the Wi-Fi service, its
                    // connection info or the address itself is null.
                    if (null != wifiManager) {
                        WifiInfo info = wifiManager.getConnectionInfo();
                        if (null != info) {
                            macAddress = info.getMacAddress();
                            if (macAddress == null) {
                                macAddress = "";
                            }
                        }
                    }
                    jo.put("macAddress", macAddress);
                    JSONObject jb = new JSONObject();
                    TelephonyManager manager = (TelephonyManager) RalnevanImpl.RalnevanState.getContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    String tidStr = manager.getDeviceId();
                    // TID is added only for a non-empty device id, so deviceIds may hold only AID.
                    if (null != tidStr && tidStr.length() > 0) {
                        jb.put("TID", tidStr);
                    }
                    String aid = Settings.Secure.getString(RalnevanImpl.RalnevanState.getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    jb.put("AID", aid);
                    jo.put("deviceIds", jb);
                    output.add(jo.toString());
                } else if ("getAppInformation".equals(method) && isPlatformPage(view)) {
                    //getAppInformation
                    output.add("200");
                    // Returns the app's configured keys and secret, and only to pages from the
                    // platform host; a call from another page adds nothing and gets no reply.
                    JSONObject jo = new JSONObject();
                    jo.put("apiHost", RalnevanImpl.RalnevanState.getConfig().getApiHost());
                    jo.put("appKey", RalnevanImpl.RalnevanState.getConfig().getAppKey());
                    jo.put("consumerKey", RalnevanImpl.RalnevanState.getConfig().getConsumerKey());
                    jo.put("consumerSecret", RalnevanImpl.RalnevanState.getConfig().getConsumerSecret());
                    jo.put("distributionName", DistributionInfo.getDistributionName(RalnevanImpl.RalnevanState.getContext()));
                    jo.put("sdkType", "ndk");
                    jo.put("sdkVersion", RalnevanImpl.getInstance().getSDKVersion());
                    output.add(jo.toString());
                } else if ("getAuthentication".equals(method) && isPlatformPage(view)) {
                    output.add("200");
                    String authToken = "";
                    Context context = RalnevanImpl.RalnevanState.getContext();
                    //Get Auth_token
                    Credentials creds = CacheManager.loadCredentials(context);
                    if (creds != null && creds.hasAuth_Token()) {
                        authToken = creds.getAuth_token();
                    } else {
                        authToken = "";
                    }
                    creds = RalnevanImpl.RalnevanState.getSession().getCredentials();
                    JSONObject jo = new JSONObject();
                    jo.put("authToken", authToken);
                    jo.put("oauthToken", creds.getOAuthToken());
                    jo.put("oauthSecret", creds.getOAuthTokenSecret());
                    jo.put("oauth2Token", creds.getOAuth2Token());
                    output.add(jo.toString());
                } else if ("setForeground".equals(method)) {
                    // setForeground
                    view.setVisibility(View.VISIBLE);
                    // Shows the view that open had hidden, then acknowledges with an empty JSON
                    // object.
                    output.add("200");
                    output.add("{}");
                } else if ("launchStore".equals(method)) {
                    // launchStore
                    output.addAll(BrowserLauncher.launchBrowser(activity, parameters));
                }
            } catch (JSONException e) {
                output.set(0, "500");
                output.set(1, "{\"error\":\"JSON format error\"}");
            }

            // Fewer than two entries means the method was unknown or was refused by the
            // platform-page check, so the URL is consumed and no reply is sent.
            if (output.size() < 2) {
                return consume;
            }
            // For method getDeviceInformation, id 7 and body {"type":"Android"}, the script is
            // javascript:getDeviceInformation("7", "200", {"type":"Android"});.
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:");
            sb.append(method);
            sb.append("(");
            // Quote the callback ID so it cannot break out of the string literal.
            sb.append(JSONObject.quote(String.valueOf(callbackId)));
            sb.append(", \"");
            // The status is placed inside quotes without escaping; every status used here is a
            // plain number string.
            sb.append(output.get(0));
            sb.append("\", ");
            // The body is inserted as a raw JavaScript expression, so the page receives an object
            // and not a string.
            sb.append(output.get(1));
            sb.append(");");

            String urlStr = sb.toString();
            Logger.debug(TAG, "url: " + urlStr);
            // Loading a javascript: URL runs the reply in the current page without navigating
            // away.
            view.loadUrl(urlStr);
        } else {
            // Load other URL.
            consume = super.shouldOverrideUrlLoading(view, url);
        }
        // For other schemes this is the base client's answer, which by default lets the web view
        // load the URL itself.
        return consume;
    }

    /**
     * Whether the page that the view holds comes from the platform's web view host: only its pages
     * get the app's secret and the user's tokens.
     */
    private boolean isPlatformPage(WebView view) {
        return view.getUrl() != null && RalnevanImpl.getInstance().getServerMode().getWebviewUrl(activity)
                .equals(Uri.parse(view.getUrl()).getHost());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // If error is happened in loading URL, destroy RalnevanWebView.
        Logger.info(TAG, "status code: " + errorCode);
        Logger.info(TAG, "error url: " + failingUrl);
        // Any load error closes the whole web view with error 100005, which also runs the stored
        // completion.
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("error", "100005");
        hm.put("status", "error");
        RalnevanWebManager.close(hm);
    }
}
