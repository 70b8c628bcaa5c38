/*
 * Declares the forum server's endpoints for a Retrofit 1 client. Every method here is synchronous
 * and blocks its caller until the response arrives, so calls must run off the main thread. GET
 * methods send their arguments as query parameters, and @FormUrlEncoded POSTs send them as form
 * fields.
 */
package com.wellaren.api.forum;

import com.wellaren.helper.ForumCache.ForumActionResult;
import com.wellaren.helper.ForumCache.ForumStatusResult;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The forum server's JSON API.
 */
public interface ForumService {
	@GET("/status")
	ForumStatusResult status();

	@GET("/user")
	ForumStatusResult user();

	@FormUrlEncoded
	@POST("/signin")
	ForumStatusResult signIn(@Field("userName") String userName, @Field("password") String password);

	@FormUrlEncoded
	@POST("/signup")
	ForumStatusResult signUp(@Field("userName") String userName, @Field("email") String email,
			@Field("password") String password);

	@FormUrlEncoded
	@POST("/signout")
	ForumStatusResult signOut(@Field("token") String token);

	@GET("/forums")
	ForumStatusResult forums();

	@GET("/topics")
	ForumStatusResult topics(@Query("forumId") String forumId, @Query("mode") String mode,
			@Query("userId") String userId);

	@GET("/topic")
	ForumStatusResult topic(@Query("topicId") String topicId, @Query("page") int page, @Query("size") int size);

	@FormUrlEncoded
	@POST("/reply")
	ForumStatusResult reply(@Field("topicId") String topicId, @Field("postId") String postId,
			@Field("body") String body);

	@FormUrlEncoded
	@POST("/edit")
	ForumStatusResult edit(@Field("postId") String postId, @Field("body") String body);

	@FormUrlEncoded
	@POST("/favorite")
	ForumStatusResult favorite(@Field("topicId") String topicId, @Field("add") int add);

	/**
	 * The only endpoint that returns a ForumActionResult instead of a ForumStatusResult.
	 */
	@FormUrlEncoded
	@POST("/moderate")
	ForumActionResult moderate(@Field("topicId") String topicId, @Field("action") String action,
			@Field("mode") int mode);

	/**
	 * Each element of the list is sent as its own postId form field.
	 */
	@FormUrlEncoded
	@POST("/notify")
	ForumStatusResult notify(@Field("postId") List<String> postIds);

	@GET("/search")
	ForumStatusResult search(@Query("q") String query);

	@GET("/members")
	ForumStatusResult members();

	@GET("/statistics")
	ForumStatusResult statistics();

	@GET("/profile")
	ForumStatusResult profile(@Query("userName") String userName, @Query("userId") String userId);

	@GET("/messages")
	ForumStatusResult messages();

	@GET("/conversations")
	ForumStatusResult conversations();
}
