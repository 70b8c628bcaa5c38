/*
 * A Retrofit interface: search sends GET /search with media and term as query parameters.
 */
package com.wellaren.itunes;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The iTunes Search API.
 */
public interface ITunesService {
	@GET("/search")
	ITunesSearchResponse search(@Query("media") String media, @Query("term") String term);
}
