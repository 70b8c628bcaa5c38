/*
 * Holds the results list that ITunesService.search returns. It has no setter.
 */
package com.wellaren.itunes;

import java.util.List;

public final class ITunesSearchResponse {
	private List<ITunesSearchResult> results;

	public List<ITunesSearchResult> getResults() {
		return results;
	}
}
