/*
 * Bridges the native side and the Unity game with flat JSON. Command text from the game is parsed
 * into a string map by GetMapByJson and read with GetValue defaults. Replies are built as a map,
 * turned back into JSON, and sent through UnityPlayer to one fixed receiver object and method.
 * Instance is the shared activity handle that MainActivity sets in onCreate.
 */
package com.help.api;

import android.util.Log;

import com.longyou.changwutuan.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class helper {

    // 游戏里接收回调的对象和方法
    static final String UNITY_OBJECT = "SdkAgent";
    static final String UNITY_METHOD = "OnNativeCallback";

    public static MainActivity Instance;

    /**
     * Never returns null: null, blank or unparseable text gives an empty map, and values are read
     * with getString, so {"a":1} yields the string "1".
     */
    public static Map<String, String> GetMapByJson(String json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            // Only logs the failure, and any entries added before the exception stay in the
            // returned map.
            Log.e("helper", "bad json: " + json);
        }
        return map;
    }

    public static String GetValue(Map<String, String> map, String key, String def) {
        String value = map.get(key);
        return value == null ? def : value;
    }

    public static String GetJsonByMap(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    // 把结果发回游戏
    public static void CallNativeFun(Map<String, String> map) {
        // Every reply goes to the same object and method, so the game tells replies apart only by
        // the keys inside the JSON, such as cmd.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, GetJsonByMap(map));
    }
}
