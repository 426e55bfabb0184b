/*
 * Plays a playlist by index with one MediaPlayer, created in onCreate and released in onDestroy.
 * Callers bind through LocalBinder to reach the instance, set the playlist and index, then call
 * play, which restarts the current track from its beginning. playNext and playPrevious move the
 * index with wrap-around, and onCompletion chains straight into playNext, so a finished playlist
 * starts again from its first track.
 */
package com.zalmedor.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Started and bound service that plays a playlist of Track with one MediaPlayer. A completed track
 * moves on to the next one.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
    private final IBinder binder = new LocalBinder();

    private MediaPlayer player;

    private ArrayList<Track> playlist = new ArrayList<Track>();

    private int index = 0;

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    public void setPlaylist(ArrayList<Track> playlist) {
        this.playlist = playlist;
    }

    public void setIndex(int index) {
        // Not checked here: an out-of-range index makes play and resume return without doing
        // anything.
        this.index = index;
    }

    public Track getCurrentTrack() {
        if (index < 0 || index >= playlist.size()) {
            return null;
        }
        return playlist.get(index);
    }

    /**
     * Plays the track at the current index from its start.
     */
    public void play() {
        Track track = getCurrentTrack();
        if (track == null) {
            return;
        }
        // reset returns the player to its idle state, the only state in which MediaPlayer accepts
        // a new data source.
        player.reset();
        try {
            player.setDataSource(this, track.getUri());
            // prepare is synchronous and blocks the calling thread; any failure is only printed
            // and leaves the player unstarted.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        if (getCurrentTrack() == null) {
            return;
        }
        player.start();
    }

    public void playNext() {
        if (playlist.isEmpty()) {
            return;
        }
        // Example: with three tracks, index 2 moves to 0; the empty check above keeps the modulo
        // from dividing by zero.
        index = (index + 1) % playlist.size();
        play();
    }

    public void playPrevious() {
        if (playlist.isEmpty()) {
            return;
        }
        // Adding the size keeps the result non-negative, so index 0 of three tracks moves to 2.
        index = (index - 1 + playlist.size()) % playlist.size();
        play();
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }
}
