// Stand-in for MyID3's org.cmc.music.metadata.MusicMetadata (MyID3 is not served by any registry):
// the values DownloadTask sets; MyID3.update writes them with jaudiotagger.
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

public class MusicMetadata {
    public String songTitle, artist, album, year, comment, composer, producerArtist, composer2;
    public final List<ImageData> pictures = new ArrayList<>();

    public void setSongTitle(String value) {
        songTitle = value;
    }

    public void setArtist(String value) {
        artist = value;
    }

    public void setAlbum(String value) {
        album = value;
    }

    public void setYear(String value) {
        year = value;
    }

    public void setComment(String value) {
        comment = value;
    }

    public void setComposer(String value) {
        composer = value;
    }

    /** The album artist. */
    public void setProducerArtist(String value) {
        producerArtist = value;
    }

    public void setComposer2(String value) {
        composer2 = value;
    }

    public void addPicture(ImageData picture) {
        pictures.add(picture);
    }
}
