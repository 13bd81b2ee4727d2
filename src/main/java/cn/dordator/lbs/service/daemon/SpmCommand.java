/*
 * Sends a tracking ping: it pulls the spm value out of a query string and requests the stats
 * endpoint with that value and the device identifier.
 */
package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.service.ServiceCommand;

import java.util.Map;

public class SpmCommand extends ServiceCommand {

	public SpmCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		// Null input, an unparsed query or an empty spm each end the run without a request.
		if (codeString == null) {
			return;
		}
		Map<String, String> query = StringUtils.parseQuery(codeString);
		if (query == null) {
			return;
		}
		String spm = query.get("spm");
		if (TextUtils.isEmpty(spm)) {
			return;
		}
		// The spm value is placed into the URL exactly as given.
		String url = String.format("http://api.%s/common/mobile/stats.json?device=%s&spm=%s", "shopguide.example",
				AppContext.imei, spm);
		// No callback is registered; the response is not read.
		Q.ajax(Q.query(context), url);
	}
}
