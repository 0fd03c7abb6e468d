/*
 * Sends each rank command through NorroViaManager as the game would and checks the result handed
 * to the listener and the request a MockWebServer recorded. Rank ids "1" and "2" are expected to
 * reach the server as 101 and 102, and "9" to have no server id. Most commands go as signed
 * queries to /rank/; getRankInfo uses a plain GET and updateRankUserData posts a JSON body.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// Each job through NorroViaManager, as the game starts it, against a server on the settings' port.
@RunWith(RobolectricTestRunner.class)
public class ULRankListTest {
    /**
     * Listens on a fixed port, so these tests cannot run in parallel.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled on OkHttp's callback thread, so a blocking queue lets the test thread wait for each
     * result.
     */
    private final LinkedBlockingQueue<JsonObject> results = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        server.start(8086);
        NorroViaManager.init(RuntimeEnvironment.getApplication(),
                (cmd, data) -> results.add(new JsonObject().set("cmd", cmd).set("data", data)));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private JsonObject send(String answer, String cmd, String data) throws Exception {
        // Null queues no answer: used when the command must fail before any request, or when the
        // test has queued its own response.
        if (answer != null) {
            server.enqueue(new MockResponse().setBody(answer));
        }
        NorroViaManager.onJsonAPI(String.format("{\"cmd\":\"%s\",\"data\":%s}", cmd, data));
        JsonObject result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result for " + cmd, result);
        return result;
    }

    // the result's data, after checking that it came back as a success under the given command
    private static JsonObject success(JsonObject result, String cmd) {
        assertEquals(cmd, result.getString("cmd", ""));
        // The whole result serves as the failure message, showing the server's msg.
        assertEquals(result.toString(), 1, data(result).getInt("code", 0));
        return data(result);
    }

    private static JsonObject data(JsonObject result) {
        return result.get("data").asObject();
    }

    // the signed query's data, after checking the signature fields
    private JsonObject signedData(String cmd) throws Exception {
        // Called after the result arrived; with no recorded request, request is null and the next
        // line throws.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/rank/", request.getRequestUrl().encodedPath());
        assertEquals("rank-sign-key", request.getRequestUrl().queryParameter("signkey"));
        assertEquals("android", request.getRequestUrl().queryParameter("platform"));
        assertEquals("260", request.getRequestUrl().queryParameter("appid"));
        assertEquals("mi", request.getRequestUrl().queryParameter("channel"));
        JsonObject data = JsonObject.readFrom(request.getRequestUrl().queryParameter("data"));
        assertEquals(cmd, data.getString("cmd", ""));
        return data.get("info").asObject();
    }

    private static String record(String uid, int score, String rank, String data) {
        String text = new JsonObject().set("uid", uid).set("score", score).set("rank", rank).set("data", data).toString();
        // Builds a success answer as the server sends a player: msg maps the uid to the record as
        // a string, and the record's data is itself JSON text, e.g. u1 maps to
        // {"uid":"u1","score":300,"rank":"1","data":"{}"} in string form.
        return new JsonObject().set("code", 1).set("msg", new JsonObject().set(uid, text)).toString();
    }

    @Test
    public void getRankInfo() throws Exception {
        JsonObject result = success(send("{\"code\":1,\"msg\":{\"rankId\":101,\"userNum\":3}}",
                "/c/getRankInfo", "{\"rankId\":\"1\",\"isLast\":true,\"userData\":\"u\"}"), "/c/getRankInfoResult");
        assertEquals("u", result.getString("userData", ""));
        assertEquals(3, result.get("info").asObject().getInt("userNum", 0));
        // Rank id "1" reaches the server as 101 and isLast true as 1, in a plain GET with appId;
        // userData is not sent yet comes back in the result.
        assertEquals("/getRankInfo?appId=260&rankId=101&isLast=1", server.takeRequest().getPath());
    }

    @Test
    public void getUserInfoByIdInRank() throws Exception {
        JsonObject result = success(send(record("u1", 300, "1", "{\"name\":\"Ann\"}"),
                "/c/getUserInfoByIdInRank", "{\"uid\":\"u1\",\"rankId\":\"1\"}"), "/c/getUserInfoByIdInRankResult");
        // Data fields come first, then uid, score and rank, all as strings; the score 300 comes
        // back as "300.0".
        assertEquals("{\"name\":\"Ann\",\"uid\":\"u1\",\"score\":\"300.0\",\"rank\":\"1\"}",
                result.get("userInfo").toString());
        JsonObject info = signedData("/get/getPlayerInfoByUid");
        assertEquals("101", info.getString("rankid", ""));
        assertEquals("[\"u1\"]", info.get("uidarry").toString());
    }

    @Test
    public void getUserInfoByIdListInRank() throws Exception {
        // This command's success comes back under the request's own name, with no Result suffix.
        JsonObject result = success(send(record("u2", 150, "2", "{}"),
                "/c/getUserInfoByIdListInRank", "{\"uidList\":[\"u1\",\"u2\"],\"rankId\":\"2\"}"), "/c/getUserInfoByIdListInRank");
        // Only players present in the answer appear, keyed by uid; u1 was asked for but is absent,
        // and data "{}" adds no fields.
        assertEquals("{\"u2\":{\"uid\":\"u2\",\"score\":\"150.0\",\"rank\":\"2\"}}",
                result.get("userInfoList").toString());
        JsonObject info = signedData("/get/getPlayerInfoByUid");
        assertEquals("102", info.getString("rankid", ""));
        assertEquals("[\"u1\",\"u2\"]", info.get("uidarry").toString());
    }

    @Test
    public void getUserInfoListByRankId() throws Exception {
        JsonObject result = success(send(record("u1", 300, "1", "{\"name\":\"Ann\"}"),
                "/c/getUserInfoListByRankId", "{\"rangeIds\":[1,2],\"rankId\":\"1\",\"isLast\":true}"), "/c/getUserInfoListByRankIdResult");
        assertEquals("Ann", result.get("userInfoList").asObject().get("u1").asObject().getString("name", ""));
        JsonObject info = signedData("/get/getPlayerInoByRankid");
        // rangeIds goes to the server unchanged as rankarry, numbers kept as numbers, under the
        // command spelled getPlayerInoByRankid.
        assertEquals("[1,2]", info.get("rankarry").toString());
    }

    @Test
    public void getUserNumInRank() throws Exception {
        // rankIds may mix strings and numbers; "9" has no server id and is dropped rather than
        // failing the command.
        JsonObject result = success(send("{\"code\":1,\"msg\":{\"101\":3,\"102\":0}}",
                "/c/getUserNumInRank", "{\"rankIds\":[\"1\",2,\"9\"]}"), "/c/getUserNumInRankResult");
        // Counts come back under the local ids, as strings: 101 gives "1":"3" and 102 gives
        // "2":"0", so a zero count stays.
        assertEquals("{\"1\":\"3\",\"2\":\"0\"}", result.get("info").toString());
        assertEquals("[\"101\",\"102\"]", signedData("/get/getUserNumInRank").get("rankidarry").toString());
    }

    @Test
    public void reportUserInfoInRank() throws Exception {
        // The uid with a space and the name with &, # and % check that the data survives URL query
        // encoding.
        success(send("{\"code\":1,\"msg\":\"stored 1\"}", "/c/reportUserInfoInRank",
                "{\"rankId\":\"1\",\"userInfo\":{\"uid\":\"u 1\",\"score\":300,\"name\":\"A&B #1 100%\"}}"), "/c/reportUserInfoInRankResult");
        JsonObject info = signedData("/set/setPlayerInfoWithScoreArray");
        assertEquals("101", info.getString("rankid", ""));
        assertEquals("[\"u 1\"]", info.get("uidarray").toString());
        // Here the keys are spelled uidarray and scorearray, and the score 300 is sent as the
        // string "300".
        assertEquals("[\"300\"]", info.get("scorearray").toString());
        // dataarray holds the whole userInfo object, uid and score included, as one JSON string.
        assertEquals("[\"{\\\"uid\\\":\\\"u 1\\\",\\\"score\\\":300,\\\"name\\\":\\\"A&B #1 100%\\\"}\"]",
                info.get("dataarray").toString());
    }

    @Test
    public void modifyScoreByArray() throws Exception {
        // This command reads its own info object with a lowercase rankid, and the server's msg
        // string is passed back as is.
        JsonObject result = success(send("{\"code\":1,\"msg\":\"modified 2\"}", "/c/modifyScoreByArray",
                "{\"info\":{\"rankid\":\"2\",\"uids\":[\"u1\",\"u2\"],\"scores\":[5,6]}}"), "/c/modifyScoreByArrayResult");
        assertEquals("modified 2", result.getString("msg", ""));
        JsonObject info = signedData("/set/modifyScoreByArry");
        assertEquals("102", info.getString("rankid", ""));
        assertEquals("[\"u1\",\"u2\"]", info.get("uidarry").toString());
        // Unlike reportUserInfoInRank, scores stay JSON numbers and the keys are spelled uidarry
        // and scorearry.
        assertEquals("[5,6]", info.get("scorearry").toString());
    }

    @Test
    public void updateRankUserData() throws Exception {
        success(send("{\"code\":1,\"msg\":\"updated 1\"}", "/c/updateRankUserData",
                "{\"rankId\":\"1\",\"data\":{\"uidArray\":[\"u1\"],\"dataArray\":[{\"name\":\"Bob\"}]}}"), "/c/updateRankUserDataResult");
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /updateUserData", request.getMethod() + " " + request.getPath());
        JsonObject body = JsonObject.readFrom(request.getBody().readUtf8());
        assertEquals(101, body.getInt("rankId", 0));
        assertEquals(260, body.getInt("appId", 0));
        // data is Base64 of the UTF-8 JSON, and each dataArray element object is turned into its
        // JSON string before encoding.
        assertEquals("{\"uidArray\":[\"u1\"],\"dataArray\":[\"{\\\"name\\\":\\\"Bob\\\"}\"]}",
                new String(Base64.decode(body.getString("data", ""), Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void unmappedRankIdFailsWithoutRequest() throws Exception {
        // Six commands that take a rank id, each given the unmapped "9"; every one must fail with
        // code 0 and send nothing.
        String[][] commands = {
                {"/c/getRankInfo", "{\"rankId\":\"9\"}"},
                {"/c/getUserInfoByIdInRank", "{\"uid\":\"u1\",\"rankId\":\"9\"}"},
                {"/c/getUserInfoByIdListInRank", "{\"uidList\":[\"u1\"],\"rankId\":\"9\"}"},
                {"/c/getUserInfoListByRankId", "{\"rangeIds\":[1,2],\"rankId\":\"9\"}"},
                {"/c/modifyScoreByArray", "{\"info\":{\"rankid\":\"9\",\"uids\":[\"u1\"],\"scores\":[1]}}"},
                {"/c/updateRankUserData", "{\"rankId\":\"9\",\"data\":{\"uidArray\":[\"u1\"],\"dataArray\":[{}]}}"},
        };
        for (String[] command : commands) {
            // The default of 1 makes a missing code fail the assertion rather than pass as 0.
            assertEquals(command[0], 0, data(send(null, command[0], command[1])).getInt("code", 1));
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void emptyRequiredFieldFailsWithoutRequest() throws Exception {
        JsonObject result = send(null, "/c/getUserInfoByIdInRank", "{\"uid\":\"\",\"rankId\":\"1\"}");
        assertEquals("uid或rankId为空", data(result).getString("msg", ""));
        // userInfo has a uid but no score, so the score check is what fails.
        result = send(null, "/c/reportUserInfoInRank", "{\"rankId\":\"1\",\"userInfo\":{\"uid\":\"u1\"}}");
        assertEquals("score为空", data(result).getString("msg", ""));
        // An empty scores array fails even though uids is filled.
        result = send(null, "/c/modifyScoreByArray", "{\"info\":{\"rankid\":\"1\",\"uids\":[\"u1\"],\"scores\":[]}}");
        assertEquals("未传入score数据", data(result).getString("msg", ""));
        // a command without the object or array that it reads
        result = send(null, "/c/reportUserInfoInRank", "{\"rankId\":\"1\"}");
        // With no userInfo at all the uid check fails, so uid is checked before score.
        assertEquals("uid为空", data(result).getString("msg", ""));
        result = send(null, "/c/modifyScoreByArray", "{}");
        assertEquals("未传入uid数据", data(result).getString("msg", ""));
        result = send(null, "/c/getUserInfoListByRankId", "{\"rankId\":\"9\"}");
        // rangeIds is absent and the rank id unmapped; only code 0 is checked.
        assertEquals(0, data(result).getInt("code", 1));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverFailuresComeBackAsFailures() throws Exception {
        JsonObject result = send("{\"code\":0,\"msg\":{\"error\":\"no board\"}}", "/c/getRankInfo", "{\"rankId\":\"1\"}");
        // A code of 0 from the server fails the command even though the HTTP call succeeded, and a
        // non-string msg comes back as its JSON text.
        assertEquals(0, data(result).getInt("code", 1));
        assertEquals("{\"error\":\"no board\"}", data(result).getString("msg", ""));
        result = send("{\"code\":1,\"msg\":{}}", "/c/getUserInfoByIdInRank", "{\"uid\":\"u1\",\"rankId\":\"1\"}");
        // code 1 with no entry for the uid still fails, naming the uid in the message.
        assertEquals("u1信息不存在", data(result).getString("msg", ""));
        // a player entry, or its data, that is not JSON
        result = send("{\"code\":1,\"msg\":{\"u1\":\"oops\"}}", "/c/getUserInfoByIdInRank", "{\"uid\":\"u1\",\"rankId\":\"1\"}");
        // An entry that is not a JSON record fails with code 0, and so does a record whose data is
        // not JSON.
        assertEquals(0, data(result).getInt("code", 1));
        result = send(record("u1", 300, "1", "oops"), "/c/getUserInfoByIdInRank", "{\"uid\":\"u1\",\"rankId\":\"1\"}");
        assertEquals(0, data(result).getInt("code", 1));
        result = send("{\"code\":1}", "/c/getUserNumInRank", "{\"rankIds\":[\"1\"]}");
        assertEquals(0, data(result).getInt("code", 1));
        // The 500 response is queued directly, so send gets a null answer; a non-success HTTP
        // status gives the network-failure message.
        server.enqueue(new MockResponse().setResponseCode(500));
        result = send(null, "/c/reportUserInfoInRank", "{\"rankId\":\"1\",\"userInfo\":{\"uid\":\"u1\",\"score\":1}}");
        assertEquals("网络请求失败", data(result).getString("msg", ""));
        result = send("not json", "/c/updateRankUserData",
                "{\"rankId\":\"1\",\"data\":{\"uidArray\":[\"u1\"],\"dataArray\":[{}]}}");
        // A body that is not JSON fails with the format-error message followed by the raw body.
        assertEquals("数据格式错误:not json", data(result).getString("msg", ""));
        assertEquals(0, data(result).getInt("code", 1));
    }
}
