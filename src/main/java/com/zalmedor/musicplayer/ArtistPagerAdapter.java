/*
 * Splits an artist screen into two pages, building a new albums fragment for position 0 and a new
 * tracks fragment for any other position, with getCount fixed at two.
 */
package com.zalmedor.musicplayer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalmedor.musicplayer.soundcloud.ArtistAlbumsFragment;
import com.zalmedor.musicplayer.soundcloud.ArtistTracksFragment;

public class ArtistPagerAdapter extends FragmentPagerAdapter {

    private final int pageCount = 2;


    public ArtistPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ArtistAlbumsFragment();
            default:
                return new ArtistTracksFragment();
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
