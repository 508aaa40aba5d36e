package com.privavio.unity.jlvideoplugin;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the files of a folder to the media scanner, so recordings show in the gallery.
 */
public class ScanFilesHelper {
    private final Context mContext;

    public ScanFilesHelper(Context context) {
        mContext = context;
    }

    /**
     * Scans each file directly in folderPath; sub-folders are skipped.
     */
    public void scanFiles(String folderPath) {
        File[] files = new File(folderPath).listFiles();
        // listFiles gives null when folderPath is not a folder or cannot be read; nothing is
        // scanned then.
        if (files == null) {
            return;
        }
        List<String> paths = new ArrayList<String>();
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        // No mime types are given, and no callback reports when the scan finishes.
        MediaScannerConnection.scanFile(mContext, paths.toArray(new String[0]), null, null);
    }
}
