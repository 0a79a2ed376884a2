package com.melletor.karttaselaincore.search;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchActivity saves through SearchRecentSuggestions.
 * AUTHORITY equals the search_authority string that the drawer hands to SearchActivity.
 */
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "fi.dorvolix.silvalogis.search";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
