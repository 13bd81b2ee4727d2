package jp.fenrotra.phonegap.plugin.wizSpinner;

import android.app.Activity;
import android.app.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The plugin's spinner: a progress dialog over the web page, with the label the page gives
 * (args[0].label).
 */
public class SpinnerHelper {
	private static ProgressDialog spinner;

	public static void show(Activity activity, JSONArray args) {
		hide(activity);
		JSONObject options = args == null ? null : args.optJSONObject(0);
		String label = options == null ? "" : options.optString("label", "");
		spinner = ProgressDialog.show(activity, null, label, true);
	}

	public static void hide(Activity activity) {
		if (spinner != null) {
			spinner.dismiss();
			spinner = null;
		}
	}
}
