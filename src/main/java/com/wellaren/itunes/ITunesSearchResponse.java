package com.wellaren.itunes;

import java.util.List;

public final class ITunesSearchResponse {
	private int resultCount;
	private List<ITunesSearchResult> results;

	public int getResultCount() {
		return resultCount;
	}

	public List<ITunesSearchResult> getResults() {
		return results;
	}
}
