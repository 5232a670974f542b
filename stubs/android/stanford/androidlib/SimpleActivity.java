// Stand-in for the Stanford androidlib SimpleActivity, which no registry serves: the view lookups,
// toast, preference reads, list-click hook and field save/restore that this app's activities call.
package stanford.androidlib;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SimpleActivity extends Activity implements AdapterView.OnItemClickListener {

    /** Looks up a view by id, typed to whatever the caller assigns it to. */
    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    /** Same as $(id). */
    @SuppressWarnings("unchecked")
    public <T extends View> T findById(int id) {
        return (T) findViewById(id);
    }

    public TextView findTextView(int id) {
        return (TextView) findViewById(id);
    }

    public Button findButton(int id) {
        return (Button) findViewById(id);
    }

    /** Shows a short toast; a null message is shown as "null". */
    public void toast(String message) {
        Toast.makeText(this, String.valueOf(message), Toast.LENGTH_SHORT).show();
    }

    /** The string stored under key in the private preference file, or "" when there is none. */
    public String getSharedPreferenceString(String file, String key) {
        return getSharedPreferences(file, MODE_PRIVATE).getString(key, "");
    }

    public int getSharedPreferenceInt(String file, String key, int defaultValue) {
        return getSharedPreferences(file, MODE_PRIVATE).getInt(key, defaultValue);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** A list registered with setOnItemClickListener(this) hands its taps to onItemClick(ListView, int). */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (parent instanceof ListView) ? (ListView) parent : null;
        onItemClick(list, position);
    }

    /** Override to react to a tap on row index of list. Does nothing by default. */
    public void onItemClick(ListView list, int index) {
    }

    /**
     * Puts the subclass's own fields (non-static, non-final; primitives, Strings and other
     * Serializable values) into the bundle, each under its field name.
     */
    public void saveAllFields(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Class<?> c = getClass(); c != null && c != SimpleActivity.class && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isSavable(field)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value == null || canSerialize(value)) {
                        bundle.putSerializable(field.getName(), (Serializable) value);
                    }
                } catch (Exception e) {
                    // a field that cannot be read is left out
                }
            }
        }
    }

    /** Sets back every field that saveAllFields put into the bundle. */
    public void restoreAllFields(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Class<?> c = getClass(); c != null && c != SimpleActivity.class && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isSavable(field) || !bundle.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = bundle.get(field.getName());
                    if (value == null) {
                        if (!field.getType().isPrimitive()) {
                            field.set(this, null);
                        }
                    } else if (field.getType().isPrimitive() || field.getType().isInstance(value)) {
                        field.set(this, value);
                    }
                } catch (Exception e) {
                    // a field that cannot be set keeps its current value
                }
            }
        }
    }

    private static boolean isSavable(Field field) {
        int mods = field.getModifiers();
        if (Modifier.isStatic(mods) || Modifier.isFinal(mods) || field.isSynthetic()) {
            return false;
        }
        return isSavableType(field.getType());
    }

    /** True when value would survive being written to a parcel (nothing unserializable inside it). */
    private static boolean canSerialize(Object value) {
        if (!(value instanceof Serializable)) {
            return false;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value.getClass().getComponentType() == String.class
                || (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive())) {
            return true;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new OutputStream() {
                @Override
                public void write(int b) {
                }
            });
            out.writeObject(value);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isSavableType(Class<?> type) {
        if (type.isArray()) {
            return isSavableType(type.getComponentType());
        }
        return type.isPrimitive() || Serializable.class.isAssignableFrom(type);
    }
}
