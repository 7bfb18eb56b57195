/*
 * Exercises MainActivity's editor tabs under Robolectric. start writes five files of known text
 * into a temp folder, stores it as pwd and builds the activity; tap opens a file by name through
 * the list, and menu runs an options item, each idling the main looper so posted work finishes
 * before asserting. Tests cover opening and reusing tabs, syntax colors by file kind, switching
 * and closing, save and run, and keeping tabs across recreation.
 */
package cn.valvario.termuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import g.EditorFragment;
import g.EditorView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void start() throws Exception {
    write("a.c", "int main() { return 0; }\n");
    write("b.h", "int f(void);\n");
    write("c.txt", "text\n");
    write("e.c", "class");
    write("d.cpp", "class A; /* x\n y */ #include <a.h>\n#define N 1\nchar s[] = \"s\", c = 'c';\n");
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
        .putString("pwd", folder.getRoot().getPath()).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  File write(String name, String text) throws Exception {
    // Writes UTF-8 text and returns the file, overwriting any earlier content.
    return Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
  }

  /** Taps an entry of the file list: the header is at 0 and ".." at 1. */
  void tap(String name) {
    ListView list = activity.findViewById(R.id.file_list);
    for (int i = 0; i < activity.fileAdapter.getCount(); i++) {
      if (activity.fileAdapter.getItem(i).name.equals(name)) {
        // Adapter items start at list position 1, so index i is clicked at i + 1.
        list.performItemClick(null, i + 1, 0);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  void menu(int id) {
    activity.onOptionsItemSelected(activity.optionsMenu.findItem(id));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void openSelectsOrAddsTabs() {
    tap("a.c");
    // Opening the first file switches the action bar to list navigation, hides emptyView and makes
    // the tab's view the editor.
    assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.actionBar.getNavigationMode());
    assertEquals(View.GONE, activity.emptyView.getVisibility());
    assertEquals("int main() { return 0; }\n", activity.editor.getText().toString());
    assertSame(activity.currentFragment.getView(), activity.editor);
    assertTrue(activity.optionsMenu.findItem(R.id.run).isEnabled());
    tap("b.h");
    assertEquals(2, activity.tabAdapter.getCount());
    // Run is enabled for a.c but not for b.h.
    assertFalse(activity.optionsMenu.findItem(R.id.run).isEnabled());
    // Tapping a file already open selects its tab, index 0, instead of adding one; tapping c.txt
    // adds no tab either.
    tap("a.c");
    assertEquals(2, activity.tabAdapter.getCount());
    assertEquals(0, activity.actionBar.getSelectedNavigationIndex());
    tap("c.txt");
    assertEquals(2, activity.tabAdapter.getCount());
  }

  @Test
  public void highlightsByKind() {
    tap("d.cpp");
    // colors[i] is the expected color at the first index of at[i] in d.cpp: "class" expects
    // LIGHT[1] and "A;" LIGHT[0], both comment lines LIGHT[4], and in "#define N 1" the N gets
    // LIGHT[5] and the 1 LIGHT[2].
    int[] colors = {EditorView.LIGHT[1], EditorView.LIGHT[0], EditorView.LIGHT[4], EditorView.LIGHT[4],
        EditorView.LIGHT[5], EditorView.LIGHT[3], EditorView.LIGHT[5], EditorView.LIGHT[2], EditorView.LIGHT[3], EditorView.LIGHT[3]};
    String text = activity.editor.getText().toString();
    String[] at = {"class", "A;", "/* x", " y */", "#include", "<a.h>", "N 1", "1\n", "\"s\"", "'c'"};
    for (int i = 0; i < at.length; i++) {
      assertEquals(at[i], colors[i], activity.editor.colorOf(text.indexOf(at[i])));
    }
    tap("e.c");
    // e.c holds the same word "class", yet as a .c file its first char gets LIGHT[0], not the
    // LIGHT[1] it gets in d.cpp.
    assertEquals(EditorView.LIGHT[0], activity.editor.colorOf(0));
  }

  @Test
  public void pickAndCloseTabs() {
    tap("a.c");
    tap("b.h");
    // Selecting navigation item 0 makes a.c current and its view the editor again.
    activity.actionBar.setSelectedNavigationItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("a.c", activity.currentFragment.file.getName());
    assertSame(activity.currentFragment.getView(), activity.editor);
    assertTrue(activity.optionsMenu.findItem(R.id.run).isEnabled());
    // Closing a.c makes b.h current; closing the last tab goes back to standard navigation, shows
    // emptyView and removes the close item.
    menu(R.id.close);
    assertEquals(1, activity.tabAdapter.getCount());
    assertEquals("b.h", activity.currentFragment.file.getName());
    assertSame(activity.currentFragment.getView(), activity.editor);
    menu(R.id.close);
    assertEquals(0, activity.tabAdapter.getCount());
    assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.actionBar.getNavigationMode());
    assertNull(activity.optionsMenu.findItem(R.id.close));
  }

  @Test
  public void saveAndRun() throws Exception {
    tap("a.c");
    activity.editor.setCursor(0);
    activity.editor.insertText("// x\n");
    menu(R.id.save);
    assertEquals("// x\nint main() { return 0; }\n", new String(Files.readAllBytes(new File(folder.getRoot(), "a.c").toPath()), StandardCharsets.UTF_8));
    assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    activity.editor.insertText("/**/");
    shadowOf(activity).clearStartedServices();
    menu(R.id.run);
    assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "a.c").toPath()), StandardCharsets.UTF_8).startsWith("// x\n/**/"));
    Intent run = shadowOf(activity).getNextStartedService();
    assertEquals("/data/data/com.termux/files/usr/bin/bash", run.getStringExtra("com.termux.RUN_COMMAND_PATH"));
    String path = new File(folder.getRoot(), "a.c").getAbsolutePath();
    assertEquals("clang \"" + path + "\" -Wall -o $TMPDIR/m && $TMPDIR/m && echo -n \"\nPress any key to exit...\" && read",
        run.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")[1]);
    assertEquals(folder.getRoot().getPath(), run.getStringExtra("com.termux.RUN_COMMAND_WORKDIR"));
  }

  @Test
  public void recreateKeepsTabs() {
    tap("a.c");
    tap("b.h");
    activity.actionBar.setSelectedNavigationItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    // The list panel is hidden and "x" typed but not saved; both must survive recreate.
    activity.showList(null);
    activity.editor.insertText("x");
    controller.recreate();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, activity.tabAdapter.getCount());
    assertEquals(0, activity.actionBar.getSelectedNavigationIndex());
    assertEquals("a.c", ((EditorFragment) activity.currentFragment).file.getName());
    assertSame(activity.currentFragment.getView(), activity.editor);
    assertEquals("xint main() { return 0; }\n", activity.editor.getText().toString());
    assertEquals(folder.getRoot().getPath(), activity.pwdView.getText().toString());
    assertEquals(View.GONE, activity.subContainer.getVisibility());
    // After the process is gone the menu is only made after the state is restored.
    android.os.Bundle state = new android.os.Bundle();
    // Saving state into a bundle and building a new activity from it mimics a process restart,
    // after which the tabs must come back and save must still work.
    controller.saveInstanceState(state);
    activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, activity.tabAdapter.getCount());
    menu(R.id.save);
    assertEquals("已保存", ShadowToast.getTextOfLatestToast());
  }
}
