// Replacement for the app's server and the outside hosts it calls (test class path only): web-module pages, short links, share log, page comments, web-app package upgrades.
package server;

import static server.LbsServer.*;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class WebApi {
	static void install() {
		HOSTS.put("portal.example/*", WebApi::page);
		HOSTS.put("webapps.example/common/upgrade.php", WebApi::upgrade);
		API.put("inner/short_url", WebApi::shortUrl);
		API.put("share/share_log", WebApi::shareLog);
		API.put("comment/post", WebApi::commentPost);
	}

	/** portal.example: a shop action's page (newshop/action/ID.html), a short link (s/CODE), a picture. */
	static Object page(Req r) throws Exception {
		Matcher m = Pattern.compile("newshop/action/(\\d+)\\.html").matcher(r.path);
		if (m.matches())
			return actionPage(r, Long.parseLong(m.group(1)));
		Map<String, Object> link = find("short_urls", "code", r.path.replaceFirst("^s/", ""));
		if (r.path.startsWith("s/") && link != null)
			return new Raw(302, "text/plain", new byte[0]).header("Location", s(link.get("url")));
		if (r.path.matches(".*\\.(jpg|png)"))
			return image(r);
		return new Raw(404, "text/html; charset=utf-8", "<p>页面不存在</p>".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The page of a shop's action as the web module shows it: the user of the session cookie, the
	 * action, its comments, and the bridge links (lsapp-action:...) the page offers the app.
	 */
	@SuppressWarnings("unchecked")
	static Object actionPage(Req r, long id) throws Exception {
		for (Map<String, Object> shop : list("shops"))
			for (Map<String, Object> a : (List<Map<String, Object>>) shop.getOrDefault("actions", listOf()))
				if (l(a.get("action_id")) == id) {
					Map<String, Object> u = r.user();
					String title = s(a.get("title")), self = "http://portal.example/newshop/action/" + id + ".html";
					StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
							.append(title).append("</title></head><body>\n<p>")
							.append(u == null ? "<a href=\"lsapp-action:show_login_dialog?need_refresh=2\">登录</a>"
									: "欢迎, " + u.get("username") + " <a href=\"lsapp-action:get_user_info?callback=on_user\">我的资料</a>")
							.append("</p>\n<h1>").append(title).append("</h1>\n<p><a href=\"lsapp://cn.dordator.lbs/shop?id=")
							.append(shop.get("id")).append("\">").append(shop.get("name")).append("</a> ").append(shop.get("address"))
							.append("</p>\n<a href=\"lsapp-action:show_share_dialog?title=").append(enc(title)).append("&text=")
							.append(enc(shop.get("name") + ": " + title + " ")).append("&clazz=action&clazz_id=").append(id)
							.append("&url=").append(enc(self)).append("&image=").append(enc("/newshop/action/" + id + ".jpg"))
							.append("\">分享</a>\n<a href=\"lsapp-action:show_comment_editor?target_id=").append(id)
							.append("&use_pic=1&callback=on_comment\">写评论</a>\n<a href=\"lsapp-action:close\">关闭</a>\n<ul>\n");
					for (Map<String, Object> c : list("page_comments"))
						if (l(c.get("nid")) == id)
							html.append("<li>").append(c.get("nickname")).append(": ").append(c.get("text")).append("</li>\n");
					html.append("</ul>\n<script>location.href = 'lsapp-action:reset_title?text=").append(enc(title))
							.append("';\nfunction on_comment(state) { if (state == 'success') location.reload(); }</script>\n</body></html>");
					return new Raw(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
				}
		return new Raw(404, "text/html; charset=utf-8", "<p>活动不存在</p>".getBytes(StandardCharsets.UTF_8));
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** A short link on portal.example for the URL, the same one each time it is asked. */
	static Object shortUrl(Req r) {
		if (!r.has("url"))
			return fail(1, "缺少url");
		Map<String, Object> link = find("short_urls", "url", r.p("url"));
		if (link == null)
			list("short_urls").add(link = map("code", Long.toString(list("short_urls").size() + 1000, 36), "url", r.p("url")));
		return ok("http://portal.example/s/" + link.get("code"));
	}

	/** Records a share (platform, clazz, id) by the session's user (0 when none) in "share_logs". */
	static Object shareLog(Req r) {
		if (!r.has("clazz"))
			return fail(1, "缺少分享内容");
		Map<String, Object> u = r.user();
		list("share_logs").add(map("uid", u == null ? 0L : u.get("uid"), "platform", r.p("platform"), "clazz", r.p("clazz"),
				"id", (long) r.i("id", 0), "app", r.p("app"), "at", now()));
		return ok("");
	}

	/** A comment (text, optional reply to comment_id and picture "pic") on a page's item "id"; anonymous without a session. */
	static Object commentPost(Req r) {
		long nid = r.i("id", 0);
		if (nid <= 0)
			return fail(1, "评论对象不存在");
		if (r.p("text").trim().isEmpty())
			return fail(2, "请输入评论内容");
		Map<String, Object> u = r.user();
		long id = list("page_comments").size() + 1;
		list("page_comments").add(map("id", id, "nid", nid, "reply_to", (long) r.i("comment_id", 0), "uid",
				u == null ? 0L : u.get("uid"), "nickname", u == null ? "匿名" : u.get("username"), "text", r.p("text"),
				"pic", r.files.containsKey("pic") ? "http://img.portal.example/comment/p" + id + ".jpg" : "", "created_at", now()));
		return ok(map("nid", nid, "id", id));
	}

	/**
	 * The package's newest version for a client holding the one with MD5 "hash": 304 when it is the
	 * newest; a bsdiff patch ("diff") from a known older version; else the whole package ("full").
	 * Headers: type, temp-hash (MD5 of the body), updated-hash (MD5 of the newest package).
	 */
	@SuppressWarnings("unchecked")
	static Object upgrade(Req r) throws Exception {
		Map<String, Object> app = find("webapps", "pkg", r.p("pkg"));
		if (app == null)
			return new Raw(404, "text/plain", new byte[0]);
		List<Map<String, Object>> versions = (List<Map<String, Object>>) app.get("versions");
		byte[] newest = pack(versions.get(versions.size() - 1)), body = newest;
		if (md5(newest).equals(r.p("hash")))
			return new Raw(304, "text/plain", new byte[0]);
		String type = "full";
		for (Map<String, Object> v : versions) {
			byte[] old = pack(v);
			if (md5(old).equals(r.p("hash"))) {
				ByteArrayOutputStream patch = new ByteArrayOutputStream();
				Diff.diff(old, newest, patch);
				body = patch.toByteArray();
				type = "diff";
			}
		}
		list("webapp_upgrades").add(map("pkg", r.p("pkg"), "hash", r.p("hash"), "type", type));
		return new Raw(200, "application/octet-stream", body).header("type", type).header("temp-hash", md5(body))
				.header("updated-hash", md5(newest));
	}

	/** A version's files as the package file: a zip of stored entries, in name order, all dated 2013-06-01. */
	static byte[] pack(Map<String, Object> files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, Object> f : new TreeMap<>(files).entrySet()) {
				byte[] data = s(f.getValue()).getBytes(StandardCharsets.UTF_8);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry e = new ZipEntry(f.getKey());
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCompressedSize(data.length);
				e.setCrc(crc.getValue());
				e.setTimeLocal(LocalDateTime.of(2013, 6, 1, 0, 0));
				zip.putNextEntry(e);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
