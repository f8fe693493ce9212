/*
 * Constant values shared by the package: a debug flag, an app key, three key strings, and the
 * music track ids that Prefs.playMusic switches on.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

public final class Consts {
	
	static final boolean DE_BUG = false;
	static final String APP_KEY = "d22xcFSoVj0pzhO1MWGtUU1";
	
	//music type
	static final int BG_MUSIC = 1;
	/**
	 * Track ids start at 1 because Prefs uses 0 in current_id to mean that no track is selected.
	 */
	static final int EPIC_MUSIC = 2;
	static final int BATTLE_MUSIC = 3;
	static final int ELITE_MUSIC = 4;
	
	//ralnevan sdk status
	// Sandboxな環境下で各プロパティ設定してください。本番時はProduction環境下の内容に差し替えてください。
	// ユーザに対して重複なく本アプリケーションを識別するKey。
	static String ralnevanAppKey = "YOUR_RALNEVAN_APP_KEY";
	// アプリ利用者が、既にMobageのユーザかどうかを認証するためのKey
	static String ralnevanConKey = "YOUR_RALNEVAN_CONSUMER_KEY";
	// Mobageのユーザ名IDを取得するときに必要なSecretKey
	static String ralnevanSecret = "YOUR_RALNEVAN_SECRET";

}
