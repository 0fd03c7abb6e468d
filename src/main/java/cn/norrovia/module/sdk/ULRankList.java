/*
 * Bridges JSON commands from the game to a remote leaderboard service and reports each outcome
 * back through NorroViaManager.JsonRpcCall. onJsonAPI parses a command, dispatches on its "cmd"
 * text to one request method and returns null at once; results arrive later through asynchronous
 * ULHttp callbacks. Each request method translates the game's rank id into a database rank id from
 * a configured map, builds either a signed query URL carrying the request as a JSON "data"
 * parameter or a plain URL on the reduced base, and on every outcome calls exactly one matching
 * success or failure helper that echoes the caller's userData. The static baseUrl, appId, channel
 * and signKey are filled by onInitModule, so it must run before any command or requests are built
 * from the initial field values.
 */
package cn.norrovia.module.sdk;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.ULDataCodec;
import cn.norrovia.utils.ULHttp;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class ULRankList extends ULModuleBase {
    private static final String TAG = "ULRankList";
    /**
     * Configuration keys read through ULTool; the rank-ids map key holds a JSON object from game
     * rank id to database rank id, consulted by mapRankId on every request.
     */
    private static final String BASE_URL_KEY = "s_sdk_rank_list_base_url";
    private static final String APP_ID_KEY = "s_sdk_rank_list_app_id";
    private static final String CHANNEL_NAME_KEY = "channel_name";
    private static final String RANK_IDS_MAP_KEY = "o_sdk_rank_list_ids_map";
    private static final String SIGN_KEY_KEY = "s_sdk_rank_list_sign_key";
    /**
     * Static, so shared by every instance and overwritten on each onInitModule. buildSignedUrl
     * uses it whole, while requestRankInfo and updateRankUserData first cut it down to scheme,
     * host and port with extractBaseUrl.
     */
    private static String baseUrl = "";
    private static String appId = "";
    /**
     * onInitModule replaces this initial value with the configured one, falling back to the empty
     * default it passes, so the initial value only reaches a request if one is built before init.
     */
    private static String signKey = "signkey";
    private static final String PLATFORM = "android";
    /**
     * These paths are not appended to any URL; each is placed as the "cmd" field inside the JSON
     * that buildSignedUrl encodes into the data parameter.
     */
    private static final String GET_USER_NUM_PATH = "/get/getUserNumInRank";
    private static final String GET_PLAYER_INFO_PATH = "/get/getPlayerInfoByUid";
    private static final String SET_PLAYER_INFO_PATH = "/set/setPlayerInfoWithScoreArray";
    private static final String GET_PLAYER_INFO_BY_RANK_PATH = "/get/getPlayerInoByRankid";
    private static final String MODIFY_SCORE_PATH = "/set/modifyScoreByArry";
    private static String channel = "";

    /**
     * Returns null on every path, including a parse failure, so callers never get a result here;
     * each outcome arrives later through a "...Result" style JsonRpcCall. A cmd value matching no
     * case falls through the switch and nothing is reported at all.
     */
    @Override
    public String onJsonAPI(String cmd) {
        JsonObject jsonObject;
        try {
            jsonObject = JsonObject.readFrom(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            ULLog.debug(TAG, "onJsonAPI:Parse Json Error:" + cmd);
            return null;
        }

        // A missing "cmd" becomes the default and matches no case; a missing "data" is passed on
        // as null to the request method.
        String uapi = ULTool.getString(jsonObject, "cmd", "");
        JsonObject data = ULTool.getJsonObject(jsonObject, "data", null);
        switch (uapi) {
            case "/c/getRankInfo":
                requestRankInfo(data);
                break;
            case "/c/getUserInfoByIdInRank":
                requestUserInfoByIdInRank(data);
                break;
            case "/c/getUserInfoByIdListInRank":
                requestUserInfoListInRank(data);
                break;
            case "/c/getUserInfoListByRankId":
                requestUserInfoListByRankId(data);
                break;
            case "/c/getUserNumInRank":
                requestUserNumInRank(data);
                break;
            case "/c/reportUserInfoInRank":
                reportUserInfoInRank(data);
                break;
            case "/c/modifyScoreByArray":
                requestModifyScore(data);
                break;
            case "/c/updateRankUserData":
                updateRankUserData(data);
                break;
        }

        return null;
    }

    @Override
    public void onInitModule() {
        ULLog.debug(TAG, "onInitModule");
        baseUrl = ULTool.getConfigString(BASE_URL_KEY, "");
        appId = ULTool.getConfigString(APP_ID_KEY, "");
        channel = ULTool.getConfigString(CHANNEL_NAME_KEY, "");
        signKey = ULTool.getConfigString(SIGN_KEY_KEY, "");
    }

    @Override
    public void onDisposeModule() {

    }

    @Override
    public String queryInfo(String channelName) {
        return null;
    }

    @Override
    public JsonObject onJsonObjectAPI(JsonObject jsonObject) {
        return null;
    }

    private void requestRankInfo(JsonObject data) {
        final String rankId = ULTool.getString(data, "rankId", "");
        final boolean isLast = ULTool.getBoolean(data, "isLast", false);
        final String userData = ULTool.getString(data, "userData", "");

        String rankIdDb = mapRankId(rankId);

        // Unmapped ids fail before any network call; the reply carries the game's rank id, never
        // the database one, in every branch.
        if (TextUtils.isEmpty(rankIdDb)) {
            sendRankInfoFailure(userData, rankId, isLast, "rankId not configurate");
            return;
        }
        final String url = String.format("%s/getRankInfo?appId=%s&rankId=%s&isLast=%d", extractBaseUrl(baseUrl), appId, rankIdDb, isLast ? 1 : 0);
        ULLog.info(TAG, "doGetRankInfo:url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                ULLog.debug(TAG, "doGetRankInfo:onFailure:" + e);
                sendRankInfoFailure(userData, rankId, isLast, "onFailure:" + e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The null test guards the callback; a non-2xx response is reported without
                // reading the body.
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doGetRankInfo:onResponse:" + response);
                    sendRankInfoFailure(userData, rankId, isLast, "网络请求失败");

                    return;
                }

                ULLog.debug(TAG, "doGetRankInfo:onResponse:" + response);
                String msg;
                try {
                    // The body can be read only once, so the text is kept in msg for both logging
                    // and parsing.
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendRankInfoFailure(userData, rankId, isLast, "无返回结果");

                    return;
                }
                ULLog.debug(TAG, "doGetRankInfo:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendRankInfoFailure(userData, rankId, isLast, String.format("%s:%s", "数据格式错误", msg));
                    return;
                }
                // A missing "code" reads as 0 and so counts as failure; a missing "msg" becomes an
                // empty object, whose text "{}" is then the failure message.
                int code = ULTool.getInt(jsonObject, "code", 0);
                JsonObject resp = ULTool.getJsonObject(jsonObject, "msg", new JsonObject());
                if (code == 1) {
                    sendRankInfoSuccess(userData, rankId, isLast, resp);
                } else {
                    sendRankInfoFailure(userData, rankId, isLast, resp.toString());
                }
            }
        });
    }

    /**
     * Looks up one player through the signed URL, sending a one-element uidarry and sorttype
     * REVRANGE. The server's "msg" object is expected to map that uid to a JSON string of the
     * player record, which is parsed again and reshaped by parseUserInfo before being reported.
     */
    private void requestUserInfoByIdInRank(JsonObject data) {
        final String uid = ULTool.getString(data, "uid", "");
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final boolean isLast = ULTool.getBoolean(data, "isLast", false);
        // Both ids are checked before mapping so the failure names the missing input rather than a
        // missing configuration.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(rankId)) {
            sendUserInfoInRankFailure(userData, rankId, uid, "uid或rankId为空", isLast);
            return;
        }

        String rankIdDb = mapRankId(rankId);
        if (TextUtils.isEmpty(rankIdDb)) {
            sendUserInfoInRankFailure(userData, rankId, uid,
                    String.format("游戏传入的排行榜类型id:%s对应的数据库排行榜类型id未配置", rankId), isLast);
            return;
        }

        JsonObject o = new JsonObject();
        o.set("cmd", GET_PLAYER_INFO_PATH);
        // isLast travels as 1 or 0 inside the signed JSON, but is echoed back to the game as a
        // boolean.
        if (isLast) {
            o.set("isLast", 1);
        } else {
            o.set("isLast", 0);
        }
        JsonArray uidarry = new JsonArray();
        uidarry.add(uid);
        JsonObject info = new JsonObject();
        info.set("rankid", rankIdDb);
        info.set("uidarry", uidarry);
        info.set("sorttype", "REVRANGE");
        o.set("info", info);
        // The whole JSON, including cmd, is encoded into one query parameter, so the request is a
        // GET with no body.
        String url = buildSignedUrl(o.toString());
        ULLog.debug(TAG, "url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ULLog.debug(TAG, "doGetUserInfoByIdInRank:onFailure:" + e.getMessage());
                sendUserInfoInRankFailure(userData, rankId, uid, e.getMessage(), isLast);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doGetUserInfoByIdInRank:onResponse:" + response);
                    sendUserInfoInRankFailure(userData, rankId, uid, "网络请求失败:" + response, isLast);
                    return;
                }

                ULLog.debug(TAG, "doGetUserInfoByIdInRank:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserInfoInRankFailure(userData, rankId, uid, "无返回结果", isLast);
                    return;
                }
                ULLog.debug(TAG, "doGetUserInfoByIdInRank:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserInfoInRankFailure(userData, rankId, uid, String.format("%s:%s", "数据格式错误", msg), isLast);
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);
                if (code == 1) {
                    JsonObject users = ULTool.getJsonObject(jsonObject, "msg", null);
                    // The entry is looked up by the same uid the caller sent and read as text,
                    // because the record is nested as a JSON string and parsed a second time
                    // below.
                    String u = ULTool.getString(users, uid, "");
                    if (TextUtils.isEmpty(u)) {
                        sendUserInfoInRankFailure(userData, rankId, uid, String.format("%s信息不存在", uid), isLast);
                        return;
                    }
                    // userInfo stays null both when the record text fails to parse and when
                    // parseUserInfo returns null, so one check below covers both cases.
                    JsonObject userInfo = null;
                    try {
                        JsonObject player = JsonObject.readFrom(u);
                        userInfo = parseUserInfo(player);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (userInfo == null) {
                        sendUserInfoInRankFailure(userData, rankId, uid, String.format("%s:%s", "数据格式错误", u), isLast);
                        return;
                    }
                    sendUserInfoInRankSuccess(userData, rankId, uid, userInfo, isLast);
                } else {
                    // A non-1 code is reported with only the code value; the server's message text
                    // is not forwarded here.
                    sendUserInfoInRankFailure(userData, rankId, uid, "code=" + code, isLast);
                }
            }
        });
    }

    /**
     * Same server command as the single-user lookup, but with the caller's whole uidList sent as
     * uidarry; the list object itself is echoed back in the reply.
     */
    private void requestUserInfoListInRank(JsonObject data) {
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final boolean isLast = ULTool.getBoolean(data, "isLast", false);
        final JsonArray uidList = ULTool.getJsonArray(data, "uidList", new JsonArray());
        String rankIdDb = mapRankId(rankId);
        // An empty uidList and an unmapped rankId share one failure message, so the reply does not
        // say which one failed.
        if (uidList.isEmpty() || TextUtils.isEmpty(rankIdDb)) {
            sendUserInfoListInRankFailure(rankId, uidList, isLast, "uidList 为空或rankId未配置", userData);
            return;
        }

        JsonObject o = new JsonObject();
        o.set("cmd", GET_PLAYER_INFO_PATH);
        // Written as one conditional expression here; the other request methods spell the same 1
        // or 0 choice out with if and else.
        o.set("isLast", isLast ? 1 : 0);
        JsonObject info = new JsonObject();
        info.set("rankid", rankIdDb);
        info.set("uidarry", uidList);
        info.set("sorttype", "REVRANGE");
        o.set("info", info);
        String url = buildSignedUrl(o.toString());
        ULLog.debug(TAG, "url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ULLog.debug(TAG, "doGetUserInfoByIdListInRank:onFailure:" + e.getMessage());
                sendUserInfoListInRankFailure(rankId, uidList, isLast, e.getMessage(), userData);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doGetUserInfoByIdListInRank:onResponse:" + response);
                    sendUserInfoListInRankFailure(rankId, uidList, isLast, "网络请求失败:" + response, userData);
                    return;
                }

                ULLog.debug(TAG, "doGetUserInfoByIdListInRank:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserInfoListInRankFailure(rankId, uidList, isLast, "无返回结果", userData);
                    return;
                }
                ULLog.debug(TAG, "doGetUserInfoByIdListInRank:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserInfoListInRankFailure(rankId, uidList, isLast, String.format("%s:%s", "数据格式错误", msg), userData);
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);
                if (code == 1) {
                    JsonObject users = ULTool.getJsonObject(jsonObject, "msg", null);
                    if (users == null) {
                        sendUserInfoListInRankFailure(rankId, uidList, isLast, "未获取到相关数据", userData);
                        return;
                    }

                    // Entries that are empty, fail to parse, or that parseUserInfo rejects are
                    // skipped without error, so a success may list fewer users than requested,
                    // even none.
                    Iterator<JsonObject.Member> iterator = users.iterator();
                    JsonObject userInfoList = new JsonObject();
                    while (iterator.hasNext()) {
                        JsonObject.Member member = iterator.next();
                        String name = member.getName();
                        JsonValue u = member.getValue();
                        String userS = ULTool.asString(u, "");
                        if (TextUtils.isEmpty(userS)) {
                            continue;
                        }
                        JsonObject user;
                        try {
                            user = JsonObject.readFrom(userS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        JsonObject userInfo = parseUserInfo(user);
                        if (userInfo != null) {
                            // Results are keyed by the server's member name, not by position in
                            // uidList.
                            userInfoList.set(name, userInfo);
                        }

                    }

                    sendUserInfoListInRankSuccess(rankId, uidList, isLast, userInfoList, userData);
                } else {
                    sendUserInfoListInRankFailure(rankId, uidList, isLast, "code=" + code, userData);
                }
            }
        });
    }

    /**
     * Fetches players by rank positions: rangeIds is forwarded unchanged as rankarry, with no
     * emptiness check, and the reply maps the server's keys to reshaped player records.
     */
    private void requestUserInfoListByRankId(JsonObject data) {
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final JsonArray rangeIds = ULTool.getJsonArray(data, "rangeIds", new JsonArray());
        String rankIdDb = mapRankId(rankId);
        final boolean isLast = ULTool.getBoolean(data, "isLast", false);
        if (TextUtils.isEmpty(rankIdDb)) {
            // Only the mapping is checked before the request; the reply echoes the original
            // rangeIds array.
            sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, "未获取到游戏排行榜id对应的数据库排行榜id", isLast);
            return;
        }

        JsonObject o = new JsonObject();
        o.set("cmd", GET_PLAYER_INFO_BY_RANK_PATH);
        if (isLast) {
            o.set("isLast", 1);
        } else {
            o.set("isLast", 0);
        }
        JsonObject info = new JsonObject();
        info.set("rankid", rankIdDb);
        info.set("rankarry", rangeIds);
        info.set("sorttype", "REVRANGE");
        o.set("info", info);
        String url = buildSignedUrl(o.toString());
        ULLog.debug(TAG, "url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ULLog.debug(TAG, "doGetUserInfoListByRankId:onFailure:" + e.getMessage());
                sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, "网络请求失败:" + e.getMessage(), isLast);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doGetUserInfoListByRankId:onResponse:" + response);
                    sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, "网络请求失败:" + response, isLast);
                    return;
                }

                ULLog.debug(TAG, "doGetUserInfoListByRankId:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, "无返回结果", isLast);
                    return;
                }
                ULLog.debug(TAG, "doGetUserInfoListByRankId:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, String.format("%s:%s", "数据格式错误", msg), isLast);
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);
                if (code == 1) {
                    JsonObject users = ULTool.getJsonObject(jsonObject, "msg", null);
                    if (users == null) {
                        sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, "未获取到相关数据:" + msg, isLast);
                        return;
                    }

                    // Same tolerant loop as in requestUserInfoListInRank: unreadable or empty
                    // entries are dropped rather than failing the whole reply.
                    Iterator<JsonObject.Member> iterator = users.iterator();
                    JsonObject userInfoList = new JsonObject();
                    while (iterator.hasNext()) {
                        JsonObject.Member member = iterator.next();
                        String name = member.getName();
                        JsonValue u = member.getValue();
                        String userS = ULTool.asString(u, "");
                        if (TextUtils.isEmpty(userS)) {
                            continue;
                        }
                        JsonObject user;
                        try {
                            user = JsonObject.readFrom(userS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        JsonObject userInfo = parseUserInfo(user);
                        if (userInfo != null) {
                            userInfoList.set(name, userInfo);
                        }

                    }

                    sendUserInfoListByRankIdSuccess(userData, rangeIds, rankId, userInfoList, isLast);
                } else {
                    sendUserInfoListByRankIdFailure(userData, rangeIds, rankId, "code=" + code, isLast);
                }
            }
        });
    }

    /**
     * Asks for player counts of several ranks at once. Unmapped game ids are dropped from the
     * request without error, and the reverse map restores the game ids in the reply. Example:
     * rankIds ["a","b"] with the map {"a":"7"} sends rankidarry ["7"]; a reply msg {"7":"12"}
     * becomes info {"a":"12"}, while the reply still echoes ["a","b"].
     */
    private void requestUserNumInRank(JsonObject data) {
        JsonArray rankIds = ULTool.getJsonArray(data, "rankIds", new JsonArray());
        final String userData = ULTool.getString(data, "userData", "");
        // database rank id -> game rank id
        HashMap<String, String> idsDbMap = new HashMap<>();
        JsonArray rankIdsDb = new JsonArray();
        for (int i = 0; i < rankIds.size(); i++) {
            String id = ULTool.asString(rankIds.get(i), "");
            String idDb = mapRankId(id);
            if (!TextUtils.isEmpty(idDb)) {
                rankIdsDb.add(idDb);
                // Records the reverse direction so each server key can be translated back when the
                // reply arrives.
                idsDbMap.put(idDb, id);
            }
        }
        // Read after the loop but before the callback is created, so it is captured like the other
        // finals.
        final boolean isLast = ULTool.getBoolean(data, "isLast", false);
        JsonObject o = new JsonObject();
        o.set("cmd", GET_USER_NUM_PATH);
        if (isLast) {
            o.set("isLast", 1);
        } else {
            o.set("isLast", 0);
        }
        JsonObject info = new JsonObject();
        info.set("rankidarry", rankIdsDb);
        o.set("info", info);
        String url = buildSignedUrl(o.toString());
        ULLog.debug(TAG, "url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ULLog.debug(TAG, "doGetUserNumInRank:onFailure:" + e.getMessage());
                sendUserNumInRankFailure(userData, rankIds, e.getMessage(), isLast);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doGetUserNumInRank:onResponse:" + response);
                    sendUserNumInRankFailure(userData, rankIds, "网络请求失败", isLast);
                    return;
                }

                ULLog.debug(TAG, "doGetUserNumInRank:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserNumInRankFailure(userData, rankIds, "无返回结果", isLast);
                    return;
                }
                ULLog.debug(TAG, "doGetUserNumInRank:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUserNumInRankFailure(userData, rankIds, String.format("%s:%s", "数据格式错误", msg), isLast);
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);
                if (code == 1) {
                    JsonObject users = ULTool.getJsonObject(jsonObject, "msg", null);
                    if (users == null) {
                        sendUserNumInRankFailure(userData, rankIds, "未获取到相关数据:" + msg, isLast);
                        return;
                    }
                    JsonObject info = new JsonObject();
                    for (JsonObject.Member member : users) {
                        String name = member.getName();
                        JsonValue u = member.getValue();
                        // Each count is passed on as text, with "0" as the fallback handed to
                        // asString.
                        String userS = ULTool.asString(u, "0");
                        // The server's database id is swapped back for the game's id so the caller
                        // sees the ids it sent.
                        info.set(idsDbMap.get(name), userS);
                    }

                    sendUserNumInRankSuccess(userData, rankIds, info, isLast);
                } else {
                    sendUserNumInRankFailure(userData, rankIds, "code=" + code, isLast);
                }
            }
        });
    }

    /**
     * Changes scores in bulk. Unlike the other requests, its inputs sit under data.info, and the
     * rank key there is lowercase rankid. Checks run in order uids, scores, rankid, mapping, and
     * the first failure is reported; every reply echoes the original info object.
     */
    private void requestModifyScore(JsonObject data) {
        JsonObject info = ULTool.getJsonObject(data, "info", new JsonObject());
        JsonArray uids = ULTool.getJsonArray(info, "uids", null);
        JsonArray scores = ULTool.getJsonArray(info, "scores", null);
        // rankid is read from info, while userData is read from the outer data object.
        final String rankId = ULTool.getString(info, "rankid", "");
        final String userData = ULTool.getString(data, "userData", "");
        if (uids == null || uids.isEmpty()) {
            sendModifyScoreFailure(userData, rankId, info, "未传入uid数据");
            return;
        }

        if (scores == null || scores.isEmpty()) {
            sendModifyScoreFailure(userData, rankId, info, "未传入score数据");
            return;
        }

        if (TextUtils.isEmpty(rankId)) {
            sendModifyScoreFailure(userData, rankId, info, "未传入rankid");
            return;
        }

        String rankIdDb = mapRankId(rankId);
        if (TextUtils.isEmpty(rankIdDb)) {
            sendModifyScoreFailure(userData, rankId, info, "未找到与游戏传入排行榜id对应的数据库排行榜id");
            return;
        }
        // No isLast field is set for this command, unlike the read requests.
        JsonObject o = new JsonObject();
        o.set("cmd", MODIFY_SCORE_PATH);

        JsonObject bodyInfo = new JsonObject();
        bodyInfo.set("rankid", rankIdDb);
        bodyInfo.set("uidarry", uids);
        bodyInfo.set("scorearry", scores);
        o.set("info", bodyInfo);
        String url = buildSignedUrl(o.toString());
        ULLog.debug(TAG, "url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ULLog.debug(TAG, "doModifyScoreByArray:onFailure:" + e.getMessage());
                sendModifyScoreFailure(userData, rankId, info, "网络请求错误:" + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doModifyScoreByArray:onResponse:" + response);
                    sendModifyScoreFailure(userData, rankId, info, "网络请求失败");
                    return;
                }

                ULLog.debug(TAG, "doModifyScoreByArray:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendModifyScoreFailure(userData, rankId, info, "无返回结果");
                    return;
                }
                ULLog.debug(TAG, "doModifyScoreByArray:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendModifyScoreFailure(userData, rankId, info, String.format("%s:%s", "数据格式错误", msg));
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);
                // The server's "msg" is read as text and forwarded as the message on both success
                // and failure.
                String resp = ULTool.getString(jsonObject, "msg", "");

                if (code == 1) {
                    sendModifyScoreSuccess(userData, rankId, info, resp);
                } else {
                    sendModifyScoreFailure(userData, rankId, info, resp);
                }
            }
        });
    }

    /**
     * Reports one player's score and data. userInfo must carry uid and score as text; the whole
     * userInfo object is also serialised into dataarray, so the stored data includes those two
     * fields.
     */
    private void reportUserInfoInRank(JsonObject data) {
        // Logs the full input before validation, so rejected inputs are also traced.
        ULLog.info(TAG, "doReportUserInfoInRank:" + data.toString());
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final JsonObject userInfo = ULTool.getJsonObject(data, "userInfo", new JsonObject());
        String uid = ULTool.getString(userInfo, "uid", "");
        String score = ULTool.getString(userInfo, "score", "");
        // Checks run rankId, uid, score, then mapping; each failure echoes the userInfo object as
        // received.
        if (TextUtils.isEmpty(rankId)) {
            sendReportUserInfoFailure(userData, rankId, userInfo, "rankId为空");
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            sendReportUserInfoFailure(userData, rankId, userInfo, "uid为空");
            return;
        }
        if (TextUtils.isEmpty(score)) {
            sendReportUserInfoFailure(userData, rankId, userInfo, "score为空");
            return;
        }
        String rankIdDb = mapRankId(rankId);
        if (TextUtils.isEmpty(rankIdDb)) {
            sendReportUserInfoFailure(userData, rankId, userInfo, "rankId未配置");
            return;
        }

        JsonObject o = new JsonObject();
        o.set("cmd", SET_PLAYER_INFO_PATH);

        JsonObject info = new JsonObject();
        // Keys here are spelled uidarray and scorearray, unlike uidarry and scorearry in
        // requestModifyScore; keep each spelling as written.
        info.set("uidarray", new JsonArray().add(uid));
        info.set("rankid", rankIdDb);
        info.set("scorearray", new JsonArray().add(score));

        JsonArray dataArray = new JsonArray();
        // The object is added as its JSON text, so the data array holds a string rather than a
        // nested object.
        dataArray.add(userInfo.toString());
        info.set("dataarray", dataArray);

        o.set("info", info);
        String url = buildSignedUrl(o.toString());
        ULLog.debug(TAG, "url:" + url);
        ULHttp.get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ULLog.debug(TAG, "doReportUserInfoInRank:onFailure:" + e.getMessage());
                // The exception text is not forwarded; the game only sees a generic network
                // failure message.
                sendReportUserInfoFailure(userData, rankId, userInfo, "网络请求失败");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doReportUserInfoInRank:onResponse:" + response);
                    sendReportUserInfoFailure(userData, rankId, userInfo, "网络请求失败");
                    return;
                }

                ULLog.debug(TAG, "doReportUserInfoInRank:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendReportUserInfoFailure(userData, rankId, userInfo, "无返回结果");
                    return;
                }
                ULLog.debug(TAG, "doReportUserInfoInRank:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendReportUserInfoFailure(userData, rankId, userInfo, String.format("%s:%s", "数据格式错误", msg));
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);

                if (code == 1) {
                    sendReportUserInfoSuccess(userData, rankId, userInfo);
                } else {
                    sendReportUserInfoFailure(userData, rankId, userInfo, "code=" + code);
                }
            }
        });
    }


    /**
     * The only POST request: it sends a JSON body with numeric rankId and appId plus a "data"
     * field holding the ULDataCodec-encoded JSON of uidArray and dataArray. The reply's rankId is
     * the game id, not the database id, on every path.
     */
    private void updateRankUserData(final JsonObject data) {
        ULLog.info(TAG, "doUpdateRankUserData:" + data);
        final String gameRankId = ULTool.getString(data, "rankId", "");
        JsonObject requestData = ULTool.getJsonObject(data, "data", null);
        final String userData = ULTool.getString(data, "userData", "");
        String rankId = mapRankId(gameRankId);
        JsonArray uids = ULTool.getJsonArray(requestData, "uidArray", null);
        JsonArray datas = ULTool.getJsonArray(requestData, "dataArray", null);
        // All inputs are checked together before anything is built, so the failure message covers
        // every missing item at once.
        if (requestData == null || uids == null || datas == null || TextUtils.isEmpty(rankId)) {
            sendUpdateRankUserDataFailure(userData, gameRankId, "data ,uidArray 或 dataArray为 null 或 rankid 未配置");
            return;
        }
        JsonArray newDatas = new JsonArray();
        // Every item is replaced by its JSON text, so an object {"lv":3} is sent as the string
        // {"lv":3} and a string value keeps its quotes inside the text.
        for (int i = 0; i < datas.size(); i++) {
            JsonValue item = datas.get(i);
            newDatas.add(item.toString());
        }
        JsonObject requestBody = new JsonObject();
        // Both ids are sent as integers; rankId is set first, so if appId alone fails to parse the
        // body still carries rankId, and the exception is only printed.
        try {
            requestBody.set("rankId", Integer.parseInt(rankId));
            requestBody.set("appId", Integer.parseInt(appId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObject bodyData = new JsonObject();
        bodyData.set("uidArray", uids);
        bodyData.set("dataArray", newDatas);

        // the update payload is sent in encoded form
        requestBody.set("data", ULDataCodec.encode(bodyData.toString()));

        // The path is appended to the reduced base, so any path in the configured base URL is
        // dropped.
        final String url = String.format("%s/%s", extractBaseUrl(baseUrl), "updateUserData");
        ULLog.info(TAG, "doUpdateRankUserData:url:" + url);
        ULLog.info(TAG, "doUpdateRankUserData:requestData:" + requestBody.toString());

        // The body is UTF-8 bytes and the header names the same charset explicitly.
        RequestBody body = ULHttp.createBody(requestBody.toString().getBytes(Charset.forName("utf-8")));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        ULHttp.post(url, headers, body, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                ULLog.debug(TAG, "doUpdateRankUserData:onFailure:" + e.getMessage());
                sendUpdateRankUserDataFailure(userData, gameRankId, "网络请求错误:" + e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    ULLog.debug(TAG, "doUpdateRankUserData:onResponse:" + response);
                    sendUpdateRankUserDataFailure(userData, gameRankId, "网络请求失败");
                    return;
                }

                ULLog.debug(TAG, "doUpdateRankUserData:onResponse:" + response);
                String msg;
                try {
                    msg = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUpdateRankUserDataFailure(userData, gameRankId, "无返回结果");
                    return;
                }
                ULLog.debug(TAG, "doUpdateRankUserData:onResponse:" + msg);
                JsonObject jsonObject;
                try {
                    jsonObject = JsonObject.readFrom(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUpdateRankUserDataFailure(userData, gameRankId, String.format("%s:%s", "数据格式错误", msg));
                    return;
                }

                int code = ULTool.getInt(jsonObject, "code", 0);
                // On failure the server's "msg" text is forwarded as the reason.
                String resp = ULTool.getString(jsonObject, "msg", "");

                if (code == 1) {
                    sendUpdateRankUserDataSuccess(userData, gameRankId);
                } else {
                    sendUpdateRankUserDataFailure(userData, gameRankId, resp);
                }
            }
        });
    }

    private String extractBaseUrl(String baseUrl) {
        try {
            Uri uri = Uri.parse(baseUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            if (port > 0) {
                return String.format("%s://%s:%d", scheme, host, port);
            } else {
                return String.format("%s://%s", scheme, host);
            }
        } catch (Exception e) {
            return baseUrl;
        }
    }


    /**
     * The map is read from configuration on every call, so a changed mapping applies from the next
     * request. An empty result means the id is unconfigured and callers fail the request on it.
     */
    private String mapRankId(String rankId) {
        JsonObject idMap = ULTool.getConfigJsonObject(RANK_IDS_MAP_KEY, null);
        return ULTool.getString(idMap, rankId, "");
    }

    /**
     * Uses the full configured base followed by "/?", unlike the reduced base used for the plain
     * requests. Only the data JSON is passed through Uri.encode; signKey, appId and channel are
     * inserted as they are, so they must not contain characters that break a query string.
     */
    private String buildSignedUrl(String data) {
        return String.format("" +
                "%s/?" +
                "signkey=%s&" +
                "platform=%s&" +
                "appid=%s&" +
                "channel=%s&" +
                "data=%s", baseUrl, signKey, PLATFORM, appId, channel, Uri.encode(data));
    }

    /**
     * Failure replies carry code 0 and the reason text; success and failure use the same route, so
     * the game tells them apart only by code.
     */
    private void sendRankInfoFailure(String userData, String rankId, boolean isLast, String msg) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getRankInfoResult", o);
    }

    private void sendRankInfoSuccess(String userData, String rankId, boolean isLast, JsonObject info) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "获取成功");
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("isLast", isLast);
        o.set("info", info);

        NorroViaManager.JsonRpcCall("/c/getRankInfoResult", o);
    }

    /**
     * userInfo is set to an empty object on failure so the field is present in both outcomes.
     */
    private void sendUserInfoInRankFailure(String userData, String rankId, String uid, String msg, boolean isLast) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("uid", uid);
        o.set("userInfo", new JsonObject());
        o.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", o);
    }

    private void sendUserInfoInRankSuccess(String userData, String rankId, String uid, JsonObject userInfo, boolean isLast) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "获取成功");
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("uid", uid);
        o.set("userInfo", userInfo);
        o.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", o);
    }

    /**
     * An empty userInfoList is included on failure so the field is present in both outcomes.
     */
    private void sendUserInfoListInRankFailure(String rankId, JsonArray uidList, boolean isLast, String msg, String userData) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("uidList", uidList);
        o.set("isLast", isLast);
        o.set("userInfoList", new JsonObject());

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdListInRank", o);
    }

    private void sendUserInfoListInRankSuccess(String rankId, JsonArray uidList, boolean isLast, JsonObject userInfoList, String userData) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "获取成功");
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("uidList", uidList);
        o.set("isLast", isLast);
        o.set("userInfoList", userInfoList);

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdListInRank", o);
    }

    /**
     * Unlike the uid-list reply, this failure carries no userInfoList field.
     */
    private void sendUserInfoListByRankIdFailure(String userData, JsonArray rangeIds, String rankId, String msg, boolean isLast) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rangeIds", rangeIds);
        o.set("rankId", rankId);
        o.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", o);
    }

    private void sendUserInfoListByRankIdSuccess(String userData, JsonArray rangeIds, String rankId, JsonObject userInfoList, boolean isLast) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "获取成功");
        o.set("userData", userData);
        o.set("rangeIds", rangeIds);
        o.set("rankId", rankId);
        o.set("userInfoList", userInfoList);
        o.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", o);
    }

    /**
     * The game's original rankIds are echoed, including ones dropped for having no mapping.
     */
    private void sendUserNumInRankFailure(String userData, JsonArray rankIds, String msg, boolean isLast) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankIds", rankIds);
        o.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", o);
    }

    private void sendUserNumInRankSuccess(String userData, JsonArray rankIds, JsonObject info, boolean isLast) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "获取成功");
        o.set("userData", userData);
        o.set("rankIds", rankIds);
        o.set("info", info);
        o.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", o);
    }

    /**
     * These replies use the lowercase key rankid, matching the request's info object rather than
     * the other replies.
     */
    private void sendModifyScoreFailure(String userData, String rankId, JsonObject info, String msg) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankid", rankId);
        o.set("info", info);

        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", o);
    }

    /**
     * The message here is the server's own text rather than a fixed success string.
     */
    private void sendModifyScoreSuccess(String userData, String rankId, JsonObject info, String msg) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankid", rankId);
        o.set("info", info);

        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", o);
    }

    private void sendReportUserInfoFailure(String userData, String rankId, JsonObject userInfo, String msg) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("userInfo", userInfo);

        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", o);
    }

    /**
     * The echoed userInfo is the object the caller sent, not anything returned by the server.
     */
    private void sendReportUserInfoSuccess(String userData, String rankId, JsonObject userInfo) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "上报成功");
        o.set("userData", userData);
        o.set("rankId", rankId);
        o.set("userInfo", userInfo);

        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", o);
    }

    /**
     * Only the game rank id and userData are echoed; the uid and data arrays are not.
     */
    private void sendUpdateRankUserDataFailure(String userData, String rankId, String msg) {
        JsonObject o = new JsonObject();
        o.set("code", 0);
        o.set("msg", msg);
        o.set("userData", userData);
        o.set("rankId", rankId);

        NorroViaManager.JsonRpcCall("/c/updateRankUserDataResult", o);
    }

    private void sendUpdateRankUserDataSuccess(String userData, String rankId) {
        JsonObject o = new JsonObject();
        o.set("code", 1);
        o.set("msg", "更新成功");
        o.set("userData", userData);
        o.set("rankId", rankId);

        NorroViaManager.JsonRpcCall("/c/updateRankUserDataResult", o);
    }

    /**
     * Turns a server player record into the object given to the game. The record's "data" field is
     * a JSON string; it is parsed into an object, then uid (when present), score and rank are
     * written over it as text. Example: uid u1, score 1500, rank 3, data {"name":"n"} gives
     * {"name":"n","uid":"u1","score":"1500.0","rank":"3"}. Returns null when the data text fails
     * to parse or is not an object.
     */
    private JsonObject parseUserInfo(JsonObject data) {
        JsonObject userInfo = null;
        String dataS = ULTool.getString(data, "data", "");
        try {
            userInfo = JsonObject.readFrom(dataS);
            String uid = ULTool.getString(data, "uid", "");
            // The score goes through a double, so whole numbers gain a ".0" in their text form.
            String score = String.valueOf(ULTool.getDouble(data, "score", 0d));
            String rank = String.valueOf(ULTool.getInt(data, "rank", 0));
            // An empty uid leaves any uid already inside the data object in place.
            if (!TextUtils.isEmpty(uid)) {
                userInfo.set("uid", uid);
            }
            userInfo.set("score", score);
            userInfo.set("rank", rank);
        } catch (Exception e) {
            // The stack trace is printed only in debug builds; the null result is the only signal
            // callers get.
            if (ULLog.isDebug()) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }
}
