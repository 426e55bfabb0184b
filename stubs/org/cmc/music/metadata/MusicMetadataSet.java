// Stand-in for MyID3's org.cmc.music.metadata.MusicMetadataSet (MyID3 is not served by any
// registry): what MyID3.read gives back, holding the metadata that update writes.
package org.cmc.music.metadata;

public class MusicMetadataSet {
    /**
     * Always empty here, whereas MyID3 fills it from the file's existing tags.
     */
    private final MusicMetadata simplified = new MusicMetadata();

    public MusicMetadata getSimplified() {
        return simplified;
    }
}
