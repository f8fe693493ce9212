/*
 * Prefs is a single shared object that holds the app's settings, screen metrics, device uid and
 * background music player. load builds it once from an activity: it reads locale, stored
 * preferences, the app version, the raw config properties and the display size, and picks the base
 * URL. loadWebSettings then fetches a navigator text file over HTTP, parses it into flags and
 * navigation buttons, and builds the top and upgrade page URLs. generateUid must run before
 * loadWebSettings, or the queries carry "uid=null". The music methods need mMusicPlayer to exist
 * first, through initMusic or getMusicPlayer.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class Prefs {
	
	private static Prefs prefs;

	/**
	 * Returns null until load has run once.
	 */
	public static Prefs getPrefs() {
		return prefs;
	}
	
	/**
	 * Only the first call uses the activity; later calls return the same instance and ignore their
	 * argument.
	 */
	public static Prefs load(Activity activity) {
		if (prefs == null) {
			prefs = new Prefs(activity);
		}
		return prefs;
	}
	
	/**
	 * The query is not encoded: appendQuery("a/b", "x=1") gives "a/b?x=1", and
	 * appendQuery("a/b?y=2", "x=1") gives "a/b?y=2&x=1".
	 */
	public static String appendQuery(String url, String query) {
	    if (url.contains("?")) {
	        return url + "&" + query;
	    } else {
	        return url + "?" + query;
	    }
	}
	
	private Properties properties = new Properties();
	private SharedPreferences preferences;
	private ArrayList<String[]> naviBtns = new ArrayList<String[]>();
	private Locale locale;
	private String topPageUrl;
	private String upgradePageUrl;
	private String uid;
	private String lang;
	private String baseUrl;
	private boolean needUpgrade = false;
	private boolean showBackground = false;
	private boolean showLeft = true;
	private double version;

	/**
	 * Holds the first setting line of the navigator response. Null means the load failed or has
	 * not run; "true" shows the nav bar; "forbidden" counts as finished but without a bar.
	 */
	private String naviDisplay;

	private Prefs(Activity activity) {
		lang=activity.getResources().getConfiguration().locale.getLanguage();
		String country=activity.getResources().getConfiguration().locale.getCountry();
		// Language and country are joined with no separator, so "ja" and "JP" give "jaJP".
		lang=lang+country;

		preferences = activity.getPreferences(Context.MODE_PRIVATE);
		
		version = getVersion(activity);

		// An IOException is swallowed, which leaves properties empty so get returns null for every
		// key.
		try {
			InputStream in = null;
			try {
				in = activity.getResources().openRawResource(R.raw.config);
				properties.load(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (IOException e) {
			
		}
		
		// A base URL saved from an earlier navigator response overrides the config value. A saved
		// copy equal to the config value is dropped. The key is then removed from properties, so
		// callers must use getBaseUrl, not get("baseUrl").
		baseUrl = preferences.getString("baseUrl", null);
		if (baseUrl != null) {
			if (baseUrl.equals(get("baseUrl"))) {
				preferences.edit().remove("baseUrl").commit();
			}
		} else {
			baseUrl = get("baseUrl");
		}
		properties.remove("baseUrl");
		
		initScreenWeight(activity);
	}
	
	private int width;
	private int height;
	private float density;
	private boolean isHd;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public float getDensity() {
		return density;
	}
	
	public boolean isHd() {
		return isHd;
	}
	
	private void initScreenWeight(Activity activity) {
	    DisplayMetrics metric = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
	    density = metric.density;
	    width = metric.widthPixels;
	    height = metric.heightPixels;
	    // A tablet counts as HD whatever its density.
	    isHd = metric.densityDpi >= 210 || Util.isTablet(activity.getApplicationContext()); //MIN HD_DENSITY = 210
	}
	
	public String get(String key) {
		return properties.getProperty(key);
	}

	public Locale getLocale() {
		return locale;
	}
	
	public List<String[]> getNaviBtns() {
		return naviBtns;
	}
	
	public String getTopPageUrl() {
		return topPageUrl;
	}
	
	public String getUid() {
		return uid;
	}

	public double getVersion() {
		return version;
	}
	
	public String getLang() {
		return lang;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
	
	public String getUpgradePageUrl() {
		return upgradePageUrl;
	}
	
	public boolean hasNaviBar() {
		return "true".equals(naviDisplay);
	}
	
	public boolean isLoadError() {
		return naviDisplay == null;
	}
	
	public boolean isLoadFinished() {
		return "true".equals(naviDisplay) || "forbidden".equals(naviDisplay);
	}
	
	public boolean isNeedUpgrade() {
		return needUpgrade;
	}

	public boolean isShowBackground() {
		return showBackground;
	}
	
	public boolean isShowLeft() {
		return showLeft;
	}
	
	/**
	 * The stored value is colon-separated. A missing key yields a list holding one empty string,
	 * because "".split(":") returns [""].
	 */
	public List<String> getIabList(String name){
		List<String> iabList=new ArrayList<String>();
		if(preferences!=null){
		String list=preferences.getString(name, "");
		String[] lists=list.split(":");
		for(int i=0;i<lists.length;i++){
			iabList.add(lists[i]);
		}	
	}
		return iabList;
	}
	public void setPreferences(String name,String value){
		if(preferences!=null)
			preferences.edit().putString(name, value).commit();
	}
	public void deletePreferences(String name){
		if(preferences!=null)
			preferences.edit().remove(name).commit();
	}
	@SuppressLint("DefaultLocale")
	public void loadWebSettings() {
		// Button URLs carry only the uid, while page URLs also carry the version and the screen
		// width in dp.
		String applyIdAndLayout = "uid=" + uid;
		String applyAll = "uid=" + getUid() + "&v=" + getVersion() + "&sw=" + String.valueOf(Util.px2dip(getDensity(), getWidth()));
		
		// Reset first so that any failure below leaves isLoadError true.
		naviDisplay = null;

		try {
			URL url = new URL(appendQuery(baseUrl + get("navigator"), applyAll + "&lang=" + lang));
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			try {
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = null;
				String line;
				try {
					reader = new BufferedReader(new InputStreamReader(http.getInputStream()), 2048) {
						// skips empty lines and '#' comment lines
						@Override
						public String readLine() throws IOException {
							String line = super.readLine();
							while (line != null && (line.equals("") || line.startsWith("#"))) {
								line = super.readLine();
							}
							return line;
						}
					};
					// Response order after blank and '#' lines are skipped: an optional line
					// starting with "http" (a new base URL, saved for later launches),
					// naviDisplay, the minimum version, showBackground, a two-letter language,
					// showLeft, then button lines. For example, a minimum of "1.5" against version
					// 1.2 sets needUpgrade.
					line = reader.readLine();
					if (line.toLowerCase().startsWith("http")) {
						if (!line.equals(baseUrl)) {
							baseUrl = line;
							preferences.edit().putString("baseUrl", baseUrl).commit();
						}
						line = reader.readLine();
					}
					naviDisplay = line;
					// A missing or non-numeric line makes this throw. The outer catch stops
					// parsing, so naviDisplay is kept and the later fields stay unchanged.
					needUpgrade = version < Double.parseDouble(reader.readLine());
					showBackground = Boolean.parseBoolean(reader.readLine());
					line = reader.readLine();
					if (line != null && line.length() == 2) {
						locale = new Locale(line);
					}
					showLeft = Boolean.parseBoolean(reader.readLine());
					if ("true".equals(naviDisplay)) {
						naviBtns.clear();
						while ((line = reader.readLine()) != null) {
							// Lines starting with "-" are skipped.
							if (line.startsWith("-")) {
								continue;
							}
							// The limit of 4 lets the path keep commas. "0,Home,Red,/home" becomes
							// ["0", "btnhome", "bgpic_red", baseUrl + "/home?uid=..."], and lines
							// with fewer fields are dropped.
							String[] parts = line.split(",", 4);
							if (parts.length >= 4) {
								parts[1] = "btn" + parts[1].toLowerCase();
								parts[2] = "bgpic_" + parts[2].toLowerCase();
								parts[3] = appendQuery(baseUrl + parts[3], applyIdAndLayout);
								naviBtns.add(parts);
							}
						}
					}
				} finally {
					if (reader != null) {
						reader.close();
					}
					if (http != null) {
						http.disconnect();
					}
				}
			}
			} finally {
				http.disconnect();
			}
		} catch (Exception e) {
		}

		// A fresh random sec is drawn on every call, and tk is derived from it. Both go only into
		// the top page URL.
		String sec = Util.randomString(5);
		String tk = Util.md5("syaw" + sec +"da" + sec, true);

		topPageUrl = appendQuery(baseUrl + get("topPage"), applyAll) + "&tk=" + tk + "&sec=" + sec;
		upgradePageUrl = appendQuery(baseUrl + get("upgradePage"), applyAll);
	}

	public void set(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * データ
	 * uid（uid とはユーザが端末に対して保持するIDのこと）
	 */
		public void generateUid(Activity activity) {
			generateUid(activity,"");
		}
		/**
		 * getid must not be null. A non-empty value becomes the uid as is; otherwise the uid is
		 * hashed from "v" plus the IMEI plus ANDROID_ID.
		 */
		public void generateUid(Activity activity,String getid) {
			if(!getid.equals("")){
				uid=getid;
				return;
			}
			String imei = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			String aid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

				String text = "v" + imei + aid;
				byte[] md5;
				try {
					MessageDigest algorithm = MessageDigest.getInstance("MD5");
					algorithm.update(text.getBytes());
					md5 = algorithm.digest();
				} catch (NoSuchAlgorithmException e) {
					uid = "CANNOTUSEMD5" + imei;
					return;
				}

				// encode the digest 6 bits at a time with the DIGITS alphabet
				int bits = md5.length * 8;
				byte[] digits = new byte[(bits + 5) / 6];
				for (int i = 0; i < bits;) {
					int left = (i + 6) % 8;
					int right = 6 - left;
					int c = (md5[i/8] & 0xFF & ~(0xFF << right)) << left;
					i += 6;
					if (i < bits) {
						c |= (md5[i/8] & 0xFF & (0xFF << (8 - left))) >> (8 - left);
					}
					digits[i/6 - 1] = DIGITS[c];
				}
				uid = new String(digits);
			}


	/**
	 * Only NameNotFoundException falls back to 1.0. A versionName that is not a plain decimal,
	 * such as "1.2.3", makes parseDouble throw out of the constructor.
	 */
	private double getVersion(Activity activity) {
		double version = 1.0;
		Context appContext = activity.getApplicationContext();
		try {
			PackageManager manager = appContext.getPackageManager();
			PackageInfo pinfo = null;
			pinfo = manager.getPackageInfo(appContext.getPackageName(), 0);
			version = Double.parseDouble(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return version;
	}

	private static byte[] DIGITS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
			'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
			'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', '-', '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
			'W', 'X', 'Y', 'Z' };
	
	/**
	 * Id of the track loaded in mMusicPlayer, with 0 meaning none. playMusic with the same id does
	 * nothing.
	 */
	public int current_id = 0;
	
	private MediaPlayer mMusicPlayer;
	
	public void initMusic(){
		mMusicPlayer=new MediaPlayer();
	}
	
	public MediaPlayer getMusicPlayer(){
		if(mMusicPlayer==null)
			initMusic();
		return mMusicPlayer;
	}
	
	/**
	 * An unknown id is still recorded, and it stops the current track, but no new track starts.
	 * Each known id releases the old player before it creates a looping one.
	 */
	public void playMusic(int id,Activity activity){
		if(current_id!=id){
			current_id=id;
			if (mMusicPlayer.isPlaying()) {
				mMusicPlayer.stop();
			}
			switch (id) {
			case Consts.BG_MUSIC:
				mMusicPlayer.release();
				mMusicPlayer = MediaPlayer.create(activity, R.raw.bg);
				mMusicPlayer.setLooping(true);
				mMusicPlayer.start();
				break;
			case Consts.EPIC_MUSIC:
				mMusicPlayer.release();
				mMusicPlayer = MediaPlayer.create(activity, R.raw.epic);
				mMusicPlayer.setLooping(true);
				mMusicPlayer.start();
				break;
			case Consts.BATTLE_MUSIC:
				mMusicPlayer.release();
				mMusicPlayer = MediaPlayer.create(activity, R.raw.battle_process);
				mMusicPlayer.setLooping(true);
				mMusicPlayer.start();
				break;
			case Consts.ELITE_MUSIC:
				mMusicPlayer.release();
				mMusicPlayer = MediaPlayer.create(activity, R.raw.elite_epic);
				mMusicPlayer.setLooping(true);
				mMusicPlayer.start();
				break;
			default:
				break;
			}
		}
	}
	
	public void  resumeMusic() {
			if (!mMusicPlayer.isPlaying()) {
				mMusicPlayer.start();
			}
	}
	/**
	 * current_id is reset only if the player was playing, so after a pause, stop keeps the id and
	 * playMusic with that id stays a no-op.
	 */
	public void  stopMusic() {
		if (mMusicPlayer.isPlaying()) {
		    mMusicPlayer.stop();
		    current_id=0;
		}
    }
    public void pauseMusic() {
		if (mMusicPlayer.isPlaying()) {
		    mMusicPlayer.pause();
		}
    }
	
}
