/*
 * Signs requests with AQuery basic authentication, then adds a header carrying authType,
 * AUTH_TYPE_USER (0) or AUTH_TYPE_TOKEN (1), after the parent has applied its own credentials.
 */
package cn.dordator.lbs.common;

import org.apache.http.HttpRequest;

import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AbstractAjaxCallback;

public class LoginBasicHandle extends BasicHandle {
	public static int AUTH_TYPE_USER = 0;
	public static int AUTH_TYPE_TOKEN = 1;

	private final int authType;

	public LoginBasicHandle(String userName, String storeName, int authType) {
		super(userName, storeName);
		this.authType = authType;

	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest req) {
		super.applyToken(cb, req);
		req.addHeader("Cn365jia-Authorization-Type", String.valueOf(authType));

	}
}
