/*
 * Reports whether the home pager shows its extra first tab by asking the shared home activity
 * whether search is enabled.
 */
package com.zalmedor.musicplayer;

import com.zalmedor.musicplayer.Activities.SharedState;

/**
 * Tab switches of the home pager. The extra first tab is the search tab, shown when the config
 * enables search.
 */
public class TabOptions {

    public static boolean hasExtraTab() {
        return SharedState.homeActivity.isSearchEnabled();
    }

    public static void onOtherTabSelected() {
    }

    public static void onSearch() {
    }
}
