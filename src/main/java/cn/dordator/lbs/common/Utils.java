/*
 * Static helpers shared across the app: small callback interfaces, cached screen metrics,
 * colour-to-hex formatting, lenient conversions that return a default instead of throwing, a
 * title/id list builder, recursive file deletion, analytics error reporting and an
 * installed-package check.
 */
package cn.dordator.lbs.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
	public static interface VoidCallback {
		void onInvoke();
	}

	public static interface Callback {
		void onCallback(Object... args);
	}

	public static interface Args1Callback {
		void onResult(Object arg);
	}

    public static final String COLOR_RED_HEX = "#A93737";

    public static final String COLOR_BLUE_HEX = "#0B6499";

	/**
	 * Filled on the first call and reused afterwards, so later calls ignore the context they pass.
	 */
	private static DisplayMetrics displayMetrics;

	public static DisplayMetrics getDisplayMetrics(Context context) {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);
		}
		return displayMetrics;
	}

	/**
	 * A colour 0x80FF0000 gives "80FF0000" with alpha and "FF0000" without. There is no leading
	 * '#', unlike the constants above.
	 */
	public static String getColorHex(Context context, int colorResId, boolean alpha) {
		String colorStr;
		int colorValue =  context.getResources().getColor(colorResId);

		if (alpha) {
			colorStr = String.format("%02X%02X%02X%02X",
					Color.alpha(colorValue),
					Color.red(colorValue),
					Color.green(colorValue),
					Color.blue(colorValue));
		}
		else {
			colorStr = String.format("%02X%02X%02X",
					Color.red(colorValue),
					Color.green(colorValue),
					Color.blue(colorValue));
		}

		return colorStr;
	}

	public static String trimOrEmpty(String val) {
		if (val == null) {
			return "";
		}

		return val.trim();
	}

    /**
     * classOfT is not used. Any input that is not a List yields Collections.emptyList(), which is
     * immutable.
     */
    public static <T> List<T> castToList(Object list, Class<T> classOfT) {
        List<T> typedList;
        if (list instanceof List) {
            typedList = Q.cast(list);
        }
        else {
            typedList = Q.cast(Collections.emptyList());
        }

        return typedList;
    }

    public static String toSafeString(Object value) {
        String string;
        if (value == null) {
            string = "";
        }
        else {
            string = String.valueOf(value);
        }
        return string;
    }

    /**
     * Parses through Double, so "3.9" gives 3 and "1e3" gives 1000. Null or unparsable input
     * returns 0. toFloat and toLong below follow the same rule.
     */
    public static int toInt(Object value) {
        try {
            return Double.valueOf(value.toString()).intValue();
        }
        catch (Exception e) {
            return 0;
        }
    }

    public static float toFloat(Object value) {
        try {
            return Double.valueOf(value.toString()).floatValue();
        }
        catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(Object value) {
        try {
            return Double.valueOf(value.toString()).longValue();
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only "true", in any case, gives true. Null and every other string give false.
     */
    public static boolean toBoolean(Object value) {
        try {
            return Boolean.valueOf(value.toString());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * A value counts as absent when it is null, an empty string or a numeric zero, and then
     * defaultValue is returned unchanged. Otherwise the value is converted to defaultValue's type.
     * Example: "12.7" with default 0 becomes BigDecimal 12.7 and then Integer 12.
     */
    public static <T> T convertOrDefault(Object value, T defaultValue) {
        boolean hasValue = false;
        if (value != null) {
            if (value instanceof String) {
                hasValue = !TextUtils.isEmpty((String)value);
            }
            else if (value instanceof Double || value instanceof Float) {
                hasValue = ((Number)value).doubleValue() != 0;
            }
            else if (value instanceof Number) {
                hasValue = ((Number)value).longValue() != 0;
            }
            else {
                hasValue = true;
            }
        }

        if (hasValue) {
            if (defaultValue instanceof String) {
                defaultValue = (T) value.toString();
            }
            else if (defaultValue instanceof Number) {
                if (value instanceof String) {
                    // A non-numeric string throws NumberFormatException here, and this method does
                    // not catch it.
                    value = new BigDecimal((String)value);
                }
                if (value instanceof Number) {
                    if (defaultValue instanceof Integer) {
                        defaultValue = (T) Integer.valueOf(((Number) value).intValue());
                    }
                    else if (defaultValue instanceof Long) {
                        defaultValue = (T) Long.valueOf(((Number) value).longValue());
                    }
                    else if (defaultValue instanceof Float) {
                        defaultValue = (T) Float.valueOf(((Number) value).floatValue());
                    }
                    else if (defaultValue instanceof Double) {
                        defaultValue = (T) Double.valueOf(((Number) value).doubleValue());
                    }
                    else {
                        // Other Number types are built through their static valueOf(String). If
                        // that fails or returns null, the default is kept.
                        T newVal = null;
                        try {
                            Method valueOfMethod = defaultValue.getClass().getMethod("valueOf", String.class);
                            newVal = (T) valueOfMethod.invoke(null, value.toString());
                        }
                        catch (Exception e) {
                        }

                        if (newVal != null) {
                            defaultValue = newVal;
                        }
                    }
                }
                else {
                    defaultValue = (T) value;
                }
            }
            else {
                defaultValue = (T) value;
            }
        }

        return defaultValue;
    }

    /**
     * Ids run consecutively from baseId: 100 with {"A", "B"} gives ids 100 and 101.
     */
    public static List<Map<String, Object>> buildTitleMaps(int baseId, String[] titles) {
        List<Map<String, Object>> titleMaps = new ArrayList<Map<String, Object>>();
        int i = 0;
        for (String title: titles) {
            Map<String, Object> titleMap = new HashMap<String, Object>();
            titleMap.put("id", baseId + i);
            titleMap.put("title", title);
            titleMaps.add(titleMap);

            ++ i;
        }

        return titleMaps;
    }

    /**
     * Deletes children depth-first and stops at the first failed deletion, leaving the remaining
     * entries in place.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        try {
            return dir.delete();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void reportError(Context context, Throwable error) {
        MobclickAgent.reportError(context, error);
    }

    /**
     * Flags 0 request only basic package info. A NameNotFoundException means the package is not
     * installed and returns false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo != null;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    };
}
