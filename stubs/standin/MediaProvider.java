// Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric does
// not have. A small SQLite index of the audio files under the Music folder and of the rows handed
// to insert; it answers the Media, Albums and Artists queries the app makes.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private static final List<String> AUDIO = Arrays.asList("mp3", "ogg", "3gp", "m4a", "aac", "flac", "wav");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The helper has no database name, so the index lives in memory and is rebuilt, and the
        // Music folder rescanned, only on each onCreate; the device's provider keeps a lasting
        // index.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
                        + " artist TEXT, album TEXT, track INTEGER, duration INTEGER, album_art TEXT)");
                // title_key here is plain lower(title), whereas the device's provider fills it
                // with a collation key, so sorting by it may order titles differently.
                db.execSQL("CREATE VIEW media AS SELECT _id, _data, title, lower(title) AS title_key,"
                        + " artist, album, track, duration FROM audio");
                db.execSQL("CREATE VIEW albums AS SELECT min(_id) AS _id, album, max(artist) AS artist,"
                        + " max(album_art) AS album_art FROM audio GROUP BY album");
                db.execSQL("CREATE VIEW artists AS SELECT min(_id) AS _id, artist,"
                        + " count(DISTINCT album) AS number_of_albums FROM audio GROUP BY artist");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        index(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        return true;
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                index(f);
            } else if (AUDIO.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH))) {
                ContentValues values = new ContentValues();
                values.put(Media.DATA, f.getPath());
                values.put(Media.TITLE, name);
                values.put(Media.ARTIST, MediaStore.UNKNOWN_STRING);
                values.put(Media.ALBUM, MediaStore.UNKNOWN_STRING);
                try {
                    AudioFile audio = AudioFileIO.read(f);
                    values.put(Media.DURATION, audio.getAudioHeader().getTrackLength() * 1000L);
                    Tag tag = audio.getTag();
                    if (tag != null) {
                        put(values, Media.TITLE, tag.getFirst(FieldKey.TITLE));
                        put(values, Media.ARTIST, tag.getFirst(FieldKey.ARTIST));
                        put(values, Media.ALBUM, tag.getFirst(FieldKey.ALBUM));
                        put(values, Media.TRACK, tag.getFirst(FieldKey.TRACK));
                        Artwork art = tag.getFirstArtwork();
                        if (art != null) {
                            File artFile = File.createTempFile("albumart", null, getContext().getCacheDir());
                            FileOutputStream out = new FileOutputStream(artFile);
                            out.write(art.getBinaryData());
                            out.close();
                            values.put("album_art", artFile.getPath());
                        }
                    }
                } catch (Exception e) {
                    // Not a readable audio file: it is listed under its file name, as the device does.
                }
                db.insert("audio", null, values);
            }
        }
    }

    private static void put(ContentValues values, String column, String value) {
        if (!value.isEmpty()) values.put(column, value);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments(); // external/audio/{media[/id]|albums|artists}
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(path.get(2));
        if (path.size() == 4) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {path.get(3)});
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device's provider gives a MIME type for each media URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and always reports 0, whereas the device's provider updates the matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and always reports 0, whereas the device's provider removes the matching
        // rows.
        return 0;
    }
}
