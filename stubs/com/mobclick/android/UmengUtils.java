// Stand-in for the old Umeng SDK's UmengUtils (not rebuilt): the phone's description as JSON.
package com.mobclick.android;

import android.content.Context;
import android.os.Build;

import app.json.Json;

import java.util.LinkedHashMap;
import java.util.Map;

public class UmengUtils {

    public static String getPhoneInfo(Context context) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("device_model", Build.MODEL);
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("package_name", context.getPackageName());
        return Json.toJson(info);
    }
}
