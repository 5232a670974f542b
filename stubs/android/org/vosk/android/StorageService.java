// Stand-in for the Vosk model unpacker (org.vosk.android.StorageService): it copies nothing, makes
// the target folder under the app's files and hands back a Model for it on the main thread.
package org.vosk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.vosk.Model;

public class StorageService {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private StorageService() {
    }

    public static void unpack(Context context, String sourcePath, String targetPath,
                              final Callback<Model> onComplete, final Callback<IOException> onError) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        final File target = new File(base, targetPath);
        Handler main = new Handler(Looper.getMainLooper());
        if (target.isDirectory() || target.mkdirs()) {
            final Model model = new Model(target.getAbsolutePath());
            main.post(new Runnable() {
                @Override
                public void run() {
                    onComplete.onComplete(model);
                }
            });
        } else {
            final IOException error = new IOException("Could not make folder " + target.getAbsolutePath());
            main.post(new Runnable() {
                @Override
                public void run() {
                    onError.onComplete(error);
                }
            });
        }
    }
}
