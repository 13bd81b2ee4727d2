/*
 * Base for loaders that fetch a JSONMessage through the injected Api. A subclass makes the request
 * in loadInBackground from uri and page and stores the response in result.
 */
package cn.dordator.lbs.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import cn.dordator.http.JSONMessage;
import cn.dordator.lbs.Api;

import com.google.inject.Inject;

public abstract class ApiLoader extends AsyncTaskLoader<JSONMessage> {

	@Inject
	protected Api api;
	protected int page;
	protected Uri uri;
	protected JSONMessage result;

	@Inject
	public ApiLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// A cached result is redelivered at once. A new load runs only when content changed or
		// nothing is cached yet.
		if (result != null) {
			deliverResult(result);
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		result = null;
		uri = null;
	}

	public final void setUri(Uri uri) {
		this.uri = uri;
	}
	
	public final void setPage(Number page) {
		this.page = page.intValue();
	}

}
