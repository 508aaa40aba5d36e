// Replacement of pocketsphinx-android's Assets: the folder that the game's model lies in,
// <external files dir>/sync. The game lays its model there; nothing is copied from the APK.
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final Context context;

    public Assets(Context context) {
        this.context = context;
    }

    /** Returns the sync folder, made if missing. */
    public File syncAssets() throws IOException {
        File sync = new File(context.getExternalFilesDir(null), "sync");
        if (!sync.isDirectory() && !sync.mkdirs()) {
            throw new IOException("cannot make " + sync);
        }
        return sync;
    }
}
