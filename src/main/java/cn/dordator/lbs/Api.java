/*
 * Builds and sends the app's server requests: each public method packs its arguments into a list
 * of name/value pairs and hands an action path to one of the two request overrides, which add the
 * current city before delegating to the inherited request logic. The account methods also manage
 * the credentials held by the shared httpClient, so login, register and logout change how later
 * requests are sent. Several lookups attach the encoded location from Configuration when it
 * exists. Every method returns the parsed JSONMessage from the server.
 */
package cn.dordator.lbs;

import android.text.TextUtils;

import app.json.c;
import app.json.d;

import cn.dordator.Configuration;
import cn.dordator.http.HttpException;
import cn.dordator.http.JSONMessage;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@Singleton
public class Api extends cn.dordator.Api {
	/**
	 * The template has seven %s slots: the first two wrap the action path and the other five take
	 * query values, in that order. map_api is fixed to baidu on every URL built from it.
	 */
	@Override
	final protected String getUrlFormat() {
		StringBuilder format = new StringBuilder();
		format.append("%s/%s.json?");
		format.append("&source=%s&skey=%s&__mod__=%s&__version__=%s&__device__=%s");
		format.append("&map_api=baidu");
		return format.toString();
	}

	/**
	 * 检查登录
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	final public JSONMessage login(final String username, final String password) {
		// Old credentials are cleared before the new pair is stored, so check_login is sent only
		// with the username and password given here.
		httpClient.clearCredentials();
		// 存储认证资料
		this.httpClient.setCredentials(username, password);

		// 登录
		return this.request("inner/check_login");
	}

	/**
	 * 注册
	 * 
	 * @param nickname
	 * @param password
	 * @param email
	 * @return
	 */
	final public JSONMessage register(final String nickname,
			final String password, final String email) {
		// Registration posts straight to a fixed path under domain instead of going through
		// request, so no city pair is added to it.
		JSONMessage json = null;
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("nickname", nickname));
		paramList.add(new BasicNameValuePair("password", password));
		paramList.add(new BasicNameValuePair("email", email));
		try {
			json = this.httpClient.post(
					"http://" + domain + "/news/LsAccount/ajax/tap/register",
					paramList).parseMessage();
		} catch (HttpException e) {
			// On HttpException the stack trace is printed and json stays null, and the caller
			// receives that null as the result.
			e.printStackTrace();
		}

		// Credentials are stored only when a message came back with status 0. A null or non-zero
		// result leaves the client's credentials as they were.
		if (json != null && json.getStatus() == 0) {
			httpClient.clearCredentials();
			// 存储认证资料
			this.httpClient.setCredentials(nickname, password);
		}
		return json;
	}

	/**
	 * 登出
	 * 
	 * @return
	 */
	final public JSONMessage logout() {
		// The logout call runs before the credentials are cleared, so it is still sent with the
		// current login.
		JSONMessage ret = this.request("inner/logout");
		// 清除认证资料
		this.httpClient.clearCredentials();
		return ret;
	}

	/**
	 * 获取商户信息
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage fetchShop(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		// location is sent only once location.location_code has been set, which
		// CommonTask.updateLocation does from the last fix.
		if (Configuration.containsKey("location.location_code")) {
			paramList.add(new BasicNameValuePair("location",
					Configuration.get("location.location_code")));
		}
		return this.request("shop/get_shop", paramList);
	}

	/**
	 * 获取商户评论
	 * 
	 * @param id
	 * @param since_id
	 * @param count
	 * @return
	 */
	final public JSONMessage fetchShopComments(final Number id,
			final Number since_id, final Number count) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		// since_id and count are sent as strings. A null argument would throw NullPointerException
		// at toString, as would a null id in any method here.
		paramList.add(new BasicNameValuePair("since_id", since_id.toString()));
		paramList.add(new BasicNameValuePair("count", count.toString()));
		return this.request("shop/get_comments", paramList);
	}

	/**
	 * 添加商户收藏
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage addShopFavorite(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		return this.request("shop/add_favorite", paramList);
	}

	/**
	 * 删除商户收藏
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage dropShopFavorite(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		return this.request("shop/drop_favorite", paramList);
	}

	/**
	 * 添加折扣券收藏
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage addCouponFavorite(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		return this.request("coupon/add_favorite", paramList);
	}

	/**
	 * 删除折扣券收藏
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage dropCouponFavorite(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		return this.request("coupon/drop_favorite", paramList);
	}

	/**
	 * 发表商户评论
	 * 
	 * @param id
	 * @param message
	 * @param rating
	 * @param is_gone
	 * @param picture
	 * @param price
	 * @return
	 */
	final public JSONMessage postShopComment(final Number id,
			final String message, final Number rating, final Number is_gone,
			final String picture, final String price) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		paramList.add(new BasicNameValuePair("message", message));
		paramList.add(new BasicNameValuePair("price", price));
		paramList.add(new BasicNameValuePair("rating", rating.toString()));
		paramList.add(new BasicNameValuePair("is_gone", is_gone.toString()));
		// picture is added only when it is non-empty, while message and price are always added as
		// given.
		if (!TextUtils.isEmpty(picture)) {
			paramList.add(new BasicNameValuePair("picture", picture));
		}
		return this.request("shop/post_comment", paramList);
	}

	/**
	 * 信息纠错
	 * 
	 * @param id
	 * @param title
	 * @param content
	 * @return
	 */
	final public JSONMessage reportShopBug(final Number id, final String title,
			final String content) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		paramList.add(new BasicNameValuePair("title", title));
		paramList.add(new BasicNameValuePair("content", content));
		return this.request("shop/bug_report", paramList);
	}

	/**
	 * 获取商户图片
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage fetchShopImages(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		return this.request("shop/get_images", paramList);
	}

	/**
	 * 查找商户参数
	 * 
	 * @return
	 */
	final public JSONMessage prepareShopParams() {
		return this.request("shop/prepare_params");
	}

	/**
	 * 提交设备信息
	 * 
	 * @param info
	 * @return
	 */
	final public JSONMessage activateDevice(final String info) {
		// The result of d.a(info) is cast to c, and its channel and device entries are read as
		// strings, so info is sent whole and also split into those two fields.
		final c object = (c) d.a(info);
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("info", info));
		paramList.add(new BasicNameValuePair("channel", (String) object
				.get("channel")));
		paramList.add(new BasicNameValuePair("device", (String) object
				.get("device")));
		// invite_uid and phone_number are each attached only when that key is stored in
		// Configuration.
		if (Configuration.containsKey("app.data.invite_uid")) {
			paramList.add(new BasicNameValuePair("invite_uid",
					Configuration.get("app.data.invite_uid")));
		}

		if (Configuration.containsKey("app.data.phone_number")) {
			paramList.add(new BasicNameValuePair("phone_number",
					Configuration.get("app.data.phone_number")));
		}

		return this.request("inner/active_device", paramList);
	}

	/**
	 * 获取个人信息
	 * 
	 * @return
	 */
	final public JSONMessage fetchProfile() {
		return this.request("inner/profile");
	}

	/**
	 * 打折信息
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage fetchDiscount(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		if (Configuration.containsKey("location.location_code")) {
			paramList.add(new BasicNameValuePair("location",
					Configuration.get("location.location_code")));
		}
		return this.request("discount/detail", paramList);
	}

	/**
	 * star is sent as its string form next to id, and its range is not checked here.
	 */
	final public JSONMessage voteDiscount(final Number id, final Number star) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		paramList.add(new BasicNameValuePair("star", star.toString()));
		return this.request("discount/vote", paramList);
	}

	/**
	 * 获取广告
	 * 
	 * @return
	 */
	final public JSONMessage fetchAd() {
		return this.request("inner/ad");
	}

	/**
	 * 折扣券详细
	 * 
	 * @param id
	 * @return
	 */
	final public JSONMessage fetchCoupon(final Number id) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		if (Configuration.containsKey("location.location_code")) {
			paramList.add(new BasicNameValuePair("location",
					Configuration.get("location.location_code")));
		}
		return this.request("coupon/detail", paramList);
	}

	/**
	 * 下载优惠券
	 * 
	 * @param id
	 * @param mobile
	 * @return
	 */
	final public JSONMessage downloadCoupon(Number id, String mobile) {
		final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("id", id.toString()));
		paramList.add(new BasicNameValuePair("mobile", mobile));
		return this.request("coupon/download", paramList);
	}

	/**
	 * The city pair is added to the caller's own list, so that list grows by one pair. Each method
	 * in this class passes a freshly built list.
	 */
	@Override
	final public JSONMessage request(String action, List<BasicNameValuePair> paramList) {
		// 城市
		if (!TextUtils.isEmpty((String) Configuration.get("location.city"))) {
			// A trailing 市 character is stripped before sending, so a stored name ending in it
			// goes out without that character.
			String city = ((String) Configuration.get("location.city"))
					.replaceFirst("市$", "");
			paramList.add(new BasicNameValuePair("city", city));
		}
		return super.request(action, paramList);
	}

	@Override
	final public JSONMessage request(String action) {
		// With no stored city, the parameterless inherited request is used. With a stored city, a
		// new list holding only the city pair is built so the action still receives it.
		if (!TextUtils.isEmpty((String) Configuration.get("location.city"))) {
			List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
			// 城市
			String city = ((String) Configuration.get("location.city"))
					.replaceFirst("市$", "");
			paramList.add(new BasicNameValuePair("city", city));
			return super.request(action, paramList);
		}
		return super.request(action);
	}

}
