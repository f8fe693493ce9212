package com.ralnevan.ww.a1683.WorldOfMonster_Android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
