// Replacement for the app's server and the outside hosts it calls (test class path only): action/* (activities, joining, comments, participants).
package server;

import static server.LbsServer.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ActionApi {
	static void install() {
		API.put("action/list", ActionApi::list_);
		API.put("action/detail", r -> action(r.p("id"), r.user()));
		API.put("action/join", ActionApi::join);
		API.put("action/delete", ActionApi::delete);
		API.put("action/commentLast", r -> last(r.p("action_id")));
		API.put("action/commentCreate", ActionApi::commentCreate);
		API.put("action/commentList", ActionApi::commentList);
		API.put("action/userList", ActionApi::userList);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> participants(Map<String, Object> a) {
		return (List<Map<String, Object>>) a.get("participants");
	}

	static Map<String, Object> participant(Map<String, Object> a, Map<String, Object> u) {
		for (Map<String, Object> p : participants(a))
			if (u != null && l(p.get("uid")) == l(u.get("uid")))
				return p;
		return null;
	}

	static boolean ended(Map<String, Object> a) {
		return now() > secs(a.get("ended_at")) + 59;
	}

	static List<Map<String, Object>> comments(Object actionId) {
		return list("comments").stream().filter(c -> "action".equals(c.get("target")) && l(c.get("entity_id")) == l(actionId))
				.sorted(Comparator.comparingLong((Map<String, Object> c) -> secs(c.get("created_at")))
						.thenComparingLong(c -> l(c.get("id"))).reversed())
				.collect(Collectors.toList());
	}

	/** An activity as the app's Action, for the user: status 2 once ended, user_status 1 when joined. */
	static Map<String, Object> entity(Map<String, Object> a, Map<String, Object> u) {
		return map("id", a.get("id"), "title", a.get("title"), "description", a.get("description"), "content",
				a.get("content"), "image", a.get("image"), "start_at", a.get("started_at"), "end_at", a.get("ended_at"),
				"status", ended(a) ? 2 : 1, "user_count", participants(a).size(), "user_status",
				participant(a, u) == null ? 0 : 1, "comment_count", comments(a.get("id")).size());
	}

	static Object action(Object id, Map<String, Object> u) {
		Map<String, Object> a = find("actions", "id", id);
		return a == null ? fail(404, "活动不存在") : ok(entity(a, u));
	}

	/** Newest first; is_user_only keeps the user's own (not deleted), is_outofdated then the ended ones, else the ongoing ones. */
	static Object list_(Req r) {
		Map<String, Object> u = r.user();
		boolean own = "true".equals(r.p("is_user_only")), old = "true".equals(r.p("is_outofdated"));
		if (own && u == null)
			return fail(401, "请先登录");
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> a : list("actions")) {
			Map<String, Object> p = participant(a, u);
			if (!own || (p != null && !b(p.get("deleted")) && ended(a) == old))
				items.add(entity(a, u));
		}
		items.sort(Comparator.comparingLong((Map<String, Object> a) -> secs(a.get("start_at"))).reversed());
		return ok(AccountApi.listPage(items, r, r.i("count", 10)));
	}

	static Object join(Req r) {
		Map<String, Object> u = r.user(), a = find("actions", "id", r.p("action_id"));
		if (u == null)
			return fail(401, "请先登录");
		if (a == null)
			return fail(404, "活动不存在");
		if (s(u.get("mobile_phone")).isEmpty())
			return fail(2, "请先绑定手机");
		if (now() < secs(a.get("started_at")))
			return fail(3, "活动尚未开始");
		if (ended(a))
			return fail(4, "活动已结束");
		if (participant(a, u) != null)
			return fail(5, "您已经报过名了");
		participants(a).add(map("uid", u.get("uid"), "created_at",
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())));
		return ok(entity(a, u));
	}

	/** Takes ended activities ("action_ids[]") off the user's list. */
	static Object delete(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		int n = 0;
		for (String id : r.all("action_ids")) {
			Map<String, Object> a = find("actions", "id", id), p = a == null ? null : participant(a, u);
			if (p == null || !ended(a))
				return fail(6, "只能删除已结束的活动");
			p.put("deleted", true);
			n++;
		}
		return ok(n);
	}

	static Map<String, Object> comment(Map<String, Object> c) {
		Map<String, Object> u = find("users", "uid", c.get("uid"));
		return map("id", c.get("id"), "content", c.get("content"), "user_nickname", u == null ? "" : u.get("username"),
				"user_id", c.get("uid"), "entity_id", c.get("entity_id"), "created_at", secs(c.get("created_at")));
	}

	/** The comment count and the three newest comments. */
	static Object last(Object actionId) {
		if (find("actions", "id", actionId) == null)
			return fail(404, "活动不存在");
		List<Map<String, Object>> all = comments(actionId);
		return ok(map("comment_count", all.size(), "comments",
				all.stream().limit(3).map(ActionApi::comment).collect(Collectors.toList())));
	}

	static Object commentCreate(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		if (find("actions", "id", r.p("action_id")) == null)
			return fail(404, "活动不存在");
		String content = r.p("content").trim();
		if (content.isEmpty())
			return fail(1, "请输入评论内容");
		long id = list("comments").stream().mapToLong(c -> l(c.get("id"))).max().orElse(0) + 1;
		list("comments").add(map("id", id, "target", "action", "entity_id", l(r.p("action_id")), "uid", u.get("uid"),
				"content", content, "created_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())));
		return last(r.p("action_id"));
	}

	static Object commentList(Req r) {
		if (find("actions", "id", r.p("action_id")) == null)
			return fail(404, "活动不存在");
		return ok(AccountApi.listPage(comments(r.p("action_id")).stream().map(ActionApi::comment).collect(Collectors.toList()), r, 10));
	}

	/** The participants in the order they joined, or only the winners. */
	static Object userList(Req r) {
		Map<String, Object> a = find("actions", "id", r.p("action_id"));
		if (a == null)
			return fail(404, "活动不存在");
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> p : participants(a)) {
			Map<String, Object> u = find("users", "uid", p.get("uid"));
			if (!"true".equals(r.p("is_onlyShowWinner")) || b(p.get("is_winner")))
				items.add(map("id", items.size() + 1, "is_winner", b(p.get("is_winner")), "action_id", a.get("id"), "user_id",
						p.get("uid"), "user_name", u.get("username"), "created_at", secs(p.get("created_at"))));
		}
		return ok(AccountApi.listPage(items, r, 10));
	}
}
