/*
 * Static helpers: HTTP GET and POST calls, URL downloads returned as Base64 text, raw bytes or a
 * stored file, query-string parsing, MD5 request signing over sorted parameters, a reversible
 * character scramble for signatures, audio file-name rewriting, XML key/string parsing and device
 * checks. The network helpers report failure as null, an empty string or the text "Can't find the
 * server.", and checkResponse treats each of these as a failed response. signature builds its
 * digest by chaining serialize, join and md5, and storeFile names its output through
 * modifyAudioFileName before writing the bytes read by getBytes.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Util {
	private static final String TAG = "Util";
	/**
	 * Copies the whole stream into memory in 1024-byte reads until read returns -1; it does not
	 * close the stream, so each caller closes it in a finally block.
	 */
	public static byte[] getBytes(InputStream is) throws IOException{
		 
		int len;
		int size = 1024;
		byte[] buf;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		
		buf = new byte[size];
		while ((len = is.read(buf)) != -1)
			bos.write(buf, 0, len);
		buf = bos.toByteArray();
		return buf;
	}
	
	/**
	 * Downloads the URL and returns its body as single-line Base64 (NO_WRAP); an empty URL, a
	 * malformed URL or any IO failure all yield "", so callers cannot tell an empty body from a
	 * failure.
	 */
	@SuppressLint("NewApi")
	public static String getResourceByUrl(String url) {
		String resourceBase64Data = "";
		if(!url.equals("")) {
			try {
				ResponseCache responseCache = ResponseCache.getDefault();
				ResponseCache.setDefault(responseCache);
				URL mURL = new URL(url);
				URLConnection urlConnection = mURL.openConnection();
				urlConnection.setUseCaches(true);
				InputStream in = new BufferedInputStream(urlConnection
						.getInputStream(), 8192);
				try {
					resourceBase64Data = Base64.encodeToString(Util.getBytes(in),
							Base64.NO_WRAP);
				} finally {
					in.close();
				}
			} catch (MalformedURLException e){
			} catch (IOException e) {
			}
		}
		return resourceBase64Data;
	}
	
	/**
	 * Same download as getResourceByUrl but returns the raw bytes, and null on an empty URL or any
	 * failure.
	 */
	public static byte[] getResourceBytesByUrl(String url) {
		byte[] getResourceBytes = null;
		if(!url.equals("")) {
			try {
				ResponseCache responseCache = ResponseCache.getDefault();
				ResponseCache.setDefault(responseCache);
				URL mURL = new URL(url);
				URLConnection urlConnection = mURL.openConnection();
				urlConnection.setUseCaches(true);
				InputStream in = new BufferedInputStream(urlConnection
						.getInputStream(), 8192);
				try {
					getResourceBytes = Util.getBytes(in);
				} finally {
					in.close();
				}
			} catch (MalformedURLException e){
			} catch (IOException e) {
			}
		}
		return getResourceBytes;
	}
	
	/**
	 * Big-endian packing, most significant byte first: 258 becomes {0, 0, 1, 2}; a negative value
	 * keeps its two's-complement bytes, so -1 gives four 0xFF bytes.
	 */
	public static byte[] intToByteArray(int value) {
		byte b[] = new byte[4];
		b[3] = (byte) (value & 0xFF);
		b[2] = (byte) (value >> 8 & 0xFF);
		b[1] = (byte) (value >> 16 & 0xFF);
		b[0] = (byte) (value >> 24 & 0xFF);
		return b;
	}
	
	/**
	 * The loop stops one short of the end so the last element is appended without a trailing
	 * separator: {"a","b","c"} with "," gives "a,b,c", and a single element comes back alone.
	 */
	public static String join(String[] array, String separator) {
		if (array.length == 0) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (; i < array.length - 1; i++) {
			b.append(array[i] + separator);
		}
		b.append(array[i]);
		return b.toString();
	}
	
	/**
	 * Pair order follows the HashMap's iteration order, so the form body's field order is not
	 * fixed.
	 */
	public static List<NameValuePair> mapToNameValuePair(
			HashMap<String, String> input) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		for (Map.Entry<String, String> entry : input.entrySet()) {
			nameValuePairs
					.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return nameValuePairs;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset; true returns all 32 lowercase hex
	 * digits, false returns the 16 middle digits from index 8 up to 24.
	 */
	public static String md5(String str, boolean type){
        MessageDigest md5 = null;
        String md5_str ="";           
        try{
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] digest = md5.digest();    
            StringBuffer buf = new StringBuffer("");
            for (int offset=0; offset<digest.length; offset++) {
                  // Bytes are signed, so values below zero are shifted into 0..255, and values
                  // under 16 get a leading "0" so each byte always yields two hex digits.
                  int value = digest[offset];
                  if (value<0) 
                	  value+=256;
                  if (value<16) 
                	  buf.append("0");
                        buf.append(Integer.toHexString(value));
               }
            if (type == true){
            	md5_str = buf.toString();
            }
            else{
            	md5_str = buf.toString().substring(8, 24);
            }	
        }
        catch (NoSuchAlgorithmException e){
              e.printStackTrace();
        }
        return md5_str;
	}
	
	/**
	 * Everything before the first '?' becomes "function" (the whole string when there is no '?'),
	 * then each non-empty '&' segment is split on '='. Example: "pay?id=5&x" gives function=pay,
	 * id=5, x="". A segment with two '=' signs, such as "a=b=c", splits into three parts and
	 * stores a="".
	 */
	public static HashMap<String, String> parseJsInterfaceArgument(String url) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		if(!url.equals("")) {
			Integer i = url.indexOf('?');
			if(i == -1)
				arguments.put("function", url.substring(0, url.length()));
			else {
				arguments.put("function", url.substring(0, i.intValue()));
				String[] tmp = url.substring(i.intValue() + 1, url.length()).split("&");
				for(int j = 0, k = tmp.length; j < k; j++) {
					if (tmp[j].length() == 0) {
						continue;
					}
					String[] s = tmp[j].split("=");
					if(s.length == 2) {
						arguments.put(s[0], s[1]);
					} else {
						arguments.put(s[0], "");
					}
				}
			}
		}
		return arguments;
	}
	
	public static HashMap<String, String> parseOutSideArgument(String url) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		if(!url.equals("")) {
			Integer i = url.indexOf('?');
			if(i != -1) {
				String[] tmp = url.substring(i.intValue() + 1, url.length()).split("&");
				arguments.put("function", tmp[0]);
				for(int j = 0, k = tmp.length; j < k; j++) {
					if(j == 0 || tmp[j].length() == 0) continue;
					if(tmp[j].contains("market://")) {
						arguments.put("url", tmp[j].substring(tmp[j].indexOf('=') + 1));
					} else {
						String[] s = tmp[j].split("=");
						if(s.length == 2) {
							arguments.put(s[0], s[1]);
						} else {
							arguments.put(s[0], "");
						}
					}
				}
			}
		}
		return arguments;
	}
	
	
	/**
	 * The form is sent as UTF-8 with an 8 s connect timeout, a 10 s read timeout and a user agent
	 * built from the SDK level and device model. The body is returned whatever the status code; an
	 * unreachable host yields "Can't find the server.", other IO errors yield null. The connection
	 * manager is shut down only on the success path.
	 */
	public static String httpPost(String url, HashMap<String, String> params) {
		String httpRes = null;
		try {
			HttpParams params1 = new BasicHttpParams();
			params1.setParameter("charset", "UTF-8");
			HttpConnectionParams.setConnectionTimeout(params1, 8000);
			HttpConnectionParams.setSoTimeout(params1, 10000);
			int os_version = Build.VERSION.SDK_INT;
			String device_model = android.os.Build.MODEL;
			String uArg = "Mozilla/5.0 (Linux; Android " +os_version+ "; " + device_model + ")";
			HttpProtocolParams.setUserAgent(params1, uArg);
			HttpClient httpClient = new DefaultHttpClient(params1);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(mapToNameValuePair(params), "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);
			httpRes = EntityUtils.toString(response.getEntity(), "UTF-8");
			httpClient.getConnectionManager().shutdown();
			
		} catch (NoHttpResponseException e) {
			httpRes = "Can't find the server.";
			
		} catch (UnknownHostException e) {
			httpRes = "Can't find the server.";
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return httpRes;
	}
	
	/**
	 * Copies the sorted entries into a HashMap, so the sorted order is not kept in the posted
	 * form.
	 */
	public static String httpPost(String url, SortedMap<String, String> params) {
		HashMap<String, String> http_post_params = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			http_post_params.put(entry.getKey(), entry.getValue());
		}
		return httpPost(url, http_post_params);
	}
	
	/**
	 * Same client settings as httpPost, but the body is read only for status 200; any other status
	 * returns null. Failures map the same way, with a final catch for every other exception.
	 */
	public static String httpRequest(String url) {
		String httpRes = null;
		try {
			HttpGet httpRequest = new HttpGet(url);

			HttpParams params = new BasicHttpParams();
			params.setParameter("charset", "UTF-8");
			HttpConnectionParams.setConnectionTimeout(params, 8000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			int os_version = Build.VERSION.SDK_INT;
			String device_model = android.os.Build.MODEL;
			String uArg = "Mozilla/5.0 (Linux; Android " +os_version+ "; " + device_model + ")";
			HttpProtocolParams.setUserAgent(params, uArg);
			HttpClient httpClient = new DefaultHttpClient(params);
			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == 200) {
				httpRes = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			httpClient.getConnectionManager().shutdown();
		} catch (NoHttpResponseException e) {
			httpRes = "Can't find the server.";
		} catch (UnknownHostException e) {
			httpRes = "Can't find the server.";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpRes;
	}
	
	/**
	 * Reads the body with default connection settings and no status check; any exception,
	 * including an error status thrown from getInputStream, gives null.
	 */
	public static String httpConnection(String url) {
		String httpConRes = null;
		try {
			URL url2 = new URL(url);
			HttpURLConnection con = (HttpURLConnection) url2.openConnection();
			InputStream in = con.getInputStream();
			httpConRes = Util.readStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpConRes;
	}
	
	/**
	 * Each line gets a '\n', including the last, so "\r\n" endings become "\n" and any non-empty
	 * result ends with a newline. Bytes are decoded in the default charset, and closing the reader
	 * also closes the given stream.
	 */
	public static String readStream(InputStream inputStream) {
		BufferedReader reader = null;
		String line = null;
		StringBuilder sb = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Produces "k=v" pairs joined by '&' with no URL encoding; entry order follows the map's
	 * iteration order.
	 */
	public static String serialize(Map<String, String> m) {
		if (m.isEmpty()) {
			return "";
		} else {
			String[] array = new String[m.size()];
			int i = 0;
			for (Map.Entry<String, String> entry : m.entrySet()) {
				array[i] = entry.getKey() + "=" + entry.getValue();
				i++;
			}
			return join(array, "&");
		}
	}
	
	/**
	 * Same output as the Map overload, but a SortedMap iterates in ascending key order, which
	 * gives signature the same string for the same parameters however they were inserted.
	 */
	public static String serialize(SortedMap<String, String> m) {
		if (m.isEmpty()) {
			return "";
		} else {
			String[] array = new String[m.size()];
			int i = 0;
			for (Map.Entry<String, String> entry : m.entrySet()) {
				array[i] = entry.getKey() + "=" + entry.getValue();
				i++;
			}
			return join(array, "&");
		}
	}
	
	/**
	 * A non-empty "sig" entry is returned as is; otherwise the MD5 of the sorted "k=v&..." string
	 * with a fixed suffix appended is returned as 32 hex digits. An empty "sig" entry stays in the
	 * map and so is part of the hashed text. An empty map gives "".
	 */
	public static String signature(SortedMap<String, String> params) {
		if (params.isEmpty()) {
			return "";
		} else {
			if (params.get("sig") != null && params.get("sig").length() != 0)
				return params.get("sig");
			else {
				return md5(serialize(params) + "YOUR_SIGNATURE_KEY", true);
			}
		}
	}
	
	/**
	 * Picks the joiner by whether a query already exists: "a?x=1" plus "y=2" gives "a?x=1&y=2",
	 * and "a" gives "a?y=2".
	 */
	public static String appendQuery(String url, String query) {
		if(url.contains("?"))
			return url + "&" + query;
		else 
			return url + "?" + query;
	}
	
	/**
	 * The output file name is the last path segment with .caf, .mp3 or .aifc switched to .ogg. A
	 * URL without one of the four audio endings keeps the full URL, slashes included, as the name
	 * under getFilesDir(). Any failure is ignored and no file is written.
	 */
	public static void storeFile(String urlStr, Context context) {
		String fileName = modifyAudioFileName(urlStr, true);
		try {
			ResponseCache responseCache = ResponseCache.getDefault();
			ResponseCache.setDefault(responseCache);
			URL mURL = new URL(urlStr);
			URLConnection urlConnection = mURL.openConnection();
			urlConnection.setUseCaches(true);
			InputStream in = new BufferedInputStream(urlConnection
					.getInputStream());
			byte[] data;
			try {
				data = Util.getBytes(in);
			} finally {
				in.close();
			}
			FileOutputStream outStream = new FileOutputStream(new File(context.getFilesDir() + "/" + fileName));
			try {
				outStream.write(data);
				outStream.flush();
			} finally {
				outStream.close();
			}
		} catch (MalformedURLException e){
		} catch (IOException e) {
		}
	}
	

	/**
	 * An empty string returns true, since the loop has nothing to reject.
	 */
	public static boolean isNum(String num){
		for(int i = 0; i < num.length(); i++){
			if(!Character.isDigit(num.charAt(i))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Splits the string at half its length rounded up, interleaves the two halves, reverses the
	 * result and Base64-encodes it. Example: "abcde" has half 2.5, which rounds to 3, giving "abc"
	 * and "de"; interleaving gives "adbec" and reversing gives "cebda". Any exception gives "".
	 */
	public static String encodeSig(String sig) {
		String result_str = "";
		try {
			float sig_len_half = (float) (sig.length()/2.0);
			int sig_len_half_up = Math.round(sig_len_half);
			String sig_right = "";
			String sig_left = "";
			String tmp_left = "";
			String tmp_right = "";
			
			sig_left = sig.substring(0, sig_len_half_up);
			sig_right = sig.substring(sig_len_half_up);
			
			// COMBINE TEXT
			for (int i = 0; i < sig_len_half_up; i++) {
				tmp_left = sig_left.substring(i, i + 1);
				if (sig_right.length() > i) {
					tmp_right = sig_right.substring(i, i + 1);
					result_str += tmp_left + tmp_right;
				} else {
					result_str += tmp_left;
				}
			}

			// REVERSE
			StringBuffer b = new StringBuffer(result_str);
			result_str = b.reverse().toString();
			
			// BASE64 ENCODE 
			result_str = Base64PHP.encode(result_str);
		} catch (Exception e) {
			result_str = "";
		}
		return result_str;
	}
	
	/**
	 * Undoes encodeSig: decode, reverse back to "adbec", then take the even indices (a, b, c)
	 * followed by the odd indices (d, e) to rebuild "abcde". Any exception gives "".
	 */
	public static String decodeSig(String sig) {
		String result = "";
		try {
			// BASE64 DECODE 
			String decodeData = Base64PHP.decode(sig);
			
			//REVERSE
			StringBuffer b = new StringBuffer(decodeData);
			String newSig = b.reverse().toString();
			
			int i = 0;
			
			// GET 0 2 4 6 8 ...
			for (i = 0; i < newSig.length(); i++) {
				if (i % 2 == 0) {
					result += newSig.substring(i, i + 1);
				}
			}
			// GET 1 3 5 7 9 ...
			for (i = 0; i < newSig.length(); i++) {
				if (i % 2 != 0) {
					result += newSig.substring(i, i + 1);
				}
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Returns null for a length below 1. bInit is a local set to false, so every call creates a
	 * new Random and alphabet. The alphabet lists the ten digits twice among its 72 characters, so
	 * each character is a digit with probability 20/72.
	 */
	public static final String randomString(int length) {  
		boolean bInit = false;
		char[] numbersAndLetters = null;
		Random randGen = null;
		
		if (length < 1) {
			return null;
		}

		// 首次遍历此例程，进行种类初始化
		if (bInit == false) {
			randGen = new Random();
			numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz"
					+ "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
		}
		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen.nextInt(numbersAndLetters.length)];
		}
		return new String(randBuffer);  
}
	
	/**
	 * Only the first "images/ioc" is rewritten: "x/images/ioc/a.png" becomes
	 * "x/hd/images/ioc/a.png"; a URL without it is returned unchanged.
	 */
	public static String replaceHDResourceUri(String url) {
		Pattern pattern = Pattern.compile("images/ioc");
		String replacedUrl = pattern.matcher(url).replaceFirst("hd/images/ioc");
		return replacedUrl;
	}
	
	/** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static int dip2px(float density, float dpi) {  
           // Adding 0.5 before truncating rounds positive results to the nearest integer: 11 dp at
           // density 1.5 is 16.5, plus 0.5 truncates to 17 px.
           return (int) (dpi * density + 0.5f);  
    }  
   /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
    public static int px2dip(float density,float pxValue) {  
           // Same rounding in reverse: 17 px at density 1.5 is about 11.33, plus 0.5 truncates to
           // 11 dp.
           return (int) (pxValue / density + 0.5f);  
    }
    
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * True when at least one installed service resolves the billing bind action.
	 */
	public static boolean isBillingAvailable(Context context) {
		
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(billingIntent, 0);
		if (intentServices.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * False when there is no active network as well as when it exists but is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
	
	/**
	 * Rejects null, "", the request sentinel "Can't find the server." and the listed server
	 * messages by exact match, and any text containing a PHP notice, error or warning; every other
	 * response counts as valid.
	 */
	public static boolean checkResponse(String response) { 
		if ((response == null) ||
			(response.equals("")) ||
		    (response.equals("method not valid")) || 
		    (response.equals("Parameters insufficiency")) ||
		    (response.equals("signature not valid")) ||
		    (response.equals("Can't find the server.")) || 
		    (response.equals("register failed")) ||
		    (response.contains("PHP notice"))||
		    (response.contains("PHP error"))||
		    (response.contains("PHP warning"))) {
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean isTablet(Context context) {
		// The masked screen-size bits are compared with the literal 4 and with
		// SCREENLAYOUT_SIZE_LARGE; a match on either counts as a tablet.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	static public float roundDecimal(double unrounded, int precision, int roundingMode)
	{
	    // new BigDecimal(double) keeps the exact binary value, so 2.675 (stored just below 2.675)
	    // rounded HALF_UP to 2 places gives 2.67. The final float conversion can also add its own
	    // representation error.
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, roundingMode);
	    return rounded.floatValue();
	}
	
	public static String modifyAudioFileName(String url, boolean noOfcialURL){
		String modify_url = url;
		if(url.endsWith(".caf") || url.endsWith(".aifc") || url.endsWith(".mp3") || url.endsWith(".ogg")){ 
			if(noOfcialURL){
				String trim_url = url;
				String[] sa = trim_url.split("/");
				int len = sa.length;
				if(len == 0) return "";
				modify_url = sa[len-1];
			}
			
			String new_suffix = ".ogg";
			if(modify_url.endsWith(".caf") || modify_url.endsWith(".mp3")){
				modify_url = modify_url.substring(0, modify_url.length() - 4);
				modify_url = modify_url + new_suffix;
			}else if(modify_url.endsWith(".aifc")){
				modify_url = modify_url.substring(0, modify_url.length() - 5);
				modify_url = modify_url + new_suffix;
			}
		}
		
		
		return modify_url;
	}
	
	public static String getUnixTimeStamp(){
		// The value is in milliseconds since the epoch, not seconds.
		return String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Reads pairs in which a <key> element's text is stored against the text of the next <string>
	 * element: "<key>a</key><string>1</string>" gives a=1. The last key is kept across elements,
	 * so a <string> with no new key before it reuses that key. Values under other tags are
	 * skipped, and a parse error returns the pairs read so far.
	 */
	public static HashMap<String, String> parseXML(String xmlStr) {
		HashMap<String, String> kvMap = new HashMap<String, String>();
		try {  
			 ByteArrayInputStream ins = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			 XmlPullParser parser = Xml.newPullParser(); 
			 parser.setInput(ins, "UTF-8");   
			 int eventType = parser.getEventType();
			 String key = "";   
			 while (eventType != XmlPullParser.END_DOCUMENT) { 
				 switch (eventType) {    
				 case XmlPullParser.START_TAG: 
					 if (parser.getName().equals("key")) {
						 parser.next();
						 key = parser.getText().trim();
					 } else if (parser.getName().equals("string")) {
						 String value = parser.nextText().trim();
						 kvMap.put(key, value);
					 }
				 }    
				 eventType = parser.next();   
			 }  
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return kvMap;
	}
	
}
