/*
 * Shows an artist screen built from a custom action bar and a view pager whose pages come from
 * ArtistPagerAdapter. The back button in the bar and the home menu item both just finish the
 * activity. The artist name is read from the "Artist" intent extra after the pager is set up.
 */
package com.zalmedor.musicplayer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.ArtistPagerAdapter;

public class ArtistActivity extends FragmentActivity {
    private ViewPager viewPager;
    private ArtistPagerAdapter pagerAdapter;
    String artistName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artistact);

        // We'll setup our action bar
        LayoutInflater inf = getLayoutInflater();
        // Root is passed only for layout params; the bar is attached later at index 0 so it comes
        // first, above the pager.
        View actionBar = inf.inflate(R.layout.action_bar, findViewById(R.id.root), false);

        // attach a custom listener to the back button, so that it will behave as expected
        View backBtn = actionBar.findViewById(R.id.action_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // go back to previous activity
                goBack();
            }
        });

        // set the title
        TextView title = actionBar.findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.albums));

        // now add our custom action bar
        ((ViewGroup) findViewById(R.id.root)).addView(actionBar, 0);

        // The adapter takes the support fragment manager, which FragmentActivity provides.
        pagerAdapter = new ArtistPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.artistpager);
        viewPager.setAdapter(pagerAdapter);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The launching intent must carry extras; a missing "Artist" key gives null.
        artistName = b.getString("Artist");
    }

    // handle clicks on the back button
    private void goBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
