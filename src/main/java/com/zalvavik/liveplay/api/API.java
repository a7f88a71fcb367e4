/*
 * Builds request parameters for each server action or data query and hands them to one
 * APIConnector, created with the caller's Handler, which sends the request. Action methods (do...)
 * fill a map and call performAction with an ActionType. Query methods (get...) call handleWithData
 * with an ObjectType plus either a list scope and scope id or a single id. Most calls first pass
 * through appendExtraParameters, which adds the session key, paging values and caller extras held
 * as mutable instance state, so those must be set before the call they should affect. Logins,
 * loadFromUrl and getWithUrl skip that shared state.
 */
package com.zalvavik.liveplay.api;

import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.Progress;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.ContentHideReason;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.web.model.HttpOutputMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class API {
  public static final int SUCCESS = 200;

  /**
   * Equivalent to API(handler, null, true, false): the session key is attached, there is no
   * projection and nothing is pre-cached.
   */
  public API(Handler mHandler) {
    this(mHandler, true);
  }

  /**
   * Passes a null projection, which in the next constructor also makes preCached false.
   */
  public API(Handler mHandler, boolean useSession) {
    this(mHandler, null, useSession);
  }

  /**
   * preCached follows whether a projection was given, so a non-null array gives true and null
   * gives false.
   */
  public API(Handler mHandler, String[] projectionArray) {
    this(mHandler, projectionArray, true, projectionArray != null);
  }

  public API(Handler mHandler, String[] projectionArray, boolean useSession) {
    this(mHandler, projectionArray, useSession, projectionArray != null);
  }

  /**
   * The connector is created once here and reused by every request this instance sends, all bound
   * to mHandler.
   */
  public API(Handler mHandler, String[] projectionArray, boolean useSession, boolean preCached) {
    this.useSession = useSession;
    this.connector = new APIConnector(mHandler, projectionArray, preCached);
  }

  public boolean isUseSession() {
    return useSession;
  }

  /**
   * Read again by appendExtraParameters on each request, so changing it affects only later calls,
   * not requests already sent.
   */
  public void setUseSession(boolean useSession) {
    this.useSession = useSession;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  public void setCurrentPage(int page) {
    this.currentPage = page;
  }

  /**
   * Pre-increments, so from the default 0 the first call returns 1, which is the first page value
   * appendExtraParameters actually sends, since it omits page numbers of 0 or below.
   */
  public int incrementCurrentPage() {
    return ++currentPage;
  }

  public int getPageLimit() {
    return pageLimit;
  }

  /**
   * A value of 0 or below means no limit parameter is added to requests.
   */
  public void setPageLimit(int limit) {
    this.pageLimit = limit;
  }

  /**
   * Returns the field itself, not a copy, so the caller's changes to it show up in later requests.
   */
  public Map<String, String> getExtraParameters() {
    return extraParameters;
  }

  /**
   * Keeps the caller's map by reference; later addExtraParameter calls write into that same map,
   * and passing null removes all extras.
   */
  public void setExtraParameters(Map<String, String> extraParameters) {
    this.extraParameters = extraParameters;
  }

  /**
   * Null or empty input is ignored; the map is created on first use, and incoming entries replace
   * existing ones with the same key.
   */
  public void addExtraParameters(Map<String, String> extras) {
    if (extras == null || extras.isEmpty()) return;

    if (extraParameters == null) {
      extraParameters = new HashMap<String, String>();
    }
    extraParameters.putAll(extras);
  }

  /**
   * A pair with a null key or null value is dropped without notice.
   */
  public void addExtraParameter(String key, String value) {
    if (key == null || value == null) return;

    if (extraParameters == null) {
      extraParameters = new HashMap<String, String>();
    }
    extraParameters.put(key, value);
  }

  /**
   * Sets the field to null instead of emptying the map, so a map given earlier through
   * setExtraParameters is left unchanged.
   */
  public void clearExtraParameters() {
    this.extraParameters = null;
  }

  public void removeExtraParameter(String key) {
    if (extraParameters != null) {
      extraParameters.remove(key);
    }
  }

  /**
   * POST wraps params in an HttpOutputMap built with false as its first argument; GET ignores
   * params entirely. Neither path adds the session key, paging or extras.
   */
  public void loadFromUrl(String url, Map<String, String> params, boolean post) {
    if (post) connector.httpRequest(url, new HttpOutputMap(false, params));
    else connector.httpRequest(url);
  }

  public void doAPILogin(String email, String username, String fbId) {
    doAPILogin(email, username, fbId, null);
  }

  /**
   * Builds its map without appendExtraParameters, so no session key, page, limit or extras are
   * sent. Extra login fields go out as one JSON string under extra_login_parameters, and the
   * referral code and fbId are added only when not null.
   */
  public void doAPILogin(String email, String username, String fbId, MultiMap extraLoginParameters) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.secretKey, C.api.setting.secretKey);
    params.put(C.connection.url.param.email, email);
    params.put(C.connection.url.param.username, username);
    params.put(C.connection.url.param.deviceToken, App.getDeviceToken());
    String referralCode = App.getReferralCode();
    if (referralCode != null)
      params.put(C.connection.url.param.referralCode, referralCode);
    if (extraLoginParameters != null && !extraLoginParameters.isEmpty())
      params.put("extra_login_parameters", new JSONObject(extraLoginParameters).toString());
    if (fbId != null) params.put(C.connection.url.param.fbId, fbId);

    connector.performAction(APIConnector.ActionType.API_LOGIN, params);
  }

  /**
   * Like doAPILogin, sends credentials, device token and an optional referral code without the
   * shared session and paging values.
   */
  public void doEmailLogin(String email, String password) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.secretKey, C.api.setting.secretKey);
    params.put(C.connection.url.param.email, email);
    params.put(C.connection.url.param.password, password);
    params.put(C.connection.url.param.deviceToken, App.getDeviceToken());
    String referralCode = App.getReferralCode();
    if (referralCode != null)
      params.put(C.connection.url.param.referralCode, referralCode);

    connector.performAction(APIConnector.ActionType.LOGIN, params);
  }

  public void doUpdateUser(MultiMap updates) {
    doUpdateUser(updates, false);
  }

  /**
   * Shared parameters are appended before the empty check, but a null or empty update map returns
   * without sending anything. Updates travel as one JSON string under new_values, and firstWrite
   * selects UPDATE_USER_FIRST_WRITE instead of UPDATE_USER.
   */
  public void doUpdateUser(MultiMap updates, boolean firstWrite) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);

    if (updates == null || updates.isEmpty()) return;
    params.put("new_values", new JSONObject(updates).toString());

    connector.performAction(firstWrite ? APIConnector.ActionType.UPDATE_USER_FIRST_WRITE : APIConnector.ActionType.UPDATE_USER, params);
  }

  public void doChangePassword(String oldPassword, String newPassword) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put("old_password", oldPassword);
    params.put("new_password", newPassword);

    connector.performAction(APIConnector.ActionType.CHANGE_PASSWORD, params);
  }

  /**
   * Uses an HttpOutputMap instead of a plain map so it can carry a file part, with multipart mode
   * taken from the action type. With a null file, only the shared parameters are sent.
   */
  public void doUploadProfilePicture(final File file, final String fileName, final String field) {
    final APIConnector.ActionType actionType = APIConnector.ActionType.UPLOAD_PROFILE_PICTURE;
    HttpOutputMap params = new HttpOutputMap(actionType.isMultipart());
    appendExtraParameters(params);
    if (file != null) {
      params.putFile("file", file, fileName, field);
      params.putString("file_name", fileName);
    }

    connector.performAction(actionType, params);
  }

  /**
   * The type parameter is a string resource, looked up through the app context from the vote
   * type's class, and dimId is the vote type's numeric id.
   */
  public void doVote(String typeId, VoteType voteType) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, typeId);
    params.put(C.connection.url.param.type, App.getContext().getString(voteType.getTypeClass().getTypeStringResId()));
    params.put(C.connection.url.param.dimId, String.valueOf(voteType.getTypeId()));

    connector.performAction(APIConnector.ActionType.RATE, params);
  }

  /**
   * Only the target id is sent as typeId; unlike doVote and doComment, no type string accompanies
   * it.
   */
  public void doFollow(String type_id) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, type_id);

    connector.performAction(APIConnector.ActionType.FOLLOW, params);
  }

  public void doComment(String type, String type_id, String content) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, type_id);
    params.put("type", type);
    params.put("content", content);

    connector.performAction(APIConnector.ActionType.COMMENT, params);
  }

  public void doAccept(String type_id) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, type_id);

    connector.performAction(APIConnector.ActionType.ACCEPT, params);
  }

  public void doUnaccept(String type_id) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, type_id);

    connector.performAction(APIConnector.ActionType.UNACCEPT, params);
  }

  /**
   * The secret key is written before the shared parameters, so an extra with the same key would
   * replace it. Comment and quiz option are sent only when non-empty, coordinates only when a
   * current location exists, and both share flags are always sent. The progress callback is given
   * to the connector through with() before the action runs.
   */
  public void doClaim(String challengeId, String claimText, String quizOptionId, File file, String fileName, String field, boolean tweet, boolean facebook, Progress progressCallback) {
    final APIConnector.ActionType actionType = APIConnector.ActionType.CLAIM;
    HttpOutputMap params = new HttpOutputMap(actionType.isMultipart());
    params.putString(C.connection.url.param.secretKey, C.api.setting.secretKey);
    this.appendExtraParameters(params);
    params.putString(C.connection.url.param.challengeId, challengeId);
    if (!TextUtils.isEmpty(claimText))
      params.putString("comment", claimText);
    if (!TextUtils.isEmpty(quizOptionId))
      params.putString("quiz_option_id", quizOptionId);
    if (file != null) {
      params.putFile("file", file, fileName, field);
      params.putString("file_name", fileName);
    }
    Location loc;
    if ((loc = App.getCurrentLocation()) != null) {
      params.putString("latitude", String.valueOf(loc.getLatitude()));
      params.putString("longitude", String.valueOf(loc.getLongitude()));
    }
    params.putBoolean(C.connection.url.param.tweet, tweet);
    params.putBoolean(C.connection.url.param.fbWallpost, facebook);

    connector.with(progressCallback).performAction(actionType, params);
  }

  /**
   * The claim to delete is identified only by its id, sent as typeId.
   */
  public void doDeleteClaim(String claimId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, claimId);
    connector.performAction(APIConnector.ActionType.DELETE_CLAIM, params);
  }

  /**
   * Only CLAIM and CHALLENGE map to a type string; any other object type returns without a
   * request. reason must be non-null, because its URL string is read.
   */
  public void doHideContent(APIConnector.ObjectType typeToHide, String typeIdToHide, ContentHideReason reason) {
    int typeStringResource;
    if (typeToHide == APIConnector.ObjectType.CLAIM)
      typeStringResource = R.string.type_claim;
    else if (typeToHide == APIConnector.ObjectType.CHALLENGE)
      typeStringResource = R.string.type_challenge;
    else
      return; // unhandled type

    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.type, App.getContext().getString(typeStringResource));
    params.put(C.connection.url.param.typeId, typeIdToHide);
    params.put(C.connection.url.param.reason, reason.getUrlParamString());
    connector.performAction(APIConnector.ActionType.HIDE_CONTENT, params);
  }

  /**
   * The peer's id goes in typeId, and the challenge id is sent beside it.
   */
  public void doPeerChallenge(String peerId, String challengeId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, peerId);
    params.put(C.connection.url.param.challengeId, challengeId);

    connector.performAction(APIConnector.ActionType.CHALLENGE_PEER, params);
  }

  /**
   * The store item id is sent as typeId; doRedeemItem does the same with a purchase id.
   */
  public void doPurchaseItem(String itemId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, itemId);
    connector.performAction(APIConnector.ActionType.PURCHASE, params);
  }

  public void doRedeemItem(String purchaseId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    params.put(C.connection.url.param.typeId, purchaseId);
    connector.performAction(APIConnector.ActionType.REDEEM, params);
  }

  public void getCategoriesList(APIConnector.ListScope scope, String scopeId) {
    this.getCategoriesList(scope, scopeId, null);
  }

  /**
   * A type filter is added only when type is non-null.
   */
  public void getCategoriesList(APIConnector.ListScope scope, String scopeId, String type) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    if (type != null) {
      params.put(C.connection.url.param.type, type);
    }
    connector.handleWithData(APIConnector.ObjectType.CATEGORY, scope, scopeId, params);
  }

  public void getChallengeList() {
    this.getChallengeList(null, null);
  }

  public void getChallengeList(APIConnector.ListScope scope, String scopeId) {
    this.getChallengeList(scope, scopeId, null);
  }

  /**
   * Keywords are sent only for BUNDLE scope and only when they contain a non-whitespace character,
   * and they are sent untrimmed. Extras are appended afterwards and can replace them.
   */
  public void getChallengeList(APIConnector.ListScope scope, String scopeId, String keywords) {
    Map<String, String> params = new HashMap<String, String>();
    if (scope == APIConnector.ListScope.BUNDLE && keywords != null && !keywords.trim().equals("")) {
      params.put(C.connection.url.param.keywords, keywords);
    }
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.CHALLENGE, scope, scopeId, params);
  }

  /**
   * recommended=true is put before the shared parameters, so an extra under the same key would
   * override it.
   */
  public void getRecommendedChallenges(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("recommended", "true");
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.CHALLENGE, scope, scopeId, params);
  }

  /**
   * Always sends the main quest id; a non-null category becomes the filter type.
   */
  public void getAcceptsList(APIConnector.ListScope scope, String scopeId, String category) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.questId, String.valueOf(App.getMainQuestId()));
    if (category != null) {
      params.put(C.connection.url.param.filterType, category);
    }
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.ACCEPTS, scope, scopeId, params);
  }

  public void getPeerChallengeList(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.questId, String.valueOf(App.getMainQuestId()));
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.PEER, scope, scopeId, params);
  }

  /**
   * Single-item form: handleWithData receives only the id, with no list scope.
   */
  public void getChallenge(String challengeId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.CHALLENGE, challengeId, params);
  }

  public void getClaimList() {
    this.getClaimList(null, null);
  }

  public void getClaimList(APIConnector.ListScope scope, String scopeId) {
    this.getClaimList(scope, scopeId, false);
  }

  /**
   * A USER scope is rewritten. For example, scope USER with scopeId "42" sends userId=42 and
   * queries GAME scope with the main quest id as scopeId. excludeNonImages adds filter=image.
   */
  public void getClaimList(APIConnector.ListScope scope, String scopeId, boolean excludeNonImages) {
    Map<String, String> params = new HashMap<String, String>();
    if (scope == APIConnector.ListScope.USER) {
      params.put(C.connection.url.param.userId, scopeId);
      scope = APIConnector.ListScope.GAME;
      scopeId = String.valueOf(App.getMainQuestId());
    }
    if (excludeNonImages) {
      params.put("filter", "image");
    }
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.CLAIM, scope, scopeId, params);
  }

  public void getClaim(String claimId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.CLAIM, claimId, params);
  }

  public void getCommentList() {
    this.getCommentList(null, null);
  }

  public void getCommentList(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.COMMENT, scope, scopeId, params);
  }

  public void getAchievementList() {
    this.getAchievementList(null, null);
  }

  /**
   * A USER scope becomes BUNDLE scope with the app bundle id, and the given user id moves into a
   * parameter. Any other scope is kept, and the current session user's id is sent instead.
   */
  public void getAchievementList(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    if (scope == APIConnector.ListScope.USER) {
      params.put(C.connection.url.param.userId, scopeId);
      scope = APIConnector.ListScope.BUNDLE;
      scopeId = String.valueOf(App.getBundleId());
    } else {
      params.put(C.connection.url.param.userId, AppSession.curUserId());
    }
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.ACHIEVEMENT, scope, scopeId, params);
  }

  public void getAchievement(String achievementId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.ACHIEVEMENT, achievementId, params);
  }

  public void getStoreList(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.STORE, scope, scopeId, params);
  }

  public void getStoreItem(String storeItemId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.STORE, storeItemId, params);
  }

  public void getPurchasesList(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.questId, String.valueOf(App.getMainQuestId()));
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.PURCHASES, scope, scopeId, params);
  }

  public void getPurchasedItem(String purchasedItemId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.PURCHASES, purchasedItemId, params);
  }

  public void getScoreList() {
    this.getScoreList(null, null);
  }

  /**
   * Always sends the current session user's id, whatever the scope.
   */
  public void getScoreList(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.userId, AppSession.curUserId());
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.SCORE, scope, scopeId, params);
  }

  public void getUser() {
    this.getUser(AppSession.curUserId());
  }

  /**
   * Adds the main quest id; getUser() with no argument passes the session's current user id.
   */
  public void getUser(String userId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(C.connection.url.param.questId, String.valueOf(App.getMainQuestId()));
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.USER, userId, params);
  }

  public void getWidget() {
    this.getWidget(AppSession.curUserId());
  }

  /**
   * Always queries USER scope with the given id and adds the app bundle id.
   */
  public void getWidget(String userId) {
    Map<String, String> params = new HashMap<String, String>();

    params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.WIDGET, APIConnector.ListScope.USER, userId, params);
  }

  public void getUserFollowerList() {
    this.getUserFollowerList(false, null, null);
  }

  /**
   * getOnlyFollowing selects the FOLLOWING object type; otherwise FOLLOWER is requested, both with
   * the same parameters.
   */
  public void getUserFollowerList(boolean getOnlyFollowing, APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);

    if (getOnlyFollowing)
      connector.handleWithData(APIConnector.ObjectType.FOLLOWING, scope, scopeId, params);
    else
      connector.handleWithData(APIConnector.ObjectType.FOLLOWER, scope, scopeId, params);
  }

  public void getFeatured(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    this.appendExtraParameters(params);
    connector.handleWithData(APIConnector.ObjectType.FEATURED, scope, scopeId, params);
  }

  public void getUserNotificationsCount() {
    this.getUserNotificationsCount(null, null);
  }

  /**
   * A null scope defaults to BUNDLE with the app bundle id. Only BUNDLE and GAME are accepted; any
   * other scope returns without a request. The scope travels as a bundle or game id parameter,
   * while the request itself always uses NOTIFICATION scope with no id.
   */
  public void getUserNotificationsCount(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    if (scope == null) {
      scope = APIConnector.ListScope.BUNDLE;
      scopeId = String.valueOf(App.getBundleId());
    }
    String paramName;
    switch (scope) {
      case BUNDLE:
        paramName = C.connection.url.param.bundleId;
        break;
      case GAME:
        paramName = C.connection.url.param.gameId;
        break;
      default:
        return;
    }
    params.put(paramName, scopeId);
    this.appendExtraParameters(params);

    connector.handleWithData(APIConnector.ObjectType.UNREAD, APIConnector.ListScope.NOTIFICATION, null, params);
  }

  public void getUserNotifications() {
    this.getUserNotifications(null, null);
  }

  /**
   * Same scope handling as getUserNotificationsCount, but it uses the id-based handleWithData form
   * with a null id.
   */
  public void getUserNotifications(APIConnector.ListScope scope, String scopeId) {
    Map<String, String> params = new HashMap<String, String>();
    if (scope == null) {
      scope = APIConnector.ListScope.BUNDLE;
      scopeId = String.valueOf(App.getBundleId());
    }
    String paramName;
    switch (scope) {
      case BUNDLE:
        paramName = C.connection.url.param.bundleId;
        break;
      case GAME:
        paramName = C.connection.url.param.gameId;
        break;
      default:
        return;
    }
    params.put(paramName, scopeId);
    this.appendExtraParameters(params);

    connector.handleWithData(APIConnector.ObjectType.NOTIFICATION, null, params);
  }

  public void getWithUrl(String url) {
    connector.httpRequest(url);
  }

  /**
   * Session key, page and limit are written first and extras last, so an extra with the same key
   * replaces them. The session key is read when this runs. With currentPage 2 and pageLimit 20,
   * page=2 and limit=20 are added; at 0 both are left out.
   */
  private void appendExtraParameters(Map<String, String> params) {
    if (useSession) {
      params.put(C.connection.url.param.sessionKey, AppSession.curSessionKey());
    }
    if (currentPage > 0) {
      params.put(C.connection.url.param.page, String.valueOf(currentPage));
    }
    if (pageLimit > 0) {
      params.put(C.connection.url.param.limit, String.valueOf(pageLimit));
    }
    if (extraParameters != null && !extraParameters.isEmpty()) {
      params.putAll(extraParameters);
    }
  }

  /**
   * Same rules and order as the Map version, writing string parts into an HttpOutputMap for
   * multipart actions.
   */
  private void appendExtraParameters(HttpOutputMap params) {
    if (useSession) {
      params.putString(C.connection.url.param.sessionKey, AppSession.curSessionKey());
    }
    if (currentPage > 0) {
      params.putString(C.connection.url.param.page, String.valueOf(currentPage));
    }
    if (pageLimit > 0) {
      params.putString(C.connection.url.param.limit, String.valueOf(pageLimit));
    }
    if (extraParameters != null && !extraParameters.isEmpty()) {
      putAllInHttpOutputMap(extraParameters, params);
    }
  }

  /**
   * Copies each entry as a string part; a null source or destination does nothing.
   */
  private void putAllInHttpOutputMap(Map<String, String> src, HttpOutputMap dest) {
    if (dest == null || src == null) return;

    for (Map.Entry<String, String> entry : src.entrySet()) {
      dest.putString(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Hands the exception to the connector's sendError; no request is sent.
   */
  public void cascadeError(Exception ex) {
    connector.sendError(ex);
  }

  private APIConnector connector;
  private Map<String, String> extraParameters;
  private boolean useSession;
  /**
   * Both start at 0, which means no page or limit parameter is added until they are set.
   */
  private int currentPage = 0,
          pageLimit = 0;
}
