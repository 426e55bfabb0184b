// Stand-in for MyID3's org.cmc.music.metadata.ImageData (MyID3 is not served by any registry):
// one picture to embed, as DownloadTask builds it.
package org.cmc.music.metadata;

public class ImageData {
    public final byte[] data;
    public final String mimeType;
    public final String description;
    public final int pictureType;

    public ImageData(byte[] data, String mimeType, String description, int pictureType) {
        this.data = data;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
