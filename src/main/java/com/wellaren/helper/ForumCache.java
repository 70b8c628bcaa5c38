/*
 * Creates one ForumSession and one Retrofit ForumService per module id. Both are kept in maps
 * behind the synchronized getSession and service. Every service's interceptor reads the shared
 * volatile authToken and userAgent at request time, so setCredentials affects every module's
 * service, including services built earlier. signIn clears the credentials and, on success, stores
 * the token and user agent the server sent. Calls that catch RetrofitError turn it into an
 * unsuccessful result through failed; the other calls let it reach their caller.
 */
package com.wellaren.helper;

import android.net.Uri;

import com.wellaren.api.forum.ForumInfo;
import com.wellaren.api.forum.ForumItem;
import com.wellaren.api.forum.ForumPost;
import com.wellaren.api.forum.ForumService;
import com.wellaren.api.forum.ForumSession;
import com.wellaren.api.forum.ForumUser;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Constants.DisplayMode;
import com.wellaren.core.forum.ForumTopicState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * The forum client: one session per forum module, and every call the forum screens make to the
 * forum's server. The token and user agent in force are sent with each request.
 */
public final class ForumCache {
	/**
	 * Sent whenever userAgent is null, for example before sign-in, or after a sign-in whose answer
	 * carried no user agent.
	 */
	public static final String DEFAULT_USER_AGENT = "Wellaren/1.0 (Android)";

	/**
	 * A server answer: whether it succeeded, its message, and whatever data the call returns.
	 */
	public static class ForumStatusResult {
		/**
		 * Starts false, so a result built locally counts as failed until something sets it.
		 */
		public boolean success;
		public String message;
		public ForumInfo forumInfo;
		public ForumUser user;
		public String token;
		public String userAgent;
		public ForumTopicState topic;
		public List<ForumTopicState> topics;
		public List<ForumPost> posts;
		public List<ForumUser> users;
		public List<ForumItem> items;
	}

	/** The answer to a moderation call. */
	public static final class ForumActionResult extends ForumStatusResult {
	}

	/**
	 * Written by setCredentials and read inside the interceptor on the request thread, hence
	 * volatile. A null token means requests go without X-Auth-Token.
	 */
	public volatile String authToken;
	public volatile String userAgent;

	private final ApplicationContext context;
	/**
	 * Both maps are touched only inside synchronized methods, and no entry is ever removed. A
	 * module whose address changes therefore keeps its first session and endpoint.
	 */
	private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
	private final Map<Long, ForumService> services = new HashMap<Long, ForumService>();

	public ForumCache(ApplicationContext context) {
		this.context = context;
	}

	public synchronized ForumSession getSession(long moduleId) {
		ForumSession session = sessions.get(moduleId);
		if (session == null) {
			// The module must already exist in the data manager when its session is first created.
			session = new ForumSession(moduleId, context.dataManager.getModule(moduleId).getAddress(),
					context.forumPreferences);
			sessions.put(moduleId, session);
		}
		return session;
	}

	private synchronized ForumService service(long moduleId) {
		ForumService service = services.get(moduleId);
		if (service == null) {
			// Calls getSession while holding this lock. Both methods lock the same object, and
			// Java locks are reentrant.
			service = new RestAdapter.Builder().setEndpoint(getSession(moduleId).address)
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							if (authToken != null) {
								request.addHeader("X-Auth-Token", authToken);
							}
							request.addHeader("User-Agent", userAgent != null ? userAgent : DEFAULT_USER_AGENT);
						}
					}).build().create(ForumService.class);
			services.put(moduleId, service);
		}
		return service;
	}

	/**
	 * Generic so that moderate gets a ForumActionResult back without a cast. The message is the
	 * RetrofitError's message.
	 */
	private static <T extends ForumStatusResult> T failed(T result, RetrofitError error) {
		result.success = false;
		result.message = error.getMessage();
		return result;
	}

	/** Reads the forum's settings into its session; not successful when the forum is closed. */
	public ForumStatusResult getStatus(long moduleId) {
		// A RetrofitError is not caught here. The session's forumInfo is replaced even when
		// success is false.
		ForumStatusResult result = service(moduleId).status();
		getSession(moduleId).forumInfo = result.forumInfo;
		return result;
	}

	public void syncForumInfo(long moduleId) {
		getStatus(moduleId);
	}

	/** Loads the signed-in user of the credentials in force, or none. */
	public void syncUser(long moduleId) {
		ForumSession session = getSession(moduleId);
		// Without a token no request is sent and the session's user is cleared.
		if (!hasCredentials()) {
			session.user = null;
			return;
		}
		ForumStatusResult result = service(moduleId).user();
		// A failed answer clears the user instead of keeping the previous one.
		session.user = result.success ? result.user : null;
	}

	public void refresh(long moduleId) {
		syncUser(moduleId);
	}

	public void setCredentials(String authToken, String userAgent) {
		this.authToken = authToken;
		this.userAgent = userAgent;
	}

	public boolean hasCredentials() {
		return authToken != null;
	}

	/** Signs in or up; on success the credentials are in force and the session has its user. */
	public ForumStatusResult signIn(long moduleId, String userName, String email, String password) {
		try {
			// Cleared first, so the sign-in request goes with no old token and the default user
			// agent, and a failure leaves no token in force.
			setCredentials(null, null);
			// A null email means sign in; any non-null email means sign up.
			ForumStatusResult result = email == null ? service(moduleId).signIn(userName, password)
					: service(moduleId).signUp(userName, email, password);
			if (result.success) {
				setCredentials(result.token, result.userAgent);
				getSession(moduleId).user = result.user;
			}
			return result;
		} catch (RetrofitError error) {
			return failed(new ForumStatusResult(), error);
		}
	}

	public boolean signOut(long moduleId) {
		try {
			// Sends the current token even when it is null, and any RetrofitError counts as
			// failure. The credentials are left as they were.
			return service(moduleId).signOut(authToken).success;
		} catch (RetrofitError error) {
			return false;
		}
	}

	public List<ForumItem> getForums(long moduleId) {
		return service(moduleId).forums().items;
	}

	public List<ForumTopicState> getTopics(long moduleId, String forumId) {
		// Filters by forum only: the mode and the user id go as null.
		return service(moduleId).topics(forumId, null, null).topics;
	}

	public List<ForumTopicState> getTopics(long moduleId, DisplayMode mode, String userId) {
		// mode.name() is sent as text, so mode must not be null. forumId goes as null.
		return service(moduleId).topics(null, mode.name(), userId).topics;
	}

	public List<ForumTopicState> search(long moduleId, String query) {
		return service(moduleId).search(query).topics;
	}

	/**
	 * Loads one page of a topic's posts. The open topic takes the server's post total, or becomes
	 * this topic when another one was open.
	 */
	public List<ForumPost> loadTopic(long moduleId, String topicId, int pageIndex, int pageSize) {
		ForumStatusResult result = service(moduleId).topic(topicId, pageIndex, pageSize);
		ForumTopicState current = context.forumState.currentTopic;
		// When the same topic is already open, only its post total is updated and the rest of that
		// state is kept. Otherwise the server's topic replaces it. For example, with topic "7"
		// open, loading "7" updates totalPostCount, while loading "9" swaps in the new topic.
		if (current != null && topicId.equals(current.topicId)) {
			current.totalPostCount = result.topic.totalPostCount;
		} else {
			context.forumState.currentTopic = result.topic;
		}
		return result.posts;
	}

	public ForumStatusResult reply(long moduleId, String topicId, String postId, String body) {
		try {
			return service(moduleId).reply(topicId, postId, body);
		} catch (RetrofitError error) {
			return failed(new ForumStatusResult(), error);
		}
	}

	public ForumStatusResult editPost(long moduleId, String postId, String body) {
		try {
			return service(moduleId).edit(postId, body);
		} catch (RetrofitError error) {
			return failed(new ForumStatusResult(), error);
		}
	}

	public ForumStatusResult addFavoriteTopic(long moduleId, String topicId) {
		// addFavoriteTopic sends 1 and removeFavoriteTopic sends 0. Unlike reply, errors are not
		// caught here.
		return service(moduleId).favorite(topicId, 1);
	}

	public ForumStatusResult removeFavoriteTopic(long moduleId, String topicId) {
		return service(moduleId).favorite(topicId, 0);
	}

	public ForumStatusResult notifyUsers(long moduleId, List<String> postIds) {
		try {
			return service(moduleId).notify(postIds);
		} catch (RetrofitError error) {
			return failed(new ForumStatusResult(), error);
		}
	}

	/** Mode 1 applies the action to the topic, mode 2 reverses it. */
	private ForumActionResult moderate(long moduleId, String topicId, String action, int mode) {
		try {
			return service(moduleId).moderate(topicId, action, mode);
		} catch (RetrofitError error) {
			return failed(new ForumActionResult(), error);
		}
	}

	public ForumActionResult deleteTopic(long moduleId, String topicId, int mode) {
		// mode is passed through unchanged to moderate.
		return moderate(moduleId, topicId, "DELETE", mode);
	}

	public ForumActionResult closeTopic(long moduleId, String topicId, int mode) {
		return moderate(moduleId, topicId, "CLOSE", mode);
	}

	public ForumActionResult approveTopic(long moduleId, String topicId, int mode) {
		return moderate(moduleId, topicId, "APPROVE", mode);
	}

	public ForumActionResult stickTopic(long moduleId, String topicId, int mode) {
		return moderate(moduleId, topicId, "STICK", mode);
	}

	public List<ForumUser> getMembers(long moduleId) {
		return service(moduleId).members().users;
	}

	public List<ForumItem> getStatistics(long moduleId) {
		return service(moduleId).statistics().items;
	}

	public List<ForumItem> getProfile(long moduleId, String userName, String userId) {
		return service(moduleId).profile(userName, userId).items;
	}

	public List<ForumItem> getMessages(long moduleId) {
		return service(moduleId).messages().items;
	}

	public List<ForumItem> getConversations(long moduleId) {
		return service(moduleId).conversations().items;
	}

	/** The address where the forum's server shows the topic. */
	public static String getTopicUrl(ForumSession session, String topicId, String title, String forumId,
			String forumTitle) {
		// Uri.encode escapes the topic id, so for example a space in it becomes %20.
		return session.address + "/topic?topicId=" + Uri.encode(topicId);
	}
}
