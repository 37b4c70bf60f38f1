/*
 * Backs recent search suggestions for items under a fixed authority, recording past queries with
 * DATABASE_MODE_QUERIES set up in the constructor.
 */
package com.dradera.core;

import android.content.SearchRecentSuggestionsProvider;

public class ItemSuggestionProvider extends SearchRecentSuggestionsProvider {
        public final static String AUTHORITY = "com.dradera.core.item_suggestions";
        public final static int MODE = DATABASE_MODE_QUERIES;

        public ItemSuggestionProvider() {
                setupSuggestions(AUTHORITY, MODE);
        }
}
