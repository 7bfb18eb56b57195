/*
 * Checks SettingsActivity against MainActivity. setUp stores cflags "-g" in the default
 * preferences, points pwd at a temp folder and opens a.c (position 2, after the header and "..").
 * settings() opens the settings screen from the intent the menu item starts, and back() destroys
 * it and pauses and resumes the main activity so the changed settings reach its editor.
 */
package cn.valvario.termuc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import app.syntax.EditorSettings;
import java.util.TreeMap;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  SharedPreferences prefs;
  ActivityController<MainActivity> main;
  MainActivity a;
  ActivityController<SettingsActivity> sc;

  /** Starts with a.c open in a tab. */
  @Before
  public void setUp() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    (prefs = PreferenceManager.getDefaultSharedPreferences(app)).edit().putString("cflags", "-g").commit();
    tmp.newFile("a.c");
    app.getSharedPreferences("MainActivity", 0).edit().putString("pwd", tmp.getRoot().getPath()).commit();
    main = Robolectric.buildActivity(MainActivity.class).setup();
    a = main.get();
    a.<ListView>findViewById(R.id.file_list).performItemClick(null, 2, 2);
    shadowOf(Looper.getMainLooper()).idle();
  }

  SettingsActivity settings() {
    shadowOf(a).clickMenuItem(R.id.settings);
    sc = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    return sc.get();
  }

  void back() {
    sc.pause().stop().destroy();
    main.pause().resume();
  }

  @Test
  public void settingsStoredLoadedAndApplied() {
    SettingsActivity s = settings();
    assertEquals("-g", s.cflagsPref.getText());
    s.darkModePref.setChecked(true);
    s.wordWrapPref.setChecked(true);
    s.whitespacePref.setChecked(true);
    s.cflagsPref.setText("-O2");
    s.lspHostPref.setText("localhost");
    s.lspPortPref.setText("48461");
    back();
    assertTrue(a.editor.wordWrap);
    assertTrue(a.editor.showNonPrinting);
    assertNotNull(a.editor.formatter);
    // A TreeMap sorts the stored keys so the string is stable; completion=s is stored though this
    // test never sets it.
    assertEquals("{cflags=-O2, completion=s, darkmode=true, lsphost=localhost, lspport=48461, "
        + "whitespace=true, wordwrap=true}", new TreeMap<>(prefs.getAll()).toString());
    // The statics are reset before a new activity is built, so the asserts below show they are
    // loaded from preferences on create.
    EditorSettings.cflags = null;
    EditorSettings.lspPort = 0;
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("-O2", EditorSettings.cflags);
    assertEquals(48461, EditorSettings.lspPort);
    // Dark mode gives both activities Theme_Holo.
    assertEquals(android.R.style.Theme_Holo, (int) shadowOf(a).callGetThemeResId());
    assertEquals(android.R.style.Theme_Holo, (int) shadowOf(settings()).callGetThemeResId());
    // An empty port is neither applied nor stored: both values stay 48461.
    settings().lspPortPref.setText("");
    back();
    assertEquals(48461, EditorSettings.lspPort);
    assertEquals("48461", prefs.getString("lspport", null));
  }

  @Test
  public void completionOtherThanClangdDisablesServer() {
    SettingsActivity s = settings();
    // Choosing "b" is accepted, disables host and port, shows one toast, and after back leaves the
    // editor with no formatter.
    assertTrue(s.onPreferenceChange(s.completionPref, "b"));
    s.completionPref.setValue("b");
    assertFalse(s.lspHostPref.isEnabled());
    assertFalse(s.lspPortPref.isEnabled());
    assertEquals("敬请期待\nComing soon", ShadowToast.getTextOfLatestToast());
    back();
    assertNull(a.editor.formatter);
    s = settings();
    assertEquals("b", s.completionPref.getValue());
    assertFalse(s.lspPortPref.isEnabled());
    // Going back to "s" enables the port again without a second toast.
    s.onPreferenceChange(s.completionPref, "s");
    assertTrue(s.lspPortPref.isEnabled());
    assertEquals(1, ShadowToast.shownToastCount());
  }
}
