/*
 * Imports server lists shared as JSON arrays of URI strings, and exports stored servers in that
 * form or as a QR code. attemptToImport accepts a VIEW intent and keeps its data Uri in importUri.
 * For file URIs it first asks for storage read permission. readSettings then reads the Uri's text
 * and passes it to readServersList, which parses it, stores unknown servers and sets the static
 * partialImport flag. The outcome goes out as a ConfigImportedEvent on the app event bus and to
 * analytics.
 */
package com.pelrafen.an.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.pelrafen.an.App;
import com.pelrafen.an.events.ConfigImportedEvent;
import com.pelrafen.an.model.Server;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ConfigImporter {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Shared by every instance and by the static path. readServersList clears it at each parse and
     * sets it when any entry was already known, and it is read right after to build the event.
     */
    private static boolean partialImport = false;

    private ContentResolver resolver =
            App.getInstance().getApplicationContext().getContentResolver();
    private Uri importUri;

    public ConfigImporter() {
    }

    public void attemptToImport(RxPermissions rxPermissions, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Kept in a field because the file branch reads it later, from the permission callback.
        importUri = intent.getData();

        if (action == null || importUri == null) {
            return; // no import
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            String scheme = intent.getScheme();

            if ("content".compareTo(scheme) == 0) {
                // The display name is looked up only for the log line; the content is read at once
                // without a permission request.
                String contentName = getContentName(resolver, importUri);
                Timber.d("Content intent detected: %s : %s : %s : %s", action, intent.getDataString(), intent.getType(), contentName);
                readSettings();

            } else {
                if ("file".compareTo(scheme) == 0) {
                    String fileName = importUri.getLastPathSegment();
                    Timber.d("File intent detected: %s : %s : %s : %s", action, intent.getDataString(), intent.getType(), fileName);
                    // On denial the filter drops the false value, so nothing is read and no import
                    // event is posted.
                    rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .filter(f -> f)
                            .subscribe(granted -> readSettings(),
                                    t -> Timber.e(t));
                } else if ("http".compareTo(scheme) == 0) {
                }
            }
        }
    }

    /**
     * Every exception is caught here, so the event and the analytics report follow on every path,
     * with success false when reading failed.
     */
    public static boolean readSettings(String settings) {
        boolean success = false;

        try {
            success = readServersList(settings);
        } catch (Exception ex) {
            Timber.e(ex);
        }

        App.getRxEventBus().post(new ConfigImportedEvent(success, partialImport));
        App.getAnalytics().configImport(success);

        return success;
    }

    public static String makeLocalString() {
        List<Server> servers = App.getDB().getLocalServers();
        ArrayList<String> strServers = new ArrayList<String>(servers.size());
        for (Server ref : servers) {
            strServers.add(ref.getShareUri().toASCIIString());
        }
        return App.getGson().toJson(strServers);
    }

    public static String makeCloudString() {
        List<Server> cloudServers = App.getDB().getCloudServers();
        List<Server> localServers = App.getDB().getLocalServers();
        List<Server> allServers = new ArrayList<>();
        allServers.addAll(cloudServers);
        allServers.addAll(localServers);
        ArrayList<String> strServers = new ArrayList<String>(allServers.size());
        for (Server ref : allServers) {
            strServers.add(ref.getUri().toASCIIString());
        }

        // HTML escaping is off, so characters such as = and & in the URIs stay literal instead of
        // turning into Unicode escapes.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(strServers);
    }

    public static Bitmap encodeServerToQrCode(Long id) {
        Server server = App.getDB().getServerById(id);
        // The first match of the first literal is replaced by the second; the rest of the share
        // URI text is encoded as is.
        String jsonServerApi = server
                .getShareUri()
                .toASCIIString()
                .replaceFirst("serverurlhttp", "axxonnexthttp");

        Bitmap bitmap = null;
        try {
            // A WriterException, for example for text too long for a QR code, is only printed, so
            // callers receive null.
            bitmap = encodeAsBitmap(jsonServerApi, BarcodeFormat.QR_CODE, 1000, 1000);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static String getServersListJson() {
        List<Server> servers = App.getDB().getLocalServers();
        ArrayList<String> strServers = new ArrayList<String>(servers.size());
        for (Server ref : servers) {
            strServers.add(ref.getShareUri().toASCIIString());
        }
        return App.getGson().toJson(strServers);
    }

    /**
     * The event and the analytics call are sent only when opening, reading and parsing finish
     * without throwing; an exception is logged and nothing is posted.
     */
    private void readSettings() {
        InputStream is = null;
        boolean success = false;

        try {
            is = resolver.openInputStream(importUri);
            String settings = getStringFromInputStream(is);
            success = readServersList(settings);
            App.getRxEventBus().post(new ConfigImportedEvent(success, partialImport));
            App.getAnalytics().configImport(success);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Returns false without touching the database for empty text, malformed JSON or JSON null, and
     * true once every entry was handled. A string that URI.create rejects throws out of here after
     * earlier entries were already stored. Example: with A stored and the list [A, B, B], B is
     * stored once, partialImport becomes true and the result is true; "[]" gives true with
     * partialImport false.
     */
    static boolean readServersList(String settings) {
        if (settings.isEmpty()) {
            Timber.e("cant import settings: content is empty");
            return false;
        }
        Timber.d(settings);

        List<String> list = null;
        try {
            list = App.getGson().fromJson(settings, new TypeToken<List<String>>() {
            }.getType());
            if (list == null) {
                throw new Exception("cant import settings: error parsing input json");
            }
        } catch (Exception ex) {
            Timber.e(ex);
            return false;
        }
        Timber.d("connectionStrings size=%s", String.valueOf(list.size()));

        partialImport = false;
        // Deduplication relies on Server's equals and hashCode; adding each new server to this set
        // also catches repeats within the imported list.
        Set<Server> serversInDb = new HashSet<Server>();
        serversInDb.addAll(App.getDB().getServers());
        for (String str : list) {
            Server server = Server.create(URI.create(str));
            if (serversInDb.add(server)) {
                server.setId(Server.ID_UNKNOWN);
                Timber.d("add server: %d %s", App.getDB().putServer(server), server.toString());
            } else {
                partialImport = true;
                Timber.d("server already in list: %s", server.toString());
            }
        }
        return true;
    }

    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // The cursor is closed on every return; no provider answering gives no name.
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            // getColumnIndex gives -1 when the provider has no display-name column, which becomes
            // null below.
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Lines are joined with no separator, so line breaks vanish. An IOException mid-read is only
     * printed and the text read so far is returned. Closing the reader also closes the given
     * stream.
     */
    private static String getStringFromInputStream(InputStream stream) {
        BufferedReader reader = null;
        StringBuilder text = new StringBuilder();
        try {
            try {
                reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return text.toString();
    }


    /**
     * The bitmap size comes from the matrix, not from the requested width and height. Pixels are
     * filled row by row at index y*w+x: in a 1000-wide matrix, (3, 2) lands at 2003. A
     * CHARACTER_SET hint is passed only when UTF-8 is needed; otherwise hints stay null.
     */
    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        String contentsToEncode = contents;
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new Hashtable<EncodeHintType, Object>(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contentsToEncode, format, width, height, hints);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            // "café" (é is 0xE9) gets no hint and keeps ZXing's default ISO-8859-1, while text
            // holding € (0x20AC) gets UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
