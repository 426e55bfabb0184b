/*
 * Maps home pager positions to fragments and titles held by the shared home activity. Two switches
 * set the layout: TabOptions.hasExtraTab puts the search fragment at position 0 and shifts every
 * other page up by one, and isShowHelpTab adds a help page at the end. getItem, getCount and
 * getPageTitle each read both switches on every call, so all three must change together when a
 * page is added.
 */
package com.zalmedor.musicplayer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.SharedState;

/**
 * Page adapter for the home screen: three base tabs, plus an optional last tab, plus an extra tab
 * placed first when TabOptions enables it.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {
    /**
     * The three pages always present: albums, artists and file browser.
     */
    private final int pageCount = 3;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int tab) {
        if (TabOptions.hasExtraTab()) {
            // With search on, every page other than search calls this hook when its fragment is
            // requested here.
            if (tab != 0) {
               TabOptions.onOtherTabSelected();
            }
            if(tab == 0) {
                return SharedState.homeActivity.getSearchFragment();
            }
            else if (tab == 1) {
                return SharedState.homeActivity.getAlbumListFragment();
            }
            else if (tab == 2) {
                return SharedState.homeActivity.getArtistListFragment();
            }
            else if (tab == 3) {
                // Position 3 is the file browser only when search has shifted the pages; position
                // 4 then gives help if it is enabled, and any higher position falls back to the
                // file browser.
                return SharedState.homeActivity.getFileBrowserFragment();
            }
            else {
                // optional last page
                if (SharedState.homeActivity.isShowHelpTab())
                    return SharedState.homeActivity.getHelpFragment();
                else
                    return SharedState.homeActivity.getFileBrowserFragment();
            }
        } else {
            if (tab == 0) {
                return SharedState.homeActivity.getAlbumListFragment();
            } else if (tab == 1) {
                return SharedState.homeActivity.getArtistListFragment();
            } else if (tab == 2) {
                // Without search, position 3 is the last page and exists only when the help tab is
                // shown, as getCount adds it; any position past it gets the file browser.
                return SharedState.homeActivity.getFileBrowserFragment();
            } else {
                // optional last page
                if (SharedState.homeActivity.isShowHelpTab())
                    return SharedState.homeActivity.getHelpFragment();
                else
                    return SharedState.homeActivity.getFileBrowserFragment();
            }
        }
    }

    @Override
    public int getCount() {
        // Example: 3 base pages + 1 optional + 1 extra = 5. This count must match the indexes
        // handled in getItem().
        int count = SharedState.homeActivity.isShowHelpTab() ? pageCount + 1 : pageCount;
        if (TabOptions.hasExtraTab()) {
            count++;
        }
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // the extra first tab uses the title at index 5, the others shift down by one
        if (TabOptions.hasExtraTab() && position == 0)
            position = 5;
        else if (TabOptions.hasExtraTab())
            position--;
        // An out-of-range index, for example a tabs array with fewer than six entries, returns an
        // empty title instead of throwing.
        try {
            // Example: with search and help, positions 0 to 4 read tabs entries 5, 0, 1, 2 and 3.
            return SharedState.homeActivity.getResources().getStringArray(R.array.tabs)[position];
        } catch (Exception ex) {
            return "";
        }
    }
}
