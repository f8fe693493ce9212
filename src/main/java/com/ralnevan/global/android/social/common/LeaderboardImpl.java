/*
 * Registers itself as the Leaderboard delegate when the class is initialized and serves
 * leaderboard metadata and score queries by forwarding each public call to a static method of the
 * nested LeaderboardCalls. Those static methods first check isRalnevanInitialized(). On failure
 * they log, build a COMMON_APIINVALID_SESSION error and invoke the callback at once with status
 * error and no result. Otherwise they hand a fresh default connection, the configured base URL and
 * the app key to LeaderboardRequests together with the callback. Score methods take a
 * GameLeaderboard but pass only its id, and wrap the caller's Leaderboard callback in a
 * LeaderboardCallbacks adapter so both paths report through one object.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.LeaderboardCallbacks;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.social.LeaderboardRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class LeaderboardImpl is used to implement Leaderboard Delegate
 * 
 */
public class LeaderboardImpl extends CommonAPIBase implements LeaderboardApi {

    static {
        // Runs once, when the JVM initializes this class, so this instance becomes Leaderboard's
        // delegate only after something loads and initializes LeaderboardImpl.
        Leaderboard.setDelegate(new LeaderboardImpl());
    }

    @Override
    public final void getLeaderboard(String id, final Leaderboard.IGetLeaderboardCallback callback) {
        // Adapts the single-leaderboard result straight to the caller's callback, so status, error
        // and leaderboard pass through unchanged, including the null leaderboard on the
        // uninitialized path.
        LeaderboardCalls.loadLeaderboard(id, new LeaderboardCallbacks.ILeaderboardCallback() {

            @Override
            public final void onLeaderboard(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard) {
                callback.onComplete(status, error, leaderboard);
            }
        });
    }

    @Override
    public final void getLeaderboards(List<String> ids, final Leaderboard.IGetLeaderboardsCallback callback) {
        // ids goes to loadLeaderboards as is, so an empty list reaches the caller as a
        // COMMON_APIMETHOD_INVALID_ARGUMENT error, but only when Ralnevan is initialized.
        LeaderboardCalls.loadLeaderboards(ids, new LeaderboardCallbacks.ILeaderboardsCallback() {

            @Override
            public final void onLeaderboards(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
                callback.onComplete(status, error, leaderboards);
            }
        });
    }

    @Override
    public final void getAllLeaderboards(final Leaderboard.IGetAllLeaderboardsCallback callback) {
        // Takes no ids; only the app key and the field list go to
        // LeaderboardRequests.getAllLeaderboards, and the resulting list is forwarded unchanged.
        LeaderboardCalls.loadAllLeaderboards(new LeaderboardCallbacks.IGetLeaderboardsCallback() {
            /** {@inheritDoc} */
            @Override
            public final void onLeaderboards(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
                callback.onComplete(status, error, leaderboards);
            }
        });
    }

    @Override
    public final void getScores(GameLeaderboard leaderboard, int start, int count,
            final Leaderboard.IGetScoresCallback callback) {
        // leaderboard.getId() is evaluated here, before any session check, so a null leaderboard
        // throws NullPointerException instead of reaching the callback; start and count are passed
        // on unchanged.
        LeaderboardImpl.LeaderboardCalls.loadScores(leaderboard.getId(), start, count, callback);
    }

    @Override
    public final void getFriendsScores(GameLeaderboard leaderboard, int start, int count,
            final Leaderboard.IGetFriendsScoresCallback callback) {
        // Same shape as getScores but routed to the friends-scores request, with the same id and
        // paging values forwarded unchanged.
        LeaderboardImpl.LeaderboardCalls.loadFriendsScores(leaderboard.getId(), start, count, callback);
    }

    @Override
    public final void getScore(GameLeaderboard leaderboard, User user, final Leaderboard.IGetScoreCallback callback) {
        // Both leaderboard.getId() and user.getId() are read before the session check, so neither
        // argument may be null.
        LeaderboardImpl.LeaderboardCalls.loadScore(leaderboard.getId(), user.getId(), callback);
    }

    @Override
    public final void updateCurrentUserScore(GameLeaderboard leaderboard, double score,
            final Leaderboard.IUpdateCurrentUserScoreCallback callback) {
        // Only the leaderboard id and the raw double score are forwarded; unlike getScore, no user
        // id is passed.
        LeaderboardImpl.LeaderboardCalls.updateScore(leaderboard.getId(), score, callback);
    }

    @Override
    public final void deleteCurrentUserScore(GameLeaderboard leaderboard,
            final Leaderboard.IDeleteCurrentUserScoreCallback callback) {
        // Forwards only the leaderboard id; the caller's callback receives status and error but no
        // payload.
        LeaderboardImpl.LeaderboardCalls.deleteScore(leaderboard.getId(), callback);
    }

    /**
     * The Class LeaderboardCalls implements all Leaderboard requests.
     * 
     */
    public static final class LeaderboardCalls extends CommonAPIBase.__private {

        /**
         * Load leaderboards.
         * 
         * @param leaderboardIds
         *            the leaderboard ids
         * @param callback
         *            the callback
         */
        public static void loadLeaderboards(List<String> leaderboardIds,
                LeaderboardCallbacks.ILeaderboardsCallback callback) {
            // When Ralnevan is not initialized, no request is made. The callback runs synchronously
            // on the calling thread with status error and a null result, so callers must cope with
            // it running before this method returns.
            if (!isRalnevanInitialized()) {
                // The logged message comes from the string resource named
                // ralnevan_invalid_session, looked up by name at call time.
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                callback.onLeaderboards(SimpleAPIStatus.error, sessionError, null);
            } else {
                // Validated only after the initialization check, so an empty list with Ralnevan
                // uninitialized reports the session error instead; a null list would throw
                // NullPointerException at size().
                if (leaderboardIds.size() == 0) {
                    Error paramError = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
                    Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                            .getStringId("ralnevan_missing_entries")), paramError);
                    callback.onLeaderboards(SimpleAPIStatus.error, paramError, null);
                    // The return keeps the request below from being sent after the error callback
                    // has already run.
                    return;
                }
                // A new connection is created for each call, and the base URL and app key are read
                // from the shared Ralnevan state at this moment, so later config changes affect
                // only later calls.
                LeaderboardRequests.getLeaderboards(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(),
                        Ralnevan.getInstance().getAppKey(),
                        leaderboardIds,
                        new ArrayList<String>(Arrays.asList(new String[] { "id", "appId", "title", "unit",
                                "scoreFormat", "scorePrecision", "iconUrl", "allowLowerScore",
                                "reverse", "defaultScore", "archived", "published", "updated" })),
                        callback);
            }
        }

        /**
         * Load leaderboard.
         * 
         * @param leaderboardId
         *            the leaderboard id
         * @param callback
         *            the callback
         */
        public static void loadLeaderboard(String leaderboardId, LeaderboardCallbacks.ILeaderboardCallback callback) {
            // Same session gate as loadLeaderboards, but leaderboardId is not checked, so an empty
            // or null id is passed to the request as is.
            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                callback.onLeaderboard(SimpleAPIStatus.error, sessionError, null);
            } else {
                // The thirteen field names match the lists in loadLeaderboards and
                // loadAllLeaderboards, so adding or removing a field means editing all three; a
                // new ArrayList is built on every call.
                LeaderboardRequests.getLeaderboard(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(),
                        leaderboardId,
                        new ArrayList<String>(Arrays.asList(new String[] { "id", "appId", "title", "unit",
                                "scoreFormat", "scorePrecision", "iconUrl", "allowLowerScore",
                                "reverse", "defaultScore", "archived", "published", "updated" })),
                        callback);
            }
        }

        /**
         * Load all leaderboards.
         * 
         * @param callback
         *            the callback
         */
        public static void loadAllLeaderboards(LeaderboardCallbacks.IGetLeaderboardsCallback callback) {
            // There is no argument to validate, so the session check is the only early failure.
            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                callback.onLeaderboards(SimpleAPIStatus.error, sessionError, null);

            } else {
                // The callback type here is IGetLeaderboardsCallback rather than the
                // ILeaderboardsCallback used by loadLeaderboards, though both deliver a List of
                // GameLeaderboard.
                LeaderboardRequests.getAllLeaderboards(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(),
                        new ArrayList<String>(Arrays.asList(new String[] { "id", "appId", "title", "unit",
                                "scoreFormat", "scorePrecision", "iconUrl", "allowLowerScore",
                                "reverse", "defaultScore", "archived", "published", "updated" })),
                        callback);
            }
        }

        /**
         * Load scores.
         * 
         * @param leaderboardId
         *            the leaderboard id
         * @param start
         *            the start
         * @param count
         *            the count
         * @param callback
         *            the callback
         */
        public static void loadScores(String leaderboardId, final int start, final int count,
                final Leaderboard.IGetScoresCallback callback) {
            // Adapter from the request-layer IScoresCallback to the caller's Leaderboard callback;
            // it is built before the session check so the error path and the network path report
            // through the same object.
            LeaderboardCallbacks.IScoresCallback c = new LeaderboardCallbacks.IScoresCallback() {
                @Override
                public void onScores(SimpleAPIStatus status, Error error, List<Score> scores) {
                    callback.onComplete(status, error, scores);
                }
            };

            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                // Routed through the adapter rather than straight to callback, so the caller sees
                // status error, the session error and a null list.
                c.onScores(SimpleAPIStatus.error, sessionError, null);

            } else {
                // Score queries request five fields: userId, value, displayValue, rank and
                // updated; start and count are forwarded as given, with no bounds check here.
                LeaderboardRequests.getTopScoresList(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(),
                        leaderboardId,
                        new ArrayList<String>(Arrays.asList(new String[] { "userId", "value", "displayValue", "rank",
                                "updated" })), start, count, c);
            }
        }

        /**
         * Load friends scores.
         * 
         * @param leaderboardId
         *            the leaderboard id
         * @param start
         *            the start
         * @param count
         *            the count
         * @param callback
         *            the callback
         */
        public static void loadFriendsScores(String leaderboardId, int start, int count,
                final Leaderboard.IGetFriendsScoresCallback callback) {
            // Same adapter pattern as loadScores; the adapter is of type IGetTopScoresCallback,
            // and it is handed to getFriendsScoresList below.
            LeaderboardCallbacks.IGetTopScoresCallback c = new LeaderboardCallbacks.IGetTopScoresCallback() {
                @Override
                public void onScores(SimpleAPIStatus status, Error error, List<Score> scores) {
                    callback.onComplete(status, error, scores);
                }
            };

            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                c.onScores(SimpleAPIStatus.error, sessionError, null);

            } else {
                // Uses the same five score fields as loadScores and loadScore, so a field change
                // must be made in all three.
                LeaderboardRequests.getFriendsScoresList(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(),
                        leaderboardId,
                        new ArrayList<String>(Arrays.asList(new String[] { "userId", "value", "displayValue", "rank",
                                "updated" })), start, count, c);
            }
        }

        /**
         * Load score.
         * 
         * @param leaderboardId
         *            the leaderboard id
         * @param userId
         *            the user id
         * @param callback
         *            the callback
         */
        public static void loadScore(String leaderboardId, String userId,
                final Leaderboard.IGetScoreCallback callback) {
            // Single-score adapter; on the session-error path the caller gets a null Score.
            LeaderboardCallbacks.IScoreCallback c = new LeaderboardCallbacks.IScoreCallback() {
                @Override
                public void onScore(SimpleAPIStatus status, Error error, Score score) {
                    callback.onComplete(status, error, score);
                }
            };

            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                c.onScore(SimpleAPIStatus.error, sessionError, null);
            } else {
                // Both ids are passed on as given, with the same five score fields as the list
                // queries.
                LeaderboardRequests.getScore(RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(), leaderboardId, userId,
                        new ArrayList<String>(Arrays.asList(new String[] { "userId", "value", "displayValue", "rank",
                                "updated" })), c);
            }
        }

        /**
         * Update score.
         * 
         * @param leaderboardId
         *            the leaderboard id
         * @param score
         *            the score
         * @param callback
         *            the callback
         */
        public static void updateScore(String leaderboardId, double score,
                final Leaderboard.IUpdateCurrentUserScoreCallback callback) {
            // The adapter's score parameter shadows the outer double score, so inside onScore the
            // name refers to the returned Score object, not the submitted value.
            LeaderboardCallbacks.ISubmitScoreCallback c = new LeaderboardCallbacks.ISubmitScoreCallback() {
                @Override
                public void onScore(SimpleAPIStatus status, Error error, Score score) {
                    callback.onComplete(status, error, score);
                }
            };

            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                c.onScore(SimpleAPIStatus.error, sessionError, null);
            } else {
                // No field list is sent for an update, unlike the read methods.
                LeaderboardRequests.updateCurrentUserScore(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(), leaderboardId, score, c);
            }
        }

        /**
         * Delete score.
         * 
         * @param leaderboardId
         *            the leaderboard id
         * @param callback
         *            the callback
         */
        public static void deleteScore(String leaderboardId,
                final Leaderboard.IDeleteCurrentUserScoreCallback callback) {
            // IResultCallback carries only status and error, which map directly onto the
            // two-argument onComplete.
            LeaderboardCallbacks.IResultCallback c = new LeaderboardCallbacks.IResultCallback() {
                @Override
                public void onResult(SimpleAPIStatus status, Error error) {
                    callback.onComplete(status, error);
                }
            };

            if (!isRalnevanInitialized()) {
                Error sessionError = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("LeaderboardImpl", RalnevanResource.getString(RalnevanResource
                        .getStringId("ralnevan_invalid_session")), sessionError);
                c.onResult(SimpleAPIStatus.error, sessionError);
            } else {
                LeaderboardRequests.deleteCurrentUserScore(
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(), leaderboardId, c);
            }
        }
    }
}
