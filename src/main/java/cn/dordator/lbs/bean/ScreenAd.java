/*
 * Serves full-screen image ads by id from JSON saved in AppContext config, and refreshes them from
 * an ad endpoint in the background. getScreenAd first reads the saved ad, then decides from an
 * in-memory fetch time whether to queue a request. Its callback stores the fetch time and, on a
 * usable reply, saves the newly parsed ad under the same id. ImageAd.parse pulls the click URL,
 * the image URL and a start/end hour range out of the raw reply with regexes. An ad counts only
 * while the current time lies inside that range.
 */
package cn.dordator.lbs.bean;

import android.text.TextUtils;
import android.util.Log;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.Utils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenAd {

	/**
	 * Returns the stored ad for adId at once, or null if none is active. At most once an hour per
	 * id, it also starts a background fetch. Whatever that fetch stores only shows up on a later
	 * call.
	 */
	public static ImageAd getScreenAd(final int adId) {
		Log.i("SDFFFG", "id=dd==" + adId);
		ImageAd ad = ImageAd.loadOnlineAd(adId);
		Calendar calendar = Calendar.getInstance();
		// With a last fetch at 10:00 the threshold becomes 11:00, so a call at 10:59 skips the
		// request and a call at 11:01 makes it.
		calendar.setTimeInMillis(Utils.toLong(AppContext.getFromMemory(Prop.APP_DATA_SCREEN_AD + "_" + adId)));
		calendar.add(Calendar.HOUR, 1);
		Calendar now = Calendar.getInstance();
		if (now.after(calendar)) {
			// 距上次请求超过一个小时才重新请求
			Q.execute(new Runnable() {
				@Override
				public void run() {
					String url = "http://cb.baidu.com/ecom?di=" + adId + "&dcb=BAIDU_DUP_define&dtm=BAIDU_DUP2_SETJSONADSLOT";
					// The URL is built from adId and passed through URLs.rewrite before the
					// request.
					Q.query(AppContext.instance).ajax(URLs.rewrite(url), String.class, new AjaxCallback<String>() {
						@Override
						public void callback(String url, String object, AjaxStatus status) {
							this.onAdFetched(url, object, status);
						}

						public void onAdFetched(String url, String object, AjaxStatus status) {
							// 记录获取广告的时间
							AppContext.putInMemory(Prop.APP_DATA_SCREEN_AD + "_" + adId, Calendar.getInstance()
									.getTimeInMillis());
							// Only an HTTP 200 with a non-empty body is parsed. When parse returns
							// null, the previously saved ad stays as it was.
							if (status.getCode() == 200 && !TextUtils.isEmpty(object)) {
								ImageAd ad = ImageAd.parse(object);
								if (ad != null) {
									// parse leaves id at 0. Setting it here picks the config key
									// the save writes to.
									ad.setId(adId);
									ImageAd.saveOnlineAd(ad);
								}
							}
						}
					});
				}
			});
		}
		return ad;
	}

	public static class ImageAd {
		private String sourceUrl;
		private String targetUrl;
		private int id = 0;

		private Calendar startedAt;
		private Calendar endedAt;

		public static ImageAd parse(String s) {
			// Each lazy ".+?" stops at the first following quote, so a value with an escaped quote
			// is cut short. An empty value does not match at all and yields null.
			String url = findFirstMatch(s, "\"clickUrl\":\"(.+?)\"");
			String sourceUrl = findFirstMatch(s, "\"src\":\"(.+?)\"");
			String range = findFirstMatch(s, "\"title\":\"(.+?)\"");

			Calendar start = null;
			Calendar end = null;
			if (range != null) {
				// The title must split into exactly two parts on a comma, each in "yyyy-MM-dd:HH"
				// form. Any other count leaves start and end null, so no ad is built.
				String[] rangeStr = range.split(",");
				if (2 == rangeStr.length) {
					SimpleDateFormat s_range = new SimpleDateFormat("yyyy-MM-dd:HH", Locale.getDefault());
					// A parse error is swallowed, which leaves start and end null, so parse
					// returns null.
					try {
						Date startTime = s_range.parse(rangeStr[0]);
						Date endTime = s_range.parse(rangeStr[1]);
						if (startTime != null && endTime != null) {
							start = Calendar.getInstance();
							start.setTime(startTime);
							end = Calendar.getInstance();
							end.setTime(endTime);
						}
					} catch (Exception e) {
					}
				}
			}
			ImageAd ad = null;
			// All four parts must be found. A reply missing any of them yields null rather than a
			// partial ad.
			if (url != null && sourceUrl != null && start != null && end != null) {
				ad = new ImageAd();
				ad.sourceUrl = sourceUrl;
				ad.targetUrl = url;
				ad.startedAt = start;
				ad.endedAt = end;
			}
			return ad;
		}

		private static String findFirstMatch(String target, String patternStr) {
			Pattern p = Pattern.compile(patternStr);
			Matcher m = p.matcher(target);
			if (m.find()) {
				String target_str = m.group(1);
				return target_str;
			} else {
				return null;
			}
		}

		public static ImageAd loadOnlineAd(int adId) {
			Log.i("SDFFFG", "id=getOnlineAd" + adId);
			String adJSON = AppContext.getConfigValue(Prop.APP_DATA_SCREEN_AD + "_" + adId);
			ImageAd ad = null;
			Log.i("SDFFFG", "id=json" + adJSON);
			// The literal "null" is checked as well as a missing value, so JSON text reading
			// "null" is treated as no saved ad.
			if (adJSON != null && !"null".equals(adJSON)) {
				ad = StringUtils.fromJson(adJSON, ImageAd.class);
				if (!ad.isActive()) {
					// 已过期
					ad = null;
				}
			}
			return ad;
		}

		public static void saveOnlineAd(ImageAd ad) {
			AppContext.setConfigValue(Prop.APP_DATA_SCREEN_AD + "_" + ad.id, StringUtils.toJson(ad));
		}

		public boolean isActive() {
			Calendar now = Calendar.getInstance();
			// Both bounds are exclusive. Calendar.after and before return false for a null
			// argument, so an ad without dates is never active.
			return now.after(startedAt) && now.before(endedAt);
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getSourceUrl() {
			return sourceUrl;
		}

		public String getTargetUrl() {
			return targetUrl;
		}

	}
}
