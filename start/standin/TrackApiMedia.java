// Host side of the track API stand-in (standin.TrackApiServer in stubs/): under Robolectric the
// MediaPlayer is ShadowMediaPlayer, which never fetches a stream, so the host asks the stand-in here.
package standin;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

public class TrackApiMedia {

    /**
     * Media info for an http(s) data source, or null for any other (the host's own files). The
     * stream is fetched through java.net.URL (so https://api.soundcloud.com reaches the stand-in);
     * a stream that does not answer 200 (a refused client id answers 401) fails through the
     * player's OnErrorListener (MEDIA_ERROR_IO) as on a device. ShadowMediaPlayer fires errors only
     * at playback offsets after the start, so it comes 1 ms into playback: the looper's clock must
     * move on (idleFor) for it.
     */
    public static ShadowMediaPlayer.MediaInfo mediaInfoFor(DataSource dataSource) {
        String source;
        try {
            // DataSource keeps its string in a private field named dataSource; this ties the code
            // to that field name, and its absence fails as IllegalStateException.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            source = (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A null answer tells Host's media info provider to treat the source as a local file.
        if (!source.startsWith("http://") && !source.startsWith("https://")) return null;
        // -1 stays the mark of a failed stream: a non-200 answer never reaches the counting, and
        // an IOException sets it back.
        long length = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            if (connection.getResponseCode() == 200) {
                // The stream comes with no length: count its bytes.
                length = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream()) {
                    for (int n; (n = in.read(buffer)) > 0; ) length += n;
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            length = -1;
        }
        if (length < 0) {
            // A failed stream still gets 1000 ms of media, so playback can reach the error
            // scheduled 1 ms in.
            ShadowMediaPlayer.MediaInfo refused = new ShadowMediaPlayer.MediaInfo(1000, 0);
            refused.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
            return refused;
        }
        // Duration as a 128 kbit/s MP3 stream: 16 bytes a millisecond.
        return new ShadowMediaPlayer.MediaInfo((int) Math.max(1, length / 16), 0);
    }
}
