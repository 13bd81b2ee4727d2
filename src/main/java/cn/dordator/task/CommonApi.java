/*
 * Singleton Api that requests "inner/support", sending the screen width as w and a version string
 * as sv.
 */
package cn.dordator.task;

import cn.dordator.Api;
import cn.dordator.http.JSONMessage;

import com.google.inject.Singleton;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

@Singleton
public class CommonApi extends Api {
	public final JSONMessage fetchSupport(Number screenW, String version) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The width is sent as its toString text, so 720 becomes "720".
		params.add(new BasicNameValuePair("w", screenW.toString()));
		params.add(new BasicNameValuePair("sv", version));
		return this.request("inner/support", params);
	}
}
