package cn.dordator;

import android.net.Uri;
import android.os.Build;

import cn.dordator.http.HttpClient;
import cn.dordator.http.JSONMessage;
import cn.dordator.lbs.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The older version's API client: an action ("module/action") is posted with its parameters to
 * the URL that getUrlFormat makes of the API domain, the action and the client's description,
 * and the answer is read as a JSONMessage (null when the request fails).
 */
public class Api {
	protected String domain = Configuration.get("domain");
	protected HttpClient httpClient = new HttpClient();

	protected String getUrlFormat() {
		return "%s/%s.json?&source=%s&skey=%s&__mod__=%s&__version__=%s&__device__=%s";
	}

	public String buildUrl(String action) {
		return String.format(getUrlFormat(), "http://" + domain, action, "android", "",
				Uri.encode(Build.MODEL), AppContext.instance.getPackageInfo2().versionName,
				Uri.encode(String.valueOf(AppContext.deviceId)));
	}

	public JSONMessage request(String action) {
		return request(action, new ArrayList<BasicNameValuePair>());
	}

	public JSONMessage request(String action, List<BasicNameValuePair> params) {
		try {
			return httpClient.post(buildUrl(action), params).parseMessage();
		} catch (Exception e) {
			return null;
		}
	}
}
