package cn.dordator.lbs.bean;

/**
 * 接口地址。apiUrl("module/action") 给出 API 的地址 "http://api.shopguide.example/module/action.json"。
 * 系统属性 lbs.server（例如 http://127.0.0.1:40123）设置时，rewrite 把每个对外地址
 * http(s)://HOST[:PORT]/PATH?QUERY 改写为 &lt;lbs.server&gt;/HOST/PATH?QUERY；不设置时地址不变。
 */
public class URLs {
	public final static String API_HOST = "api.shopguide.example";

	/**
	 * 订餐提示文字，启动时由 inner/description 更新
	 */
	public static String DINGCAN_message = "在线订餐享便捷服务，验证更有万家币奖励噢";

	public static String apiUrl(String path) {
		return "http://" + API_HOST + "/" + path + ".json";
	}

	/**
	 * Whether the URL is the API URL of the path, e.g. matchesApi(apiUrl("shop/search"), "shop/search").
	 */
	public static boolean matchesApi(String url, String path) {
		return apiUrl(path).equals(url);
	}

	/**
	 * Every outside request goes through here, so the setting lbs.server points them all at one
	 * server. A URL already on that server is returned unchanged.
	 */
	public static String rewrite(String url) {
		String server = System.getProperty("lbs.server");
		if (server == null || server.length() == 0 || url == null || url.startsWith(server)
				|| !url.matches("(?is)https?://.*")) {
			return url;
		}
		String rest = url.substring(url.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		int mark = rest.indexOf('?');
		int end = slash < 0 ? (mark < 0 ? rest.length() : mark) : (mark < 0 ? slash : Math.min(slash, mark));
		String host = rest.substring(0, end).replaceFirst(":\\d+$", "");
		String tail = rest.substring(end);
		return server.replaceFirst("/+$", "") + "/" + host + (tail.startsWith("?") ? "/" : "") + tail;
	}
}
