package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

/**
 * Public facade that forwards every call unchanged to a registered LeaderboardApi. Nothing is
 * checked here; arguments and callback go to the delegate as given.
 */
@PublicAPI
public class Leaderboard 
{
	@PublicAPI
	public interface IGetLeaderboardCallback
	{
		void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
	}

    @PublicAPI
    public interface IGetLeaderboardsCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    @PublicAPI
    public interface IGetAllLeaderboardsCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    @PublicAPI
    public interface IGetScoresCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    @PublicAPI
    public interface IGetFriendsScoresCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    /**
     * Callback interface for getScore
     */
    @PublicAPI
    public interface IGetScoreCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    /**
     * Callback interface for updateCurrentUserScore
     */
    @PublicAPI
    public interface IUpdateCurrentUserScoreCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    /**
     * Callback interface for deleteCurrentUserScore
     */
    @PublicAPI
    public interface IDeleteCurrentUserScoreCallback
    {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Implementation that every call is forwarded to, registered through setDelegate
     */
	private static LeaderboardApi delegate;

	private final static String logTag = Leaderboard.class.getSimpleName();

	// Loading the implementation class lets it register the delegate
	static 
	{
		try
		{
			// The named class is expected to call setDelegate while it is initialized. If it
			// cannot be found, the failure is only logged and delegate stays null.
			Class.forName("com.ralnevan.global.android.social.common.LeaderboardImpl");
		}
		catch(ClassNotFoundException exception)
		{
			Logger.error(logTag, "Not implemented", exception);
		}
	}

	/**
	 * Package-private, so only classes in this package can register. A later call replaces the
	 * earlier delegate.
	 */
	static void setDelegate(LeaderboardApi api)
	{
	   delegate =  api;
	}
	
	/**
     * @brief Get information about a leaderboard.
     * @param gameLeaderboardId A unique id for this leaderboard
     * @param callback          Callback interface for getLeaderboard
     */
	public static void getLeaderboard(String gameLeaderboardId, IGetLeaderboardCallback callback)
	{
		// Like every method here, this throws NullPointerException when no delegate has been
		// registered, before any callback runs.
		delegate.getLeaderboard(gameLeaderboardId, callback);
	}

    /**
     * @brief Get information about a set of leaderboards.
     * @param gameLeaderboardIds    A set of unique ids for leaderboards
     * @param callback              Callback interface for getLeaderboards
     */
    public static void getLeaderboards(List<String> gameLeaderboardIds, IGetLeaderboardsCallback callback)
    {
        delegate.getLeaderboards(gameLeaderboardIds, callback);
    }

    /**
     * @brief Get information about all the leaderboards.
     * @param callback              Callback interface for getAllLeaderboards
     */
    public static void getAllLeaderboards(IGetAllLeaderboardsCallback callback)
    {
        delegate.getAllLeaderboards(callback);
    }

    /**
     * @brief Fetches scores for a given leaderboard.
     * @param gameLeaderboard   The leaderboard
     * @param callback          Callback interface for getScores
     */
    public static void getScores(GameLeaderboard gameLeaderboard, int pageSize, int startIndex, IGetScoresCallback callback)
    {
    	// pageSize and startIndex are forwarded without range checks.
    	delegate.getScores(gameLeaderboard, startIndex, pageSize, callback);
    }

    /**
     * @brief Fetches scores for friends of a given leaderboard.
     * @param gameLeaderboard   The leaderboard
     * @param callback          Callback interface for getFriendsScores
     */
    public static void getFriendsScores(GameLeaderboard gameLeaderboard, int pageSize, int startIndex, IGetFriendsScoresCallback callback)
    {
        delegate.getFriendsScores(gameLeaderboard, startIndex, pageSize, callback);
    }


    /**
     * @brief Get the score of a user on a leaderboard.
     *
     * @param gameLeaderboard   The leaderboard to check
     * @param user              The user for whom you need a score
     * @param callback          Callback interface for getScore
     */
    public static void getScore(GameLeaderboard gameLeaderboard, User user, IGetScoreCallback callback)
    {
        delegate.getScore(gameLeaderboard, user, callback);
    }


    /**
     * @brief Submits the given score for the current user.
     *
     * @param gameLeaderboard   The leaderboard
     * @param score             The current user's new score
     * @param callback          Callback interface for updateCurrentUserScore
     */
    public static void updateCurrentUserScore(GameLeaderboard gameLeaderboard, double score, IUpdateCurrentUserScoreCallback callback)
    {
        // The score is sent as a double exactly as given; no rounding or bounds are applied here.
        delegate.updateCurrentUserScore(gameLeaderboard, score, callback);
    }

    /**
     * @brief Deletes the current user's score from the leaderboard.
     *
     * @param gameLeaderboard The leaderboard to delete the current user's score on.
     * @param callback        Callback interface for deleteCurrentUserScore
     */
    public static void deleteCurrentUserScore(GameLeaderboard gameLeaderboard, IDeleteCurrentUserScoreCallback callback)
    {       
        delegate.deleteCurrentUserScore(gameLeaderboard, callback);
    }
}
