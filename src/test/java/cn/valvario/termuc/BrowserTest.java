/*
 * Drives MainActivity's file browser under Robolectric. setUp builds a temp folder holding
 * lib/x.h, a.c (containing "x") and z.txt, stores it as "pwd" in the MainActivity preferences and
 * starts the activity. rows() renders each list row through the adapter, so index 0 is the header
 * showing the folder path, followed by ".." and the entries. Tests cover the first listing and the
 * server intent, permission results, tapping through folders, creating, long-press deletion and
 * the list panel.
 */
package cn.valvario.termuc;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File root;
  ActivityController<MainActivity> c;
  MainActivity a;
  ListView list;

  @Before
  public void setUp() throws Exception {
    root = tmp.getRoot();
    tmp.newFolder("lib");
    tmp.newFile("lib/x.h");
    Files.write(tmp.newFile("a.c").toPath(), "x".getBytes());
    tmp.newFile("z.txt");
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("pwd", root.getPath()).commit();
    start(null);
  }

  /** A new activity, or the given one. */
  void start(ActivityController<MainActivity> controller) {
    // Sets both c and a; after recreate, passing the returned controller picks up the new activity
    // instance.
    a = (c = controller != null ? controller : Robolectric.buildActivity(MainActivity.class).setup()).get();
    list = a.findViewById(R.id.file_list);
  }

  /** Header and rows as shown. */
  List<String> rows() {
    List<String> r = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) r.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
    return r;
  }

  @Test
  public void startListsSavedFolderAndStartsClangd() {
    MainActivity.lspClient = null;
    start(null);
    // The temp root has a parent, so ".." follows the header, then the entries in name order with
    // lib shown as "lib/".
    assertEquals(asList(root.getPath(), "..", "a.c", "lib/", "z.txt"), rows());
    assertEquals(View.VISIBLE, a.emptyView.getVisibility());
    // With no saved pwd the header shows the external storage folder instead.
    a.getPreferences(0).edit().clear().commit();
    start(null);
    assertEquals(g.TermuxUtils.externalStorageDir.getPath(), rows().get(0));
    android.content.Intent i = shadowOf(a).getNextStartedService();
    assertEquals("com.termux/.app.RunCommandService", i.getComponent().flattenToShortString());
    assertEquals("/system/bin/nc", i.getStringExtra("com.termux.RUN_COMMAND_PATH"));
    assertEquals(asList("-l", "-s", "127.0.0.1", "-p", "48455", "clangd"),
        asList(i.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")).subList(0, 6));
  }

  @Test
  public void grantedPermissionsRefreshTheList() throws Exception {
    assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
    tmp.newFile("b.c");
    // With one permission denied (-1) the five rows from start stay, without b.c; with both grants
    // 0 the list reloads and b.c sits after ".." and a.c.
    a.onRequestPermissionsResult(0, new String[2], new int[] {-1, 0});
    assertEquals(5, rows().size());
    a.onRequestPermissionsResult(0, new String[2], new int[2]);
    assertEquals("b.c", rows().get(3));
  }

  @Test
  public void browseFollowsTapsAndKeepsFolder() {
    List<String> lib = asList(root.getPath() + "/lib", "..", "x.h");
    // Positions count the header: 3 is lib/, then 1 is ".." back to the root, and 0, the header,
    // leaves the folder as it was.
    list.performItemClick(null, 3, 3);
    assertEquals(lib, rows());
    list.performItemClick(null, 1, 1);
    assertEquals(root.getPath(), rows().get(0));
    list.performItemClick(null, 0, 0);
    assertEquals(5, rows().size());
    list.performItemClick(null, 3, 3);
    // Both a fresh activity and a recreated one must reopen lib.
    c.pause().stop();
    start(null);
    assertEquals(lib, rows());
    start(c.recreate());
    assertEquals(lib, rows());
  }

  void create(String name, int button) {
    // Child 1 of subContainer opens the name dialog; per the results below, the positive button
    // makes a file and the neutral one a folder.
    a.subContainer.getChildAt(1).performClick();
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((TextView) d.findViewById(R.id.edit_name)).setText(name);
    d.getButton(button).performClick();
    // Runs work the click posted to the main looper before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void createFileAndFolderLeavesExistingAlone() throws Exception {
    create("n.c", AlertDialog.BUTTON_POSITIVE);
    create("d", AlertDialog.BUTTON_NEUTRAL);
    // Names that exist are left alone: a.c as a folder and lib as a file create nothing, and a.c
    // keeps its "x".
    create("a.c", AlertDialog.BUTTON_NEUTRAL);
    create("lib", AlertDialog.BUTTON_POSITIVE);
    assertEquals(asList("..", "a.c", "d/", "lib/", "n.c", "z.txt"), rows().subList(1, 7));
    assertEquals("x", new String(Files.readAllBytes(new File(root, "a.c").toPath())));
  }

  @Test
  public void longPressDeleteRemovesEntry() {
    AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
    // The header and ".." refuse a long press and open no menu.
    assertFalse(l.onItemLongClick(list, null, 0, 0) || l.onItemLongClick(list, null, 1, 1));
    assertNull(ShadowPopupMenu.getLatestPopupMenu());
    // Position 4 is z.txt; menu item 0 asks for confirmation before deleting.
    l.onItemLongClick(list, list.getAdapter().getView(4, null, list), 4, 4);
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("删除 z.txt？", shadowOf(d).getMessage());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(new File(root, "z.txt").exists());
    assertEquals(asList("..", "a.c", "lib/"), rows().subList(1, 4));
  }

  @Test
  public void listPanelBackAndKeyboard() throws Exception {
    a.showListButton.performClick();
    assertEquals(View.GONE, a.subContainer.getVisibility());
    a.showListButton.performClick();
    assertEquals(View.VISIBLE, a.subContainer.getVisibility());
    // Back hides the list panel rather than finishing the activity.
    a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(View.GONE, a.subContainer.getVisibility());
    assertFalse(a.isFinishing());
    // A stand-in input method service reports the keyboard's height.
    Field f = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker").getDeclaredField("sServiceCache");
    f.setAccessible(true);
    Object real = f.get(null);
    Class<?> s = Class.forName("com.android.internal.view.IInputMethodManager");
    // Every call to the proxy returns 300; the real service is put back in finally so later tests
    // are unaffected.
    f.set(null, Proxy.newProxyInstance(s.getClassLoader(), new Class<?>[] {s}, (p, m, args) -> 300));
    try {
      a.onGlobalLayout();
      assertEquals(View.VISIBLE, a.keysView.getVisibility());
      assertEquals(View.GONE, a.showListButton.getVisibility());
    } finally {
      f.set(null, real);
    }
  }
}
