package app.display;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Access to shared preferences.
 */
public final class Prefs
{
  /**
   * Get reader for default shared preferences.
   */
  public static Reader getDefaultPrefs(Context context) { return new Reader(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)); }

  /**
   * Get reader for named shared preferences.
   */
  public static Reader getPrefs(Context context, String container) { return new Reader(context.getSharedPreferences(container, Context.MODE_PRIVATE)); }

  /**
   * Open the default shared preferences once at start, so their file is read before the first use.
   */
  public static void init(Context context) { getDefaultPrefs(context); }

  /**
   * Wrapper for read access to preferences.<br>
   * See {@link android.content.SharedPreferences SharedPreferences}
   */
  public static class Reader
  {
    /**
     * Wrapper for write access to preferences.<br>
     * See {@link android.content.SharedPreferences.Editor android.content.SharedPreferences.Editor}
     */
    public class Writer
    {
      /** Wrapped editor */
      private SharedPreferences.Editor editor;

      /**
       * Writer is an inner class, so each instance keeps its Reader. Puts are only staged in the
       * editor until apply() is called; each put returns this for chaining.
       */
      Writer(SharedPreferences.Editor editor) { this.editor = editor; }

      /** SharedPreferences.Editor.apply. */
      public void apply() { editor.apply(); }

      /** SharedPreferences.Editor.putBoolean. */
      public Writer putBoolean(String key, boolean value) { editor.putBoolean(key, value); return this; }

      /** SharedPreferences.Editor.putFloat. */
      public Writer putFloat(String key, float value) { editor.putFloat(key, value); return this; }

      /** SharedPreferences.Editor.putInt. */
      public Writer putInt(String key, int value) { editor.putInt(key, value); return this; }

      /** SharedPreferences.Editor.putLong. */
      public Writer putLong(String key, long value) { editor.putLong(key, value); return this; }

      /** SharedPreferences.Editor.putString. */
      public Writer putString(String key, String value) { editor.putString(key, value); return this; }

      /** SharedPreferences.Editor.putStringSet. */
      public Writer putStringSet(String key, Set<String> values) { editor.putStringSet(key, values); return this; }

      /** SharedPreferences.Editor.remove. */
      public Writer remove(String key) { editor.remove(key); return this; }
    }

    /** Wrapped preferences */
    private SharedPreferences preferences;

    /**
     * Each Reader wraps one SharedPreferences instance, and getDefaultPrefs or getPrefs builds a
     * new Reader on every call. The default container name is the package name plus "_preferences"
     * in private mode, the name the platform uses for default preferences, so values stored there
     * are shared.
     */
    Reader(SharedPreferences prefs) { this.preferences = prefs; }

    /** SharedPreferences.contains. */
    public boolean hasKey(String key) { return preferences.contains(key); }

    /** SharedPreferences.edit. */
    public Writer edit() { return new Writer(preferences.edit()); }

    /** SharedPreferences.getBoolean. */
    public boolean getBoolean(String key, boolean defValue) { return preferences.getBoolean(key, defValue); }

    /** SharedPreferences.getFloat. */
    public float getFloat(String key, float defValue) { return preferences.getFloat(key, defValue); }

    /** SharedPreferences.getInt. */
    public int getInt(String key, int defValue) { return preferences.getInt(key, defValue); }

    /** SharedPreferences.getLong. */
    public long getLong(String key, long defValue) { return preferences.getLong(key, defValue); }

    /** SharedPreferences.getString. */
    public String getString(String key, String defValue) { return preferences.getString(key, defValue); }

    /** SharedPreferences.getStringSet. */
    public Set<String> getStringSet(String key, Set<String> defValues) { return preferences.getStringSet(key, defValues); }
  }
}
