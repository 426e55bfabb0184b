/*
 * Shows the help screen and fills its native ad slot with a medium ad. The layout is inflated once
 * and reused, but the ad load runs on every onCreateView call; a layout without the slot skips it.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.HomeActivity;
import com.zalmedor.musicplayer.NativeAdManager;

public class HelpFragment extends Fragment {
    private View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(view == null)
            view = inflater.inflate(R.layout.help, container, false);

        ViewGroup nativeHelp = view.findViewById(R.id.native_ad_help);
        if(nativeHelp != null) {
            System.out.println("Cargando nativo");
            HomeActivity.getNativeAdManager().loadForSize(nativeHelp, NativeAdManager.Size.MEDIUM);
        }
        return view;
    }
}
