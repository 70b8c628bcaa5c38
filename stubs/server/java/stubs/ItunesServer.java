/*
 * Stand-in for the iTunes Search API: answers GET /search?media=podcast&term=... from the catalogue
 * in itunes-catalogue.json, matching the term in the collection names, shaped like the real API.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ItunesServer extends StubServer {
	private final List<Map<String, String>> catalogue = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public ItunesServer() throws IOException {
		for (Object entry : readData("/itunes-catalogue.json", List.class)) {
			catalogue.add((Map<String, String>) entry);
		}
	}

	@Override
	protected Object answer(HttpExchange exchange, String path, Map<String, List<String>> fields) {
		List<Map<String, String>> results = new ArrayList<>();
		String term = first(fields, "term");
		if (path.equals("/search") && "podcast".equals(first(fields, "media")) && term != null) {
			for (Map<String, String> entry : catalogue) {
				// Only collectionName is searched here; the real API also matches artist names.
				if (entry.get("collectionName").toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
					results.add(entry);
				}
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("resultCount", results.size());
		answer.put("results", results);
		return answer;
	}
}
