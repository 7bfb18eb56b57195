/*
 * Holds the editor settings as static fields. load fills them from the given preferences, with a
 * default for each missing key, and keeps the preferences in prefs.
 */
package app.syntax;

import android.content.SharedPreferences;

/**
 * The settings, read from the preferences that SettingsActivity stores them in.
 */
public final class EditorSettings {
  public static boolean darkMode;
  public static boolean wordWrap;
  public static boolean whitespace;
  public static String cflags;
  /**
   * "s" completes through the language server.
   */
  public static String completion;
  public static String lspHost;
  public static int lspPort;
  public static SharedPreferences prefs;
  public static EditorSettings instance;
  public static int refCount;

  public static void load(SharedPreferences preferences) {
    prefs = preferences;
    darkMode = preferences.getBoolean("darkmode", false);
    wordWrap = preferences.getBoolean("wordwrap", false);
    whitespace = preferences.getBoolean("whitespace", false);
    cflags = preferences.getString("cflags", "-Wall");
    completion = preferences.getString("completion", "s");
    lspHost = preferences.getString("lsphost", "127.0.0.1");
    // The port is stored as a string, so a non-numeric value makes parseInt throw
    // NumberFormatException after the other fields are already set.
    lspPort = Integer.parseInt(preferences.getString("lspport", "48455"));
  }
}
