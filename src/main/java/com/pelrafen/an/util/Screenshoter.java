package com.pelrafen.an.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.pelrafen.an.R;
import com.pelrafen.an.model.Screenshot;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The saved pictures: the images exported from cameras into Pictures/axxon2, the folder
 * MediaExporter writes them to. Lists them, and shares, opens or deletes them.
 */
public class Screenshoter {

    /**
     * The provider registered for the Movies/axxon2 and Pictures/axxon2 folders.
     */
    private static final String AUTHORITY = "com.pelrafen.an.provider_movie";
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png"};

    private final File picturesDir;

    public Screenshoter(Context context) {
        picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "axxon2");
    }

    /**
     * Newest first; an empty list when the folder is missing or unreadable. The list is mutable.
     */
    public List<Screenshot> getSavedPictures() {
        List<Screenshot> pictures = new ArrayList<>();
        File[] files = picturesDir.listFiles();
        if (files == null) return pictures;

        for (File file : files) {
            if (!file.isFile() || !isImage(file)) continue;
            Screenshot screenshot = new Screenshot();
            screenshot.imageFile = file;
            screenshot.time = file.lastModified();
            pictures.add(screenshot);
        }
        Collections.sort(pictures, (l, r) -> Long.compare(r.time, l.time));
        return pictures;
    }

    /**
     * Offers the picture to another app through the system chooser.
     */
    public static void sendImage(Context context, File file) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_STREAM, makeUri(context, file));
        send.setType("image/*");
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(send, context.getString(R.string.share_content)));
    }

    /**
     * Opens the picture in the user's image viewer.
     */
    public static void openImage(Context context, File file) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(makeUri(context, file), "image/*");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, view);
    }

    /**
     * Deletes the files of the given pictures; a file that cannot be deleted is logged and left.
     */
    public static void delete(List<Screenshot> screenshots) {
        for (Screenshot screenshot : screenshots) {
            if (screenshot.imageFile != null && !screenshot.imageFile.delete()) {
                Timber.w("cannot delete %s", screenshot.imageFile);
            }
        }
    }

    /**
     * From Android N on a file:// uri may not leave the app, so a content uri of the provider is
     * handed out instead.
     */
    private static Uri makeUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static boolean isImage(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (name.endsWith(extension)) return true;
        }
        return false;
    }
}
