package com.tortarix.mobile.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.android.volley.toolbox.ImageLoader;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.util.NetworkQueueManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content store. Content is named by a urid; it is fetched from the content site (setSite) into
 * ContentStorage with a Content record each, and handed to pages through
 * http://__tortarix_content/content/&lt;urid&gt;. app() is null until ContentInitializer has run.
 */
public class ContentNode {
    public static final String LOCAL_HOST = "__tortarix_content";
    static final String TAG = "ContentNode";
    static final long WAIT_MS = 30000;
    static final int IMAGE_CACHE_ENTRIES = 32;

    static String site;
    /**
     * The store in use; replaced when another application context initialises it.
     */
    public static ContentNode _node;

    Context context;
    SQLiteOpenHelper helper;
    ContentStorage storage;
    ImageLoader imageLoader;

    ContentNode(Context context) {
        this.context = context;
        this.helper = new SQLiteOpenHelper(context, "content.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(Content.CREATE_SQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        this.storage = new ContentStorage(new File(context.getFilesDir(), "content"));
    }

    public static void setSite(String site) {
        ContentNode.site = site;
    }

    public static ContentNode app() {
        return _node;
    }

    /**
     * Opens the store of this application once. A download cut short by an earlier exit is
     * forgotten, so the next prepare starts it again.
     */
    public static synchronized ContentNode initNode(Context context) throws SQLException {
        Context appContext = context.getApplicationContext();
        if (_node == null || _node.context != appContext) {
            ContentNode n = new ContentNode(appContext);
            try {
                n.db().delete(Content.TABLE, "state = ?", new String[]{String.valueOf(Content.STATE_DOWNLOADING)});
            } catch (android.database.SQLException e) {
                throw new SQLException(e);
            }
            _node = n;
        }
        return _node;
    }

    SQLiteDatabase db() throws SQLException {
        try {
            return helper.getWritableDatabase();
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The record of urid as stored, or null; fetches nothing.
     */
    public Content load(String urid) throws SQLException {
        return Content.find(db(), urid);
    }

    /**
     * The record of urid. Without a usable one the file is fetched on the calling thread; null when
     * that fails. A record still downloading elsewhere is returned as it is.
     */
    public Content loadWithSyncFetch(String urid) throws SQLException {
        if (!startDownload(urid)) {
            return load(urid);
        }
        return fetch(urid);
    }

    /**
     * Starts fetching urid in the background unless it is stored or already downloading.
     */
    public void prepare(final String urid) {
        try {
            if (startDownload(urid)) {
                Processor.getProcessor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fetch(urid);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks urid as downloading when it has no record or a failed one; returns whether it did.
     */
    synchronized boolean startDownload(String urid) throws SQLException {
        Content c = load(urid);
        if (c != null && c.getState() != Content.STATE_FAILED) {
            return false;
        }
        new Content(urid, Content.STATE_DOWNLOADING, null, Uri.parse(urid).getLastPathSegment(), null, 0).save(db());
        return true;
    }

    /**
     * Downloads urid from the content site and records the outcome; the ready record, or null.
     */
    Content fetch(String urid) throws SQLException {
        String name = UUID.randomUUID().toString();
        String originalName = Uri.parse(urid).getLastPathSegment();
        Content c;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(site + "/" + urid).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                String type = conn.getContentType();
                InputStream in = conn.getInputStream();
                try {
                    long size = storage.write(name, in).getFile().length();
                    c = new Content(urid, Content.STATE_READY, name, originalName,
                            type == null ? null : type.split(";")[0].trim(), size);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "fetch " + urid + ": " + e);
            c = new Content(urid, Content.STATE_FAILED, null, originalName, null, 0);
        }
        c.save(db());
        synchronized (this) {
            notifyAll();
        }
        return c.isReady() ? c : null;
    }

    public ContentStorage.ContentFile contentFileFromContent(Content content) {
        return storage.file(content.getFileName());
    }

    /**
     * The stored file of urid for a WebView, fetched first when needed; null when it cannot be had.
     */
    public WebResourceResponse loadToWeb(String urid) {
        try {
            Content c = loadWithSyncFetch(urid);
            long deadline = System.currentTimeMillis() + WAIT_MS;
            synchronized (this) {
                while (c != null && c.isDownloading() && System.currentTimeMillis() < deadline) {
                    wait(200);
                    c = load(urid);
                }
            }
            return c != null && c.isReady() ? webResponse(c) : null;
        } catch (SQLException | IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    WebResourceResponse webResponse(Content c) throws IOException {
        return new WebResourceResponse(c.getMimeType(), null, contentFileFromContent(c).openStream());
    }

    /**
     * True for a URL on the content site.
     */
    public boolean isContentAccessURL(String url) {
        return site != null && url.startsWith(site + "/");
    }

    /**
     * Answers a content site URL from the store when its content is ready; otherwise starts the
     * download and returns null, so the WebView loads it from the site.
     */
    public WebResourceResponse prepareURL(String url) {
        String urid = Uri.parse(url).getLastPathSegment();
        try {
            Content c = load(urid);
            if (c != null && c.isReady()) {
                return webResponse(c);
            }
            prepare(urid);
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A URL a page can load: the stored copy when ready, else the content site's (and the download
     * starts).
     */
    public String accessibleURL(String urid) throws SQLException {
        Content c = load(urid);
        if (c != null && c.isReady()) {
            return "http://" + LOCAL_HOST + "/content/" + urid;
        }
        prepare(urid);
        return site + "/" + urid;
    }

    /**
     * Stores decoded base64 as new content; IllegalArgumentException when the text is not base64.
     */
    public Content createByBase64File(String content, String fileType) throws SQLException {
        byte[] bytes = Base64.decode(content, Base64.DEFAULT);
        String urid = newUrid();
        return create(urid, new ByteArrayInputStream(bytes), urid + "." + fileType, fileType);
    }

    /**
     * Stores a copy of a local file (a path or file:// URL) as new content.
     */
    public Content createByFile(String path) throws SQLException {
        File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        try {
            InputStream in = new FileInputStream(file);
            try {
                String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                return create(newUrid(), in, file.getName(), ext);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SQLException("cannot read " + path, e);
        }
    }

    String newUrid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    Content create(String urid, InputStream in, String originalName, String ext) throws SQLException {
        try {
            long size = storage.write(urid, in).getFile().length();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Content c = new Content(urid, Content.STATE_READY, urid, originalName,
                    mime == null ? "application/octet-stream" : mime, size);
            c.save(db());
            return c;
        } catch (IOException e) {
            throw new SQLException("cannot store " + urid, e);
        }
    }

    /**
     * The state of each urid: downloading, ready, failed, or none without a record.
     */
    public JSONObject loadContentState(List<String> urids) throws JSONException {
        JSONObject states = new JSONObject();
        for (String urid : urids) {
            String state = "none";
            try {
                Content c = load(urid);
                if (c != null) {
                    state = c.getStateName();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            states.put(urid, state);
        }
        return states;
    }

    /**
     * The image loader of native views, on the app's Volley queue with a small memory cache.
     */
    public synchronized ImageLoader imageLoader() {
        if (imageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_ENTRIES);
            imageLoader = new ImageLoader(NetworkQueueManager.appQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
