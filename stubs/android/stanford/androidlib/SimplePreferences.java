// Stand-in for the Stanford androidlib SimplePreferences, which no registry serves: reads and writes
// of string and int values in a named private SharedPreferences file.
package stanford.androidlib;

import android.content.Context;
import android.content.SharedPreferences;

public class SimplePreferences {
    private final Context context;

    private SimplePreferences(Context context) {
        this.context = context;
    }

    public static SimplePreferences with(Context context) {
        return new SimplePreferences(context);
    }

    private SharedPreferences file(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public SimplePreferences setShared(String file, String name, String value) {
        file(file).edit().putString(name, value).apply();
        return this;
    }

    public SimplePreferences setShared(String file, String name, int value) {
        file(file).edit().putInt(name, value).apply();
        return this;
    }

    /** The string stored under name, or "" when there is none. */
    public String getSharedString(String file, String name) {
        return file(file).getString(name, "");
    }

    /** The int stored under name, or 0 when there is none. */
    public int getSharedInt(String file, String name) {
        return file(file).getInt(name, 0);
    }

    public boolean hasShared(String file, String name) {
        return file(file).contains(name);
    }
}
