/*
 * Declares leaderboard operations that report via callbacks: updating and deleting the current
 * user's score, reading scores overall, among friends or for one user, and getting all
 * leaderboards, several by an id list, or one by id. Score lists are requested with first and
 * count parameters.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;

import java.util.List;

public interface LeaderboardApi {
    void updateCurrentUserScore(GameLeaderboard leaderboard, double score,
            Leaderboard.IUpdateCurrentUserScoreCallback callback);

    void getFriendsScores(GameLeaderboard leaderboard, int first, int count,
            Leaderboard.IGetFriendsScoresCallback callback);

    void getScores(GameLeaderboard leaderboard, int first, int count, Leaderboard.IGetScoresCallback callback);

    void getScore(GameLeaderboard leaderboard, User user, Leaderboard.IGetScoreCallback callback);

    void deleteCurrentUserScore(GameLeaderboard leaderboard, Leaderboard.IDeleteCurrentUserScoreCallback callback);

    void getAllLeaderboards(Leaderboard.IGetAllLeaderboardsCallback callback);

    void getLeaderboards(List<String> ids, Leaderboard.IGetLeaderboardsCallback callback);

    void getLeaderboard(String id, Leaderboard.IGetLeaderboardCallback callback);
}
