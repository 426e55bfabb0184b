// Stand-in for MyID3's org.cmc.music.myid3.MyID3 (MyID3 is not served by any registry): reads and
// updates an MP3's ID3 tag by handing the work to jaudiotagger.
package org.cmc.music.myid3;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.images.AndroidArtwork;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    /** Fails with IOException when jaudiotagger cannot read the file as audio. */
    public MusicMetadataSet read(File file) throws IOException {
        // Only checks that jaudiotagger can read the file as audio; the set returned carries none
        // of the file's existing tags, whereas MyID3's read parses them into it.
        try {
            AudioFileIO.read(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return new MusicMetadataSet();
    }

    /** Writes every value set in values into the file's tag (null values are left as they are). */
    public void update(File file, MusicMetadataSet set, MusicMetadata values) throws Exception {
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.TITLE, values.songTitle);
        set(tag, FieldKey.ARTIST, values.artist);
        set(tag, FieldKey.ALBUM, values.album);
        set(tag, FieldKey.ALBUM_ARTIST, values.producerArtist);
        set(tag, FieldKey.COMPOSER, values.composer);
        set(tag, FieldKey.COMMENT, values.comment);
        set(tag, FieldKey.YEAR, values.year);
        // The second composer joins the first as another value of the same field.
        if (values.composer2 != null && !values.composer2.equals(values.composer)) {
            tag.addField(FieldKey.COMPOSER, values.composer2);
        }
        for (ImageData picture : values.pictures) {
            // Built without decoding the image (no java.awt/ImageIO on Android).
            AndroidArtwork artwork = new AndroidArtwork();
            artwork.setBinaryData(picture.data);
            artwork.setMimeType(picture.mimeType == null || picture.mimeType.isEmpty()
                    ? ImageFormats.getMimeTypeForBinarySignature(picture.data) : picture.mimeType);
            artwork.setDescription(picture.description);
            artwork.setPictureType(picture.pictureType);
            tag.setField(artwork);
        }
        audioFile.commit();
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value != null) tag.setField(key, value);
    }
}
