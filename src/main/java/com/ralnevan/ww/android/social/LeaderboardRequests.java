/*
 * Issues leaderboard and score REST calls. Each public method gets a NetworkClient from the
 * factory and builds an HttpRequest with a method, optional query parameters and, for score
 * updates, a JSON body. It then points the client at a URL from NetworkUtils and executes the
 * request with an anonymous JsonResponseListener. That listener turns the JSON reply into
 * GameLeaderboard or Score objects, or lists of them, and hands them to the typed callback. Calls
 * share no state; the common helper addFieldsParam turns the caller's field list into one
 * comma-separated fields query parameter, and the URL is set on the client before execute.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.common.android.LeaderboardCallbacks.IGetLeaderboardsCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.IGetTopScoresCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.ILeaderboardCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.ILeaderboardsCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.IResultCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.IScoreCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.IScoresCallback;
import com.ralnevan.common.android.LeaderboardCallbacks.ISubmitScoreCallback;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.NetworkClientFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build one leaderboard REST call each and report the outcome only through the
 * given callback. Each callback gets either success with a null error and a result, or error with
 * an Error and a null result. A credentials failure while getting the client is reported the same
 * way, as RALNEVAN_NOT_INITIALIZED, and is not thrown.
 */
public final class LeaderboardRequests {

  /**
   * Get a specific leaderboard
   */
  public static void getLeaderboard(NetworkClientFactory networkClientFactory, String leaderboardOwnerUserId, String appId,
      String leaderboardId, List<String> fields, final ILeaderboardCallback callback) {
    // Everything that needs the client sits inside this try, so a credentials failure from
    // getClient skips building and sending the request and goes straight to the catch at the end
    // of the method.
    try {
      NetworkClient client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");

      // set query params
      addFieldsParam(request, fields);

      // build the url
      String uri = NetworkUtils.getLeaderboardUrl(leaderboardOwnerUserId, appId, leaderboardId);
      // The target URL is held by the client, not by the request; getUriRequest(uri) on the next
      // line only builds a request line for the debug log.
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "getLeaderboard url:" + request.getUriRequest(uri).getRequestLine());
      
      // The callback is reached only through the listener's onSuccess or onFailure, not through
      // this method's return, which has no value.
      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          // The whole response object is read as the leaderboard; no entry array is unwrapped
          // here, unlike the batch calls below.
          callback.onLeaderboard(SimpleAPIStatus.success, null, new GameLeaderboard(response));
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onLeaderboard(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      callback.onLeaderboard(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
    }
  }

  /**
   * Batch get multiple leaderboards
   */
  public static void getLeaderboards(NetworkClientFactory networkClientFactory, String leaderboardOwnerUserId, String appId,
      List<String> leaderboardIds, List<String> fields, final ILeaderboardsCallback callback) {
    try {
      NetworkClient client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");

      // An empty list adds no fields parameter; a null list makes addFieldsParam throw
      // NullPointerException out of this method, because only the credentials exception is caught.
      addFieldsParam(request, fields);

      // build the url
      String uri = NetworkUtils.getLeaderboardsUrl(leaderboardOwnerUserId, appId, TextUtils.join(",", leaderboardIds));
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "getLeaderboards url:" + request.getUriRequest(uri).getRequestLine());
      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
          // A batch reply lists leaderboards under entry; elements that are not JSON objects are
          // skipped rather than failing the whole call.
          JSONArray leaderboardJsonList = response.optJSONArray("entry");
          if (leaderboardJsonList != null) {
            for (int i = 0; i < leaderboardJsonList.length(); i++) {
              JSONObject leaderboardJson = leaderboardJsonList.optJSONObject(i);
              if (leaderboardJson != null) {
                leaderboards.add(new GameLeaderboard(leaderboardJson));
              }
            }
          }
          else {
            // With no entry array the body is read as a single leaderboard and kept only if its id
            // is non-empty, so a body without an id gives an empty list with success rather than
            // an error.
            GameLeaderboard leaderboard = new GameLeaderboard(response);
            if (leaderboard.getId().length() > 0)
              leaderboards.add(leaderboard);
          }

          callback.onLeaderboards(SimpleAPIStatus.success, null, leaderboards);
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onLeaderboards(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
      callback.onLeaderboards(SimpleAPIStatus.error, error, null);
    }
  }

  /**
   * Get all leaderboards for an application
   */
  public static void getAllLeaderboards(NetworkClientFactory networkClientFactory, String leaderboardOwnerUserId, String appId,
      List<String> fields, final IGetLeaderboardsCallback callback) {
    try {
      NetworkClient client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");

      addFieldsParam(request, fields);

      // build the url
      String uri = NetworkUtils.getAllLeaderboardsUrl(leaderboardOwnerUserId, appId);
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "getAllLeaderboards url:" + request.getUriRequest(uri).getRequestLine());
      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
          // Unlike getLeaderboards there is no single-object fallback: a reply without an entry
          // array reports success with an empty list.
          JSONArray leaderboardJsonList = response.optJSONArray("entry");
          if (leaderboardJsonList != null) {
            for (int i = 0; i < leaderboardJsonList.length(); i++) {
              JSONObject leaderboardJson = leaderboardJsonList.optJSONObject(i);
              if (leaderboardJson != null) {
                leaderboards.add(new GameLeaderboard(leaderboardJson));
              }
            }
          }
          callback.onLeaderboards(SimpleAPIStatus.success, null, leaderboards);
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onLeaderboards(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
      callback.onLeaderboards(SimpleAPIStatus.error, error, null);
    }
  }

  /**
   * Get the top scores for a leaderboard
   */
  public static void getTopScoresList(NetworkClientFactory networkClientFactory, String leaderboardOwnerUserId, String appId,
      String leaderboardId, List<String> fields, int offset, int maxResult, final IScoresCallback callback) {
    try {
      NetworkClient client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");
      addFieldsParam(request, fields);

      // Paging values are sent as decimal strings with no range checks, e.g. offset 20 and
      // maxResult 10 give count=10 and startIndex=20; zero or negative values are passed through
      // as they are.
      request.addQueryParam("count", "" + maxResult);
      request.addQueryParam("startIndex", "" + offset);

      // build the url
      String uri = NetworkUtils.getTopScoresUrl(leaderboardOwnerUserId, appId, leaderboardId);
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "getTopScoresList url:" + request.getUriRequest(uri).getRequestLine());
      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          List<Score> scores = new ArrayList<Score>();
          // Elements of entry that are not objects are dropped, so the list can hold fewer than
          // count scores; a missing entry array gives an empty list with success.
          JSONArray scoresJsonList = response.optJSONArray("entry");
          if (scoresJsonList != null) {
            for (int i = 0; i < scoresJsonList.length(); i++) {
              JSONObject scoreJson = scoresJsonList.optJSONObject(i);
              if (scoreJson != null) {
                scores.add(new Score(scoreJson));
              }
            }
          }
          callback.onScores(SimpleAPIStatus.success, null, scores);
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onScores(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
      callback.onScores(SimpleAPIStatus.error, error, null);
    }
  }

  /**
   * Get the friends' scores for a leaderboard
   */
  public static void getFriendsScoresList(NetworkClientFactory networkClientFactory, String leaderboardOwnerUserId,
      String appId, String leaderboardId, List<String> fields, int offset, int maxResult,
      final IGetTopScoresCallback callback) {
    try {
      NetworkClient client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");

      addFieldsParam(request, fields);

      // add query params
      request.addQueryParam("count", "" + maxResult);
      request.addQueryParam("startIndex", "" + offset);

      // build the url
      String uri = NetworkUtils.getFriendsScoresUrl(leaderboardOwnerUserId, appId, leaderboardId);
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "getFriendsScoresList url:" + request.getUriRequest(uri).getRequestLine());
      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          List<Score> scores = new ArrayList<Score>();
          JSONArray scoresJsonList = response.optJSONArray("entry");
          if (scoresJsonList != null) {
            for (int i = 0; i < scoresJsonList.length(); i++) {
              JSONObject scoreJson = scoresJsonList.optJSONObject(i);
              if (scoreJson != null) {
                scores.add(new Score(scoreJson));
              }
            }
          }
          callback.onScores(SimpleAPIStatus.success, null, scores);
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onScores(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
      callback.onScores(SimpleAPIStatus.error, error, null);
    }
  }

  /**
   * Get a specific user's score for a leaderboard
   */
  public static void getScore(NetworkClientFactory networkClientFactory, String scoreOwnerUserId, String appId,
      String leaderboardId, String leaderboardOwnerUserId, List<String> fields, final IScoreCallback callback) {
    try {
      NetworkClient client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");

      addFieldsParam(request, fields);

      // build the url
      String uri = NetworkUtils.getScoreUrl(scoreOwnerUserId, appId, leaderboardId, leaderboardOwnerUserId);
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "getScore url:" + request.getUriRequest(uri).getRequestLine());
      // This listener is built with the callback passed to its constructor, while every other
      // listener in this class uses the no-argument constructor.
      client.execute(request, new JsonResponseListener(callback) {

        @Override
        public void onSuccess(JSONObject response) {
          callback.onScore(SimpleAPIStatus.success, null, new Score(response));
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onScore(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
      callback.onScore(SimpleAPIStatus.error, error, null);
    }
  }

  /**
   * update score
   */
  public static void updateCurrentUserScore(NetworkClientFactory networkClientFactory, String scoreOwnerUserId,
      String appId, String leaderboardId, double value, final ISubmitScoreCallback callback) {
    NetworkClient client;
    try {
      client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();
      request.setMethod("PUT");

      // build the url
      String uri = NetworkUtils.getUpdateScoreUrl(scoreOwnerUserId, appId, leaderboardId);
      client.setUri(uri);

      // fields=value is fixed here, so callers cannot choose fields for this call, and the
      // caller-supplied list used by the read calls is not accepted.
      request.addQueryParam("fields", "value");
      request.setHeader("Content-Type", "application/json; charset=utf-8");

      Logger.debug("WWLeaderboard", "updateCurrentUserScore url:" + request.getUriRequest(uri).getRequestLine());

      // Set body
      JSONObject body;
      // The body is built after the URL and headers; if it cannot be built, the method reports
      // INVALID_DATA and returns before execute, so no request is sent without its body.
      try {
        body = new JSONObject();
        // JSONObject.put rejects NaN and infinite doubles with JSONException, so e.g. value =
        // Double.NaN ends in the INVALID_DATA branch below, as does an
        // UnsupportedEncodingException from the JsonEntity constructor.
        body.put("value", value);
        request.setBody(new JsonEntity(body.toString()));
      }
      catch (JSONException e) {
        Error error = new Error(ErrorMap.INVALID_DATA, e);
        callback.onScore(SimpleAPIStatus.error, error, null);
        return;
      }
      catch (UnsupportedEncodingException e) {
        Error error = new Error(ErrorMap.INVALID_DATA, e);
        callback.onScore(SimpleAPIStatus.error, error, null);
        return;
      }

      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          // The reply to the PUT is parsed as a Score, in the same way as the reply in getScore.
          callback.onScore(SimpleAPIStatus.success, null, new Score(response));
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onScore(SimpleAPIStatus.error, error, null);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e1) {
      Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e1);
      callback.onScore(SimpleAPIStatus.error, error, null);
    }
  }

  /**
   * delete score
   */
  public static void deleteCurrentUserScore(NetworkClientFactory networkClientFactory, String scoreOwnerUserId,
      String appId, String leaderboardId, final IResultCallback callback) {
    NetworkClient client;
    try {
      client = networkClientFactory.getClient(1);
      HttpRequest request = new HttpRequest();

      // The delete sends no body and no fields parameter; only the URL identifies which score is
      // removed.
      request.setMethod("DELETE");

      // build the uri
      String uri = NetworkUtils.getDeleteScoreUrl(scoreOwnerUserId, appId, leaderboardId);
      client.setUri(uri);
      Logger.debug("WWLeaderboard", "deleteCurrentUserScore url:" + request.getUriRequest(uri).getRequestLine());

      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject response) {
          // The response body is not read; only success or failure reaches the callback.
          callback.onResult(SimpleAPIStatus.success, null);
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          callback.onResult(SimpleAPIStatus.error, error);
        }
      });
    }
    catch (InvalidCredentialsConfigurationException e) {
      callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Joins the requested field names with commas into one fields parameter, e.g. ["rank", "value"]
   * gives fields=rank,value; the list must be non-null because size() is called on it.
   */
  private static void addFieldsParam(HttpRequest request, List<String> fields) {
    if (fields.size() > 0) {
      request.addQueryParam("fields", TextUtils.join(",", fields));
    }
  }
}
