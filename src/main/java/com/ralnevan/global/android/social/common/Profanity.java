package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

@PublicAPI
public class Profanity 
{
	@PublicAPI
	public interface ICheckProfanityCallback
	{
		void onComplete(SimpleAPIStatus status, Error error, boolean isProfane);
	}
	
	/**
	 * Stays null when the implementation class fails to load. In that case checkProfanity throws
	 * NullPointerException instead of calling back.
	 */
	private static ProfanityApi delegate;
	
	// Loading the implementation class lets it register the delegate
	static
	{
		try
		{
			Class.forName("com.ralnevan.global.android.social.common.ProfanityImpl");
		}
		catch(ClassNotFoundException exception)
		{
			Logger.error("Profanity", "Not implemented", exception);
		}
	}
	
	static void setDelegate(ProfanityApi api)
	{
		delegate = api;
	}
	
	/**
     * Perform a profanity check, asynchronously.
     * @param text      Text you want the check for profanity.
     * @param callback  Callback interface for checkProfanity.
     */
	public static void checkProfanity(String text, ICheckProfanityCallback callback)
	{
		delegate.checkProfanity(text, callback);
	}
}
