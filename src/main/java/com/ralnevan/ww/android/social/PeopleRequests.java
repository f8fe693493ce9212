/*
 * Issues user and friend REST calls. Each public method checks its arguments, gets a
 * NetworkClient, adds the fixed user field set from getRequestedFields through buildFieldsParam,
 * sets the URL on the client and executes with a JsonResponseListener that parses users for the
 * callback. The two friend-list methods share getFriendsInternal, and the two invite methods share
 * sendFriendInvite; they differ only in filter parameters or the body key. Argument errors are
 * thrown as InvalidParameterException before any request. Every request method except getUsers
 * throws credential errors to its caller, while getUsers reports them through the callback.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.common.android.social.CommonPeople;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.NetworkClientFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeopleRequests {

  public static void getUsers(List<String> userIds, NetworkClientFactory networkClientFactory,
      String appId, String userId, final CommonPeople.IGetUsersCallback callback) throws InvalidParameterException {
    
    // Only a null list is an argument error; the ids inside the list are not checked.
    if (userIds == null) {
      throw new InvalidParameterException();
    }
    
    // An empty list is answered at once with a successful empty list, and no client is requested
    // and no network call is made.
    if (userIds.isEmpty()) {
      callback.onUsers(SimpleAPIStatus.success, null /* error */, new ArrayList<User>());
    }
    else {
      final HttpRequest request = new HttpRequest();
      
      final MBUUser.Field[] fields = getRequestedFields();
      
      if (fields != null) {
        request.addQueryParam("fields", buildFieldsParam(fields));
      }
      
      final NetworkClient client;
      try {
        client = networkClientFactory.getClient(1);
      }
      catch (InvalidCredentialsConfigurationException e) {
        // Reported as INVALID_CONFIGURATION here, while LeaderboardRequests uses
        // RALNEVAN_NOT_INITIALIZED for the same exception.
        callback.onUsers(SimpleAPIStatus.error,
            new Error(ErrorMap.INVALID_CONFIGURATION, e),
            null /* users */);
        return;
      }

      // The ids are comma-joined into the URL, e.g. ["u1", "u2"] becomes "u1,u2".
      String uri = NetworkUtils.getUsersUrl(appId, userId, TextUtils.join(",", userIds));
      
      client.setUri(uri);

      client.execute(request, new JsonResponseListener() {

        @Override
        public void onSuccess(JSONObject jsonObject) {
          // A success with no JSON object is reported as SERVER_ERROR rather than as an empty
          // list.
          if (jsonObject == null) {
            callback.onUsers(SimpleAPIStatus.error,
                new Error(ErrorMap.SERVER_ERROR),
                null);
          }
          else {
            List<User> users = new ArrayList<User>();
            
            // A list reply is recognized only when both totalResults and entry are present; any
            // other object is parsed as one user and returned as a one-element list.
            if (jsonObject.has("totalResults") && jsonObject.has("entry")) {
              try {
                // Strict getters are used, so an entry that is not an array or an element that is
                // not an object raises JSONException and fails the whole call with PARSE_ERROR;
                // the return keeps the success callback from also running.
                JSONArray entries = jsonObject.getJSONArray("entry");
                int entriesSize = entries.length();
                for (int i = 0; i < entriesSize; i++) {
                  users.add(User.createFromJson(entries.getJSONObject(i)));
                }
              }
              catch (JSONException e) {
                callback.onUsers(SimpleAPIStatus.error,
                    new Error(ErrorMap.PARSE_ERROR, e),
                    null);
                return;
              }
            }
            else {
              users.add(User.createFromJson(jsonObject));
            }

            callback.onUsers(SimpleAPIStatus.success, 
                null,
                users);
          }
        }

        @Override
        public void onFailure(Error error, JSONObject jsonObject) {
          Logger.error("RalnevanJsonHttpResponseHandler", "getUsers request failure", error);

          callback.onUsers(SimpleAPIStatus.error,
              error,
              null);
        }
      });
    }
  }

  /**
   * Unlike getUsers, a credentials failure from getClient is thrown to the caller here and the
   * callback is not called.
   */
  public static void getCurrentUser(final NetworkClientFactory networkClient,
      final String appId, final String userId,
      final CommonPeople.IGetCurrentUserCallback callback)
      throws InvalidCredentialsConfigurationException {

    NetworkClient client = networkClient.getClient(1);
    HttpRequest request = new HttpRequest();
    request.setMethod("GET");

    MBUUser.Field[] fields = getRequestedFields();

    if (fields != null) {
      request.addQueryParam("fields", buildFieldsParam(fields));
    }

    String uri = NetworkUtils.getCurrentUserUrl(appId, userId);
    client.setUri(uri);

    Logger.debug("WWPeople", "getCurrentUser url:" + uri);

    client.execute(request, new JsonResponseListener() {

      @Override
      public void onSuccess(JSONObject jsonObject) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "getCurrentUser response from server:" + jsonObject);

        // The whole response is parsed as the current user, with no check for a null or
        // list-shaped body.
        User currentUser = User.createFromJson(jsonObject);

        callback.onCurrentUser(SimpleAPIStatus.success, null, currentUser);
      }

      @Override
      public void onFailure(Error error, JSONObject jsonObject) {
        Logger.error("RalnevanJsonHttpResponseHandler", "getCurrentUser request failure", error);

        callback.onCurrentUser(SimpleAPIStatus.error, error, null);
      }
    });
  }

  public static void getFriends(String userId, int count, int startIndex,
      NetworkClientFactory networkClient, String appId,
      String accessToken, CommonPeople.IGetFriendsCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    // Null filter terms ask for the unfiltered friend list; the method otherwise behaves like
    // getFriendsWithGame.
    getFriendsInternal(userId, null, count, startIndex, networkClient, appId, accessToken, callback);
  }

  public static void getFriendsWithGame(String userId, int count, int startIndex,
      NetworkClientFactory networkClient, String appId,
      String accessToken, CommonPeople.IGetFriendsWithGameCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    // getFriendsInternal adds these three as query parameters; HashMap order is unspecified, so
    // they may appear in any order in the query.
    HashMap<String, String> uniqueTerms = new HashMap<String, String>();
    uniqueTerms.put("filterBy", "hasApp");
    uniqueTerms.put("filterOp", "equals");
    uniqueTerms.put("filterValue", "true");
    getFriendsInternal(userId, uniqueTerms, count, startIndex, networkClient, appId, accessToken, callback);
  }

  public static void sendFriendInviteToEmailIfPossible(String email,
      NetworkClientFactory networkClient, String userId,
      String accessToken, CommonPeople.ISendFriendInviteToEmailIfPossibleCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    // The body key picks the invite target: an email address here, a user id in
    // sendFriendInviteToUserIfPossible. This callback is passed where
    // ISendFriendInviteToUserIfPossibleCallback is expected, so its type must be assignable to
    // that one.
    sendFriendInvite("email", email, networkClient, userId, accessToken, callback);
  }

  public static void sendFriendInviteToUserIfPossible(String recipientId,
      NetworkClientFactory networkClient, String userId,
      String accessToken, CommonPeople.ISendFriendInviteToUserIfPossibleCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    sendFriendInvite("recipient_id", recipientId, networkClient, userId, accessToken, callback);
  }

  /**
   * Builds the user field set requested by every user and friend call. The HashSet keeps each
   * field once and has no fixed order, so the fields parameter may list them in any order.
   */
  private static MBUUser.Field[] getRequestedFields() {
    HashSet<MBUUser.Field> fields = new HashSet<MBUUser.Field>();
    fields.add(MBUUser.Field.ID);
    fields.add(MBUUser.Field.USER_ID);
    fields.add(MBUUser.Field.NICKNAME);
    fields.add(MBUUser.Field.HAS_APP);
    fields.add(MBUUser.Field.THUMBNAIL_URL);
    fields.add(MBUUser.Field.DISPLAY_NAME);
    fields.add(MBUUser.Field.HAS_APP);
    fields.add(MBUUser.Field.AGE_RESTRICTED);
    fields.add(MBUUser.Field.AGE);

    return fields.toArray(new MBUUser.Field[fields.size()]);
  }

  private static void getFriendsInternal(String userId, HashMap<String, String> uniqueTerms, int count, int startIndex, NetworkClientFactory networkClient, String appId,
      String accessToken, final CommonPeople.IInternalGetFriendsCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {

    // A null or empty user id is rejected before a client is obtained, so no request is built.
    if (userId == null || userId.length() == 0) {
      throw new InvalidParameterException();
    }

    NetworkClient client = networkClient.getClient(1);

    HttpRequest request = new HttpRequest();

    request.setMethod("GET");

    MBUUser.Field[] fields = getRequestedFields();

    if (fields != null) {
      request.addQueryParam("fields", buildFieldsParam(fields));
    }

    // -1 means leave the parameter out, e.g. count 25 and startIndex -1 send only count=25; any
    // other value, including 0, is sent as it is.
    if (count != -1) {
      request.addQueryParam("count", "" + count);
    }

    if (startIndex != -1) {
      request.addQueryParam("startIndex", "" + startIndex);
    }
    
    if (uniqueTerms != null) {
      for (String key : uniqueTerms.keySet()) {
        request.addQueryParam(key, uniqueTerms.get(key));
      }
    }

    String uri = NetworkUtils.getFriendsUrl(appId, accessToken, userId);
    client.setUri(uri);

    client.execute(request, new JsonResponseListener() {

      @Override
      public void onSuccess(JSONObject jsonObject) {
        ArrayList<User> users = new ArrayList<User>();

        Logger.debug("RalnevanJsonHttpResponseHandler", "getFriends response from server:" + jsonObject);

        // These locals shadow the startIndex parameter, so the callback receives the server's
        // startIndex and itemsPerPage, not the values that were requested.
        int startIndex;
        int itemsPerPage;
        try {
          // startIndex, itemsPerPage and entry are all required; if any is missing or of the wrong
          // type, the call fails with SERVER_UNEXPECTED_RESPONSE, no friends, and zero for both
          // paging values.
          startIndex = jsonObject.getInt("startIndex");
          itemsPerPage = jsonObject.getInt("itemsPerPage");
          JSONArray friends = jsonObject.getJSONArray("entry");

          for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            // Friends are parsed with MBUUser.fromJson, whereas getUsers and getCurrentUser use
            // User.createFromJson.
            User user = MBUUser.fromJson(friend);
            users.add(user);
          }
        }
        catch (JSONException e) {
          Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
          callback.onFriends(SimpleAPIStatus.error, error, null /* friends */, 0, 0);
          return;
        }

        callback.onFriends(SimpleAPIStatus.success, null /* error */, users, startIndex, itemsPerPage);
      }

      @Override
      public void onFailure(Error error, JSONObject jsonObject) {
        Logger.error("RalnevanJsonHttpResponseHandler", "getFriends request failure", error);

        callback.onFriends(SimpleAPIStatus.error, error, null, 0, 0);
      }
    });
  }

  private static void sendFriendInvite(String key, String value,
      NetworkClientFactory networkClient, String userId, String accessToken,
      final CommonPeople.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException,
      InvalidCredentialsConfigurationException {

    // Both checks run before getClient, so bad arguments are thrown even when credentials are also
    // unusable.
    if (key == null || key.length() == 0) {
      throw new InvalidParameterException();
    }

    if (value == null || value.length() == 0) {
      throw new InvalidParameterException();
    }

    NetworkClient client = networkClient.getClient(1);

    final HttpRequest request = new HttpRequest();
    request.setMethod("POST");
    JSONObject body = new JSONObject();
    try {
      // The body is a one-key object, e.g. {"recipient_id": "123"}; if building it fails,
      // UNKNOWN_ERROR is reported and the request is not sent.
      body.put(key, value);
      JsonEntity postBody = new JsonEntity(body.toString());
      request.setBody(postBody);
    }
    catch (JSONException e) {
      Error error = new Error(ErrorMap.UNKNOWN_ERROR, e);
      callback.onInviteResult(SimpleAPIStatus.error, error);
      return;
    }
    catch (UnsupportedEncodingException e) {
      Error error = new Error(ErrorMap.UNKNOWN_ERROR, e);
      callback.onInviteResult(SimpleAPIStatus.error, error);
      return;
    }

    String uri = NetworkUtils.getFriendInviteUrl(userId, accessToken);
    client.setUri(uri);

    Logger.debug("WWPeople", "sendFriendInviteToEmailIfPossible url:" + uri);

    client.execute(request, new JsonResponseListener() {

      @Override
      public void onSuccess(JSONObject jsonObject) {
        Logger.debug("RalnevanJsonHttpResponseHandler",
            "sendFriendInviteToEmailIfPossible response from server:" + jsonObject);

        // Only the outcome is reported; the response body is logged and then discarded.
        callback.onInviteResult(SimpleAPIStatus.success, null);
      }

      @Override
      public void onFailure(Error error, JSONObject jsonObject) {
        Logger.error("RalnevanJsonHttpResponseHandler",
            "sendFriendInviteToEmailIfPossible request failure", error);

        callback.onInviteResult(SimpleAPIStatus.error, error);
      }
    });
  }

  /**
   * Joins each field's key with commas, renaming a key equal to user_id, ignoring case, to id. For
   * keys nickname and USER_ID the loop builds "nickname,id," and the trailing comma is cut, giving
   * "nickname,id"; an empty array gives an empty string.
   */
  private static String buildFieldsParam(MBUUser.Field[] fields) {
    String fieldsParam = "";
    for (int i = 0; i < fields.length; i++) {
      String fieldName = fields[i].getKey();
      if (fieldName.equalsIgnoreCase("user_id")) {
        fieldName = "id";
      }
      fieldsParam += fieldName + ",";
    }

    // The last comma is the one appended after the final key, so cutting at lastIndexOf removes
    // exactly that separator.
    if (!fieldsParam.equals("")) {
      fieldsParam = fieldsParam.substring(0, fieldsParam.lastIndexOf(","));
    }

    return fieldsParam;
  }

}
