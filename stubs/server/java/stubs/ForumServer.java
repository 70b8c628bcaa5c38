/*
 * Stand-in for a forum's server: one forum held in memory, seeded from forum-seed.json, answering
 * the app's JSON API. Sign-in checks passwords and issues tokens bound to the user agent, replies
 * add posts, moderation flips topic flags, search matches text. Tests change its state directly.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ForumServer extends StubServer {
	public static final class User {
		public String userId, userName, password, email, avatarUrl;
		public boolean moderator;
		public Set<String> favorites = new HashSet<>(), read = new HashSet<>();
	}

	public static final class Post {
		public String postId, authorId, body;
	}

	public static final class Topic {
		public String topicId, forumId, title;
		public boolean approved = true, deleted, sticky, closed;
		public List<Post> posts = new ArrayList<>();
	}

	public static final class Forum {
		public Map<String, String> config;
		public boolean open = true;
		public String closedMessage;
		public List<User> users;
		public List<Map<String, String>> forums;
		public List<Topic> topics;
		public List<Map<String, String>> messages;
		public List<Map<String, Object>> conversations;
	}

	/** The forum's state; tests may change it. */
	public final Forum forum = readData("/forum-seed.json", Forum.class);
	/** The post ids that users were notified of. */
	public final List<String> notified = new ArrayList<>();
	private final Map<String, String[]> tokens = new HashMap<>();
	private int nextId = 5000;

	public ForumServer() throws IOException {
	}

	private static Map<String, Object> result(boolean success, String message) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", success);
		answer.put("message", message);
		return answer;
	}

	private static Map<String, Object> ok(String key, Object value) {
		Map<String, Object> answer = result(true, null);
		answer.put(key, value);
		return answer;
	}

	private static Map<String, String> item(String id, String title, String subtitle) {
		Map<String, String> item = new LinkedHashMap<>();
		item.put("id", id);
		item.put("title", title);
		item.put("subtitle", subtitle);
		return item;
	}

	public synchronized User user(String idOrName) {
		for (User user : forum.users) {
			if (user.userId.equals(idOrName) || user.userName.equalsIgnoreCase(idOrName)) {
				return user;
			}
		}
		return null;
	}

	public synchronized Topic topic(String topicId) {
		for (Topic topic : forum.topics) {
			if (topic.topicId.equals(topicId)) {
				return topic;
			}
		}
		return null;
	}

	private boolean flag(String name) {
		return "1".equals(forum.config.get(name));
	}

	private Map<String, Object> topicView(Topic topic, User user) {
		Map<String, Object> view = new LinkedHashMap<>();
		view.put("topicId", topic.topicId);
		view.put("forumId", topic.forumId);
		for (Map<String, String> f : forum.forums) {
			if (f.get("id").equals(topic.forumId)) {
				view.put("forumTitle", f.get("title"));
			}
		}
		view.put("title", topic.title);
		view.put("replyCount", topic.posts.size() - 1);
		view.put("totalPostCount", topic.posts.size());
		view.put("isDeleted", topic.deleted);
		view.put("isClosed", topic.closed);
		view.put("isApproved", topic.approved);
		view.put("isSticky", topic.sticky);
		view.put("isFavorite", user != null && user.favorites.contains(topic.topicId));
		boolean moderator = user != null && user.moderator;
		for (String right : new String[] { "canDelete", "canApprove", "canMove", "canStick", "canClose" }) {
			view.put(right, moderator);
		}
		return view;
	}

	private List<Object> topicViews(User user, java.util.function.Predicate<Topic> filter) {
		List<Topic> matched = new ArrayList<>();
		for (Topic topic : forum.topics) {
			if ((!topic.deleted || user != null && user.moderator) && filter.test(topic)) {
				matched.add(topic);
			}
		}
		matched.sort((a, b) -> Boolean.compare(b.sticky, a.sticky));
		List<Object> views = new ArrayList<>();
		for (Topic topic : matched) {
			views.add(topicView(topic, user));
		}
		return views;
	}

	private Map<String, Object> signIn(User user, String userAgent) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, new String[] { user.userId, userAgent });
		Map<String, Object> answer = ok("token", token);
		answer.put("userAgent", userAgent);
		answer.put("user", publicUser(user));
		return answer;
	}

	private static Map<String, String> publicUser(User user) {
		Map<String, String> view = new LinkedHashMap<>();
		view.put("userId", user.userId);
		view.put("userName", user.userName);
		view.put("avatarUrl", user.avatarUrl);
		return view;
	}

	@Override
	protected synchronized Object answer(HttpExchange exchange, String path, Map<String, List<String>> fields) {
		String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
		String[] session = tokens.get(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
		User user = session != null && session[1].equals(userAgent) ? user(session[0]) : null;
		if (path.equals("/status")) {
			return forum.open ? ok("forumInfo", forum.config) : result(false, forum.closedMessage);
		} else if (path.equals("/signin")) {
			User named = user(first(fields, "userName"));
			if (named == null || !named.password.equals(first(fields, "password"))) {
				return result(false, "Wrong user name or password");
			}
			return signIn(named, userAgent);
		} else if (path.equals("/signup")) {
			if (!flag("signUpFlag")) {
				return result(false, "Sign-up is closed");
			} else if (user(first(fields, "userName")) != null) {
				return result(false, "That user name is taken");
			}
			User created = new User();
			created.userId = String.valueOf(nextId++);
			created.userName = first(fields, "userName");
			created.email = first(fields, "email");
			created.password = first(fields, "password");
			forum.users.add(created);
			return signIn(created, userAgent);
		} else if (path.equals("/forums")) {
			return ok("items", forum.forums);
		} else if (path.equals("/statistics")) {
			int posts = 0;
			for (Topic topic : forum.topics) {
				posts += topic.posts.size();
			}
			return ok("items", java.util.Arrays.asList(item("topics", "Topics", String.valueOf(forum.topics.size())),
					item("posts", "Posts", String.valueOf(posts)),
					item("members", "Members", String.valueOf(forum.users.size()))));
		} else if (path.equals("/topics") && (first(fields, "forumId") != null || "Timeline".equals(first(fields, "mode")))) {
			String forumId = first(fields, "forumId");
			return ok("topics", topicViews(user, t -> forumId == null || t.forumId.equals(forumId)));
		} else if (path.equals("/topic")) {
			Topic topic = topic(first(fields, "topicId"));
			if (topic == null) {
				return result(false, "No such topic");
			}
			int size = Integer.parseInt(first(fields, "size"));
			int from = Integer.parseInt(first(fields, "page")) * size;
			List<Object> posts = new ArrayList<>();
			for (Post post : topic.posts.subList(Math.min(from, topic.posts.size()),
					Math.min(from + size, topic.posts.size()))) {
				Map<String, Object> view = new LinkedHashMap<>();
				view.put("postId", post.postId);
				view.put("authorName", user(post.authorId).userName);
				view.put("body", post.body);
				view.put("canEdit", user != null && (user.moderator || user.userId.equals(post.authorId)));
				posts.add(view);
			}
			if (user != null) {
				user.read.add(topic.topicId);
			}
			Map<String, Object> answer = ok("topic", topicView(topic, user));
			answer.put("posts", posts);
			return answer;
		} else if (path.equals("/search")) {
			if (user == null && !flag("guestSearchFlag")) {
				return result(false, "Sign in to search");
			}
			String q = first(fields, "q").toLowerCase(Locale.ROOT);
			return ok("topics", topicViews(user, t -> {
				boolean found = t.title.toLowerCase(Locale.ROOT).contains(q);
				for (Post post : t.posts) {
					found |= post.body.toLowerCase(Locale.ROOT).contains(q);
				}
				return found;
			}));
		} else if (path.equals("/members")) {
			if (flag("memberListDisabledFlag") || user == null && !flag("guestMemberListFlag")) {
				return result(false, "The member list is not open");
			}
			List<Object> users = new ArrayList<>();
			for (User member : forum.users) {
				users.add(publicUser(member));
			}
			return ok("users", users);
		} else if (path.equals("/profile")) {
			User shown = user(first(fields, "userId") != null ? first(fields, "userId") : first(fields, "userName"));
			if (shown == null) {
				return result(false, "No such member");
			}
			int posts = 0;
			for (Topic topic : forum.topics) {
				for (Post post : topic.posts) {
					posts += post.authorId.equals(shown.userId) ? 1 : 0;
				}
			}
			return ok("items", java.util.Arrays.asList(item("name", "User name", shown.userName),
					item("posts", "Posts", String.valueOf(posts)),
					item("role", "Role", shown.moderator ? "Moderator" : "Member")));
		}
		// everything below is for a signed-in user
		if (user == null) {
			return result(false, "Please sign in");
		} else if (path.equals("/user")) {
			return ok("user", publicUser(user));
		} else if (path.equals("/signout")) {
			tokens.remove(first(fields, "token"));
			return result(true, null);
		} else if (path.equals("/topics")) {
			String mode = first(fields, "mode");
			String userId = first(fields, "userId") != null ? first(fields, "userId") : user.userId;
			return ok("topics", topicViews(user, t -> {
				if (mode.equals("Subscribed")) {
					return user.favorites.contains(t.topicId);
				} else if (mode.equals("Participated")) {
					return t.posts.stream().anyMatch(p -> p.authorId.equals(userId));
				}
				return !user.read.contains(t.topicId);
			}));
		} else if (path.equals("/reply")) {
			Topic topic = topic(first(fields, "topicId"));
			String body = first(fields, "body");
			if (topic == null || topic.deleted) {
				return result(false, "No such topic");
			} else if (topic.closed && !user.moderator) {
				return result(false, "This topic is closed");
			} else if (body == null || body.trim().isEmpty()) {
				return result(false, "The reply is empty");
			}
			Post post = new Post();
			post.postId = String.valueOf(nextId++);
			post.authorId = user.userId;
			post.body = body;
			topic.posts.add(post);
			return result(true, null);
		} else if (path.equals("/edit")) {
			for (Topic topic : forum.topics) {
				for (Post post : topic.posts) {
					if (post.postId.equals(first(fields, "postId"))) {
						if (!user.moderator && !user.userId.equals(post.authorId)) {
							return result(false, "You may not edit this post");
						}
						post.body = first(fields, "body");
						return result(true, null);
					}
				}
			}
			return result(false, "No such post");
		} else if (path.equals("/favorite")) {
			if (topic(first(fields, "topicId")) == null) {
				return result(false, "No such topic");
			} else if ("1".equals(first(fields, "add"))) {
				user.favorites.add(first(fields, "topicId"));
			} else {
				user.favorites.remove(first(fields, "topicId"));
			}
			return result(true, null);
		} else if (path.equals("/moderate")) {
			Topic topic = topic(first(fields, "topicId"));
			if (!user.moderator) {
				return result(false, "You may not moderate this forum");
			} else if (topic == null) {
				return result(false, "No such topic");
			}
			boolean apply = "1".equals(first(fields, "mode"));
			switch (first(fields, "action")) {
			case "APPROVE": topic.approved = apply; break;
			case "DELETE": topic.deleted = apply; break;
			case "STICK": topic.sticky = apply; break;
			case "CLOSE": topic.closed = apply; break;
			default: return result(false, "Unknown action");
			}
			return result(true, null);
		} else if (path.equals("/notify")) {
			notified.addAll(fields.get("postId"));
			return result(true, null);
		} else if (path.equals("/messages")) {
			List<Object> items = new ArrayList<>();
			for (Map<String, String> m : forum.messages) {
				if (m.get("toUserId").equals(user.userId)) {
					items.add(item(null, m.get("subject"), user(m.get("fromUserId")).userName + ": " + m.get("body")));
				}
			}
			return ok("items", items);
		} else if (path.equals("/conversations")) {
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> c : forum.conversations) {
				if (((List<?>) c.get("userIds")).contains(user.userId)) {
					items.add(item(null, (String) c.get("title"), (String) c.get("lastMessage")));
				}
			}
			return ok("items", items);
		}
		return result(false, "Unknown request " + path);
	}
}
