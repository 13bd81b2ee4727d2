/*
 * Static helpers: lenient conversion toward a default's type, preference reads, a
 * launcher-shortcut broadcast, shell command launching, choosing the splash URL active now from
 * stored JSON, turning a Uri query into name/value pairs, and building app-scheme Uris from the
 * configured app.id.
 */
package cn.dordator.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.json.Json;

import cn.dordator.Configuration;
import cn.dordator.R;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class Utils
{

	/**
	 * Captures each parameter name after a ? or & that is followed by '=', so a bare "?flag" is
	 * not matched.
	 */
	private static Pattern queryPattern = Pattern
			.compile("[?&]([^&=\\s]+)=");
	/**
	 * 类型兼容的转换
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convertTo(Object value, T defaultValue)
	{
		T ret = defaultValue;
		if (value == null)
		{
			return defaultValue;
		}
		// Empty strings and zero numbers count as absent and return the default; e.g. convertTo(0,
		// 5) gives 5 and convertTo("", "x") gives "x".
		boolean retNotNull = value instanceof String ? !TextUtils
				.isEmpty((String) value) : (value instanceof Double
				|| value instanceof Float ? (((Number) value).doubleValue() != 0.00)
				: (value instanceof Number ? (((Number) value).longValue() != 0)
						: true));

		if (!retNotNull)
		{
			return ret;
		}

		// The result type follows the default's runtime class. A String default gets
		// value.toString(), and a Number default is rebuilt through its static valueOf(String), so
		// convertTo("12", 0L) returns 12L. A null default falls to the last branch and returns
		// value as-is.
		if (ret instanceof String)
		{
			ret = (T) value.toString();
		} else if (ret instanceof Number)
		{
			if (value instanceof String)
			{

				try
				{
					Object converted = ret.getClass()
							.getMethod("valueOf", String.class)
							.invoke(null, (String) value);
					if (converted != null)
					{
						ret = (T) converted;
					}
				} catch (Exception e)
				{
					// keep the default value
				}
			} else if (value instanceof Number)
			{

				Method m;
				try
				{
					m = ret.getClass().getMethod("valueOf", String.class);
					// Numbers go through their text form, so convertTo(3.7, 0) calls
					// Integer.valueOf("3.7"), which throws and keeps the default 0.
					Object converted = m.invoke(null, value.toString());
					if (converted != null)
					{
						ret = (T) converted;
					}
				} catch (Exception e)
				{
					// keep the default value
				}

			} else
			{
				ret = (T) value;
			}
		} else
		{
			ret = (T) value;
		}

		return ret;
	}

	public static class Pref
	{

		public final static String preferencesName = String
				.valueOf((Object) Configuration.get("app.id")) + "_preferences";

		/**
		 * Both getters open the file by the name the caller passes, not preferencesName, and
		 * return the default if getSharedPreferences yields null.
		 */
		public static String getString(Context context, String name,
				String key, String defaultValue)
		{
			SharedPreferences p = context.getSharedPreferences(name,
					Context.MODE_PRIVATE);

			return p != null ? p.getString(key, defaultValue) : defaultValue;
		}

		public static boolean getBoolean(Context context, String name,
				String key, boolean defaultValue)
		{
			SharedPreferences p = context.getSharedPreferences(name,
					Context.MODE_PRIVATE);

			return p != null ? p.getBoolean(key, defaultValue) : defaultValue;
		}
	}

	public static void createShortcut(Context context, String shortcutName,
			String activityName)
	{
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		// duplicate=false asks the launcher not to add a second shortcut with the same name.
		shortcutIntent.putExtra("duplicate", false);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context.getPackageName(),
				activityName));

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutIntent
				.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(context,
								R.drawable.ic_launcher));

		context.sendBroadcast(shortcutIntent);
	}

	/**
	 * 运行命令
	 * 
	 * @param cmd
	 *            命令
	 * @param argv
	 *            参数，以空格拼接到命令后
	 * @return 进程，失败时为 null
	 */
	private static Process runCommand(String cmd, String... argv)
	{
		if (argv != null && argv.length > 0)
		{
			// Runtime.exec re-splits the joined string on whitespace, so an argument that contains
			// spaces becomes several tokens.
			StringBuffer sb = new StringBuffer(cmd);
			for (String arg : argv)
			{
				sb.append(" ").append(arg);
			}

			cmd = sb.toString();
		}
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(cmd);

		} catch (Exception e)
		{

		}
		return process;
	}

	/**
	 * 执行命令
	 * 
	 * @param cmd
	 *            命令
	 * @param params
	 *            参数，可为 null
	 * @return 进程，失败时为 null
	 */
	public static Process execCommand(String cmd, String params)
	{
		if (params != null)
		{
			return runCommand(cmd, params);
		} else
		{
			// The cast passes a null array, so runCommand sees argv == null and runs cmd
			// unchanged.
			return runCommand(cmd, (String[]) null);
		}
	}
	public static String getCurrentSplashUrl(Context context){
		String result=null;
		SharedPreferences preferences=context.getSharedPreferences("splashs", Context.MODE_PRIVATE);
		List<Map<String, Object>> splashs=(List<Map<String, Object>>)Json.parse(preferences.getString("data", "[]"));
		// start_at and finish_at are compared in epoch seconds. The window includes its start but
		// not its finish, the first match wins, and null is returned when none matches.
		long currentTime=System.currentTimeMillis()/1000;
		for(Map<String, Object> splash:splashs){
			long startAt=((Number)splash.get("start_at")).longValue();
			long finishAt=((Number)splash.get("finish_at")).longValue();
			if(currentTime>=startAt && currentTime<finishAt){
				result=(String)splash.get("url");
				break;
			}
		}
		
		
		return result;
	}
	
	public static ArrayList<BasicNameValuePair> parseQueryParams(Uri uri){
		ArrayList<BasicNameValuePair> result=new ArrayList<BasicNameValuePair>();
		Matcher matcher=queryPattern.matcher(uri.toString());
		Set<String> names=new HashSet<String>();
		// A set makes a repeated name get handled once below. Names starting with '_' are then
		// skipped.
		while(matcher.find()){
			names.add(URLDecoder.decode(matcher.group(1)));
		}
		
		for(String name:names){
			if(name.indexOf('_')==0){
				continue;
			}
			List<String> values=uri.getQueryParameters(name);
			
			// repeated parameters are sent as an array
			if(values.size()>1){
				// Multi-valued names get exactly one [] suffix: "?id=1&id=2" yields id[]=1 and
				// id[]=2, and "tag[]" stays "tag[]".
				name=name.replace("[]", "")+"[]";
				
				for(String value:values){
					result.add(new BasicNameValuePair(name, value));
				}
			}else if (values.size()  == 1)
			{
				result.add(new BasicNameValuePair(name, values.get(0)));
			}
		}
		
		return result;
	}
	
	public static Uri.Builder appUriBuilder(String path){
		return new Uri.Builder().scheme("lsapp").authority((String)Configuration.get("app.id")).appendPath(path);
	}
	
	public static Uri buildAppUri(String path){
		return appUriBuilder(path).build();
	}
}
