/*
 * Wraps the account and favorite calls of Api in ApiTask subclasses and adds two static helpers
 * that rewrite location data in Configuration. Each task reads its arguments from params by
 * position, calls one Api method and stores the reply in message. The four favorite tasks also
 * show the server's message as a long toast when the reply's status is not 0. refreshDistricts
 * keeps app.data.districts2 in step with the chosen city, and updateLocation moves the latest fix
 * into the keys that Api sends.
 */
package cn.dordator.lbs;

import android.text.TextUtils;
import android.widget.Toast;

import app.json.JsonObject;

import cn.dordator.Configuration;
import cn.dordator.http.JSONMessage;
import cn.dordator.task.ApiTask;
import cn.dordator.task.TaskCallback;
import cn.dordator.util.GeoUtils;
import cn.dordator.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonTask {

	public static class LoginTask extends ApiTask<Api> {

		@Override
		protected final void executeApi(Object... params) {
			// params must hold username and then password, both as strings, or these casts fail.
			final String username = (String) params[0];
			final String password = (String) params[1];
			this.message = this.api.login(username, password);
		}

	}

	public static class LogoutTask extends ApiTask<Api> {

		public LogoutTask() {
			super();
		}

		public LogoutTask(TaskCallback callback) {
			super(callback);
		}

		@Override
		protected final void executeApi(Object... params) {
			this.message = this.api.logout();
		}

	}

	public static class RegisterTask extends ApiTask<Api> {

		@Override
		protected final void executeApi(Object... params) {
			// The expected order is nickname, password, email, matching the argument order of
			// Api.register.
			final String nickname = (String) params[0];
			final String password = (String) params[1];
			final String email = (String) params[2];
			this.message = this.api.register(nickname, password, email);
		}

	}

	public static class AddFavoriteShopTask extends ApiTask<Api> {

		public AddFavoriteShopTask() {
			super();
		}

		public AddFavoriteShopTask(TaskCallback callback) {
			super(callback);
		}

		@Override
		protected final void executeApi(Object... params) {
			final Number id = (Number) params[0];
			this.message = this.api.addShopFavorite(id);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			// Only a non-zero status produces a toast. A reply with status 0 shows nothing here.
			if (message.getStatus() != 0) {
				Toast.makeText(AppContext.instance,
						(String) message.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	public static class DropFavoriteShopTask extends ApiTask<Api> {

		public DropFavoriteShopTask() {
			super();
		}

		public DropFavoriteShopTask(TaskCallback callback) {
			super(callback);
		}

		@Override
		protected final void executeApi(Object... params) {
			final Number id = (Number) params[0];
			this.message = this.api.dropShopFavorite(id);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			if (message.getStatus() != 0) {
				Toast.makeText(AppContext.instance,
						(String) message.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	public static class AddFavoriteCouponTask extends ApiTask<Api> {

		public AddFavoriteCouponTask() {
			super();
		}

		public AddFavoriteCouponTask(TaskCallback callback) {
			super(callback);
		}

		@Override
		protected final void executeApi(Object... params) {
			final Number id = (Number) params[0];
			this.message = this.api.addCouponFavorite(id);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			if (message.getStatus() != 0) {
				Toast.makeText(AppContext.instance,
						(String) message.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	public static class DropFavoriteCouponTask extends ApiTask<Api> {

		public DropFavoriteCouponTask() {
			super();
		}

		public DropFavoriteCouponTask(TaskCallback callback) {
			super(callback);
		}

		@Override
		protected final void executeApi(Object... params) {
			final Number id = (Number) params[0];
			this.message = this.api.dropCouponFavorite(id);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			if (message.getStatus() != 0) {
				Toast.makeText(AppContext.instance,
						(String) message.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * 根据城市获取区/县列表
	 * 
	 * @param city
	 */
	public static void refreshDistricts(final String city) {
		// An empty city, or the one city named here, clears districts2 instead of looking up a
		// list.
		if (TextUtils.isEmpty(city) || "合肥市".equals(city)) {
			Configuration.remove("app.data.districts2");
		} else {
			@SuppressWarnings("unchecked")
			final Map<String, List<String>> cityAreas = Configuration
					.get("app.data.city_areas");
			// When app.data.city_areas is absent the key is also removed, so districts2 does not
			// keep a list from a previous city.
			if (cityAreas != null) {
				final List<String> districts = cityAreas.get(city);
				Configuration.put("app.data.districts2",
						Utils.convertTo(districts, new ArrayList<String>()));
			}else{
				Configuration.remove("app.data.districts2");
			}
		}
	}

	public static void updateLocation() {
		// Reads the raw fix that MKCommonSearchListener stores under location._location and saves
		// it as location.location. Its encoded form goes to location_code, which Api attaches to
		// shop, discount and coupon lookups.
		final JsonObject location = Configuration
				.get("location._location");
		Configuration.put("location.location", location);
		Configuration.put("location.location_code",
				GeoUtils.encodeLocation(location));
	}
}
