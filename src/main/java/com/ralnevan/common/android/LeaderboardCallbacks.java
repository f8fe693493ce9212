/*
 * Groups the callback interfaces through which leaderboard and score operations report results.
 * Each takes a SimpleAPIStatus and an Error first, followed by a single leaderboard, a list of
 * leaderboards, a score, a list of scores, or nothing more.
 */
package com.ralnevan.common.android;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

public final class LeaderboardCallbacks {

    public static interface ILeaderboardCallback {
        public abstract void onLeaderboard(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
    }

    public static interface ILeaderboardsCallback {
        public abstract void onLeaderboards(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    /**
     * Declares nothing beyond ILeaderboardsCallback, so implementing it means implementing
     * onLeaderboards; the same holds for the two other empty sub-interfaces below.
     */
    public static interface IGetLeaderboardsCallback extends ILeaderboardsCallback {
    }

    public static interface IScoreCallback {
        public abstract void onScore(SimpleAPIStatus status, Error error, Score score);
    }

    public static interface ISubmitScoreCallback extends IScoreCallback {
    }

    public static interface IScoresCallback {
        public abstract void onScores(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    public static interface IGetTopScoresCallback extends IScoresCallback {
    }

    public static interface IResultCallback {
        public abstract void onResult(SimpleAPIStatus status, Error error);
    }
}
