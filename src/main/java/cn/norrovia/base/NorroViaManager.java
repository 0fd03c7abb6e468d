/*
 * Routes the game's JSON command strings to the SDK modules and hands their results back to the
 * game. init must run first: it keeps the listener, loads sdk_config.json into ULTool's shared
 * settings and rebuilds the static module list. onJsonAPI passes each command to every module, and
 * results come back through JsonRpcCall.
 */
package cn.norrovia.base;

import android.content.Context;

import cn.norrovia.module.sdk.ULRankList;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    private static final String CONFIG_FILE = "sdk_config.json";
    private static final List<ULModuleBase> modules = new ArrayList<>();
    private static Listener listener;

    // the game's side: it takes every result command
    public interface Listener {
        void onJsonRpcCall(String cmd, JsonObject data);
    }

    public static void init(Context context, Listener gameListener) {
        listener = gameListener;
        try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), Charset.forName("utf-8"))) {
            ULTool.setConfig(JsonObject.readFrom(reader));
        } catch (Exception e) {
            // A missing or malformed file is only logged, and the settings keep their previous
            // value.
            ULLog.info(TAG, "init:" + CONFIG_FILE + " not loaded:" + e);
        }
        // Clearing keeps a repeated init, as in each test's setup, from registering a second
        // module.
        modules.clear();
        ULModuleBase rankList = new ULRankList();
        rankList.onInitModule();
        modules.add(rankList);
    }

    public static void onJsonAPI(String cmd) {
        ULLog.debug(TAG, "onJsonAPI:" + cmd);
        for (ULModuleBase module : modules) {
            // The string the module returns is ignored; answers arrive later through JsonRpcCall.
            module.onJsonAPI(cmd);
        }
    }

    public static void JsonRpcCall(String cmd, JsonObject data) {
        ULLog.debug(TAG, "JsonRpcCall:" + cmd + ":" + data);
        // Results sent before init, or with a null listener, are dropped.
        if (listener != null) {
            listener.onJsonRpcCall(cmd, data);
        }
    }
}
