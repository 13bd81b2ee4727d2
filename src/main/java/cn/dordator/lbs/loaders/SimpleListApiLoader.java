/*
 * Requests a list from a settable API path. Query parameters come from the uri's query, the page
 * and, if enabled, the stored location code.
 */
package cn.dordator.lbs.loaders;

import android.content.Context;

import cn.dordator.Configuration;
import cn.dordator.http.JSONMessage;
import cn.dordator.util.Utils;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SimpleListApiLoader extends ApiLoader {

	private boolean useLocation;
	private String path;

	@Inject
	public SimpleListApiLoader(Context context) {
		super(context);
	}

	@Override
	public JSONMessage loadInBackground() {
		List<BasicNameValuePair> params;
		if (this.uri != null) {
			params = Utils.parseQueryParams(uri);
		} else
			params = new ArrayList<BasicNameValuePair>();
		// Page 0, the default, and page 1 both leave the parameter out, so the first page is
		// requested without it.
		if (page > 1) {
			params.add(new BasicNameValuePair("page", page + ""));
		}
		if (useLocation && Configuration.containsKey("location.location_code")) {
			params.add(new BasicNameValuePair("location", Configuration
					.get("location.location_code")));
		}
		// Storing the response in result lets onStartLoading redeliver it without another request.
		result = api.request(path, params);
		return result;
	}

	public final void enableLocation() {
		useLocation = true;
	}
	
	public final void setPath(String path) {
		this.path = path;
	}
}
