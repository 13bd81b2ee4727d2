/*
 * Shows details for one bus station. The name comes from an intent extra, and the address, phone
 * and bus lines are scraped from an HTML page fetched with the query string of the intent's data
 * URI. onCreate shows a loading view and starts the request with APICallback. The callback hides
 * the loading view, finds a chezhanDetail array assignment inside script blocks and fills info.
 * showNoNetwork then copies info into the labels and hides each empty one. Tapping the phone
 * button opens a dial picker for the listed numbers.
 */
package cn.dordator.lbs.ui.traffic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJRowLabel;
import cn.dordator.lbs.widget.LsPreferenceButton;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BusStationActivity extends BaseActivity {

	GJRowLabel nameLabel;
	GJRowLabel addressLabel;
	GJRowLabel buslineLabel;
	LsPreferenceButton phoneButton;
	/**
	 * Holds the keys name, address, phone and busline; onCreate fills name, the callback fills the
	 * rest, and showNoNetwork reads them all.
	 */
	Map<String, Object> info = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		info.put("name", getIntent().getStringExtra("name"));
		super.onCreate(savedInstanceState);

		this.setContentLayout(R.layout.activity_traffic_bus_station);
		this.nameLabel = Q.cast(aQuery.find(R.id.name).getView());
		this.addressLabel = Q.cast(aQuery.find(R.id.address).getView());
		this.buslineLabel = Q.cast(aQuery.find(R.id.busline).getView());
		this.phoneButton = Q.cast(aQuery.find(R.id.btn_phone)
				.clicked(this, "onHandlePhoneClicked").getView());

		UIHelper.showLoadingView(getContext2());

		APICallback cb = new APICallback();
		// The intent must carry a data URI; its query string is passed on unchanged as the page's
		// query.
		cb.url("http://3g.trip8080.com/czDetail.htm?"
				+ getIntent().getData().getQuery());
		aQuery.ajax(cb);
	}

	@Override
	public String getDefaultTitle() {
		return "车站信息";
	}

	/**
	 * Renders whatever info holds, and parseResponse calls it once at the end; if parsing found
	 * nothing, only the name label stays visible.
	 */
	private void showNoNetwork() {
		this.nameLabel.setText((String) this.info.get("name"));
		this.addressLabel.setText((String) this.info.get("address"));
		this.buslineLabel.setText((String) this.info.get("busline"));
		this.phoneButton.setText((String) this.info.get("phone"));

		if (TextUtils.isEmpty(nameLabel.getText())) {
			this.nameLabel.setVisibility(View.GONE);
		} else {
			this.nameLabel.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(addressLabel.getText())) {
			this.addressLabel.setVisibility(View.GONE);
		} else {
			this.addressLabel.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(buslineLabel.getText())) {
			this.buslineLabel.setVisibility(View.GONE);
		} else {
			this.buslineLabel.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(phoneButton.getText())) {
			this.phoneButton.setVisibility(View.GONE);
		} else {
			this.phoneButton.setVisibility(View.VISIBLE);
		}

	}

	private static final JoinPoint.StaticPart onPhoneClickedJoinPoint;

	static {
		Factory factory = new Factory(
				"BusStationActivity.java", BusStationActivity.class);
		onPhoneClickedJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandlePhoneClicked",
						"cn.dordator.lbs.ui.traffic.BusStationActivity", "", "",
						"", "void"), 86);
	}

	public void onHandlePhoneClicked() {
		JoinPoint joinPoint = Factory.makeJP(onPhoneClickedJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(onPhoneClickedJoinPoint, joinPoint);
		// Slashes between numbers become "; " before dialing; for example "111/222" turns into
		// "111;222", then "111; 222".
		UIHelper.showDialPicker(BusStationActivity.this, phoneButton.getText()
				.toString().replace("/", ";").replaceAll("; *", "; "));
	}

	class APICallback extends AjaxCallback<String> {
		
		
		public APICallback() {
			super();
			// Tells the ajax layer to deliver the response body as a String.
			this.type(String.class);
		}

		public void parseResponse(String url, String html, AjaxStatus status) {
			UIHelper.hideLoadingView(getContext2());

			// DOTALL lets the lazy group span lines, so each inline script block is captured
			// separately up to its own closing tag.
			Pattern p_script = Pattern.compile(
					"<script type=\"text/javascript\">(.*?)</script>",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			// Captures the right-hand side of the chezhanDetail assignment up to the first
			// semicolon.
			Pattern p_func = Pattern.compile("chezhanDetail = ([^;]+?);",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			// A null body is matched as an empty string, so nothing is found and only the name is
			// shown.
			Matcher m_script = p_script.matcher(html == null ? "" : html);

			while (m_script.find()) {
				String script = m_script.group(1);
				if (!TextUtils.isEmpty(script)) {
					Matcher m_func = p_func.matcher(script);
					while (m_func.find()) {
						String func = m_func.group(1).trim();
						if (func.startsWith("[")) {// json格式相应
							// Trailing text after the array is cut at the last ']'; for example
							// "[a,b]x" becomes "[a,b]". With no ']' at all, lastIndexOf gives -1
							// and the result is empty.
							if (!func.endsWith("]")) {
								func = func.substring(0,
										func.lastIndexOf(']') + 1);
							}

							String json = func;
							try {
								// The array text is URL-decoded as UTF-8; if decoding throws, the
								// raw text is kept.
								json = URLDecoder.decode(func, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							List values = StringUtils.fromJson(json,
									List.class);
							// The array needs at least four entries: index 0 is the address, 1 the
							// phone and 3 the bus lines, while index 2 is not read.
							info.put("address", values.get(0));
							info.put("phone", values.get(1));
							info.put("busline", values.get(3));
						}
					}

				}
			}
			showNoNetwork();

		}

		@Override
		public void failure(int code, String message) {

		}

		@Override
		public void callback(String url, String html, AjaxStatus status) {
			// Every callback goes to parseResponse, which hides the loading view and renders info.
			parseResponse(url, html, status);
		}
	}

}
