/*
 * Contract of an SDK module; NorroViaManager calls onInitModule at init and onJsonAPI per command,
 * ignoring its return value.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

public abstract class ULModuleBase {

    public abstract String onJsonAPI(String cmd);

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String queryInfo(String channelName);

    public abstract JsonObject onJsonObjectAPI(JsonObject jsonObject);
}
