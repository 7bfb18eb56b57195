/*
 * Tests EditorView editing, undo and search through MainActivity under Robolectric. open writes
 * a.c with the given text, points pwd at the temp folder, builds the activity and taps position 2
 * (a.c, after the header and "..") so editor is the opened tab's view. keys sends each code as a
 * down then an up event, menu runs an options item, and assertEditor checks text and caret
 * together.
 */
package g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvario.termuc.MainActivity;
import cn.valvario.termuc.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  MainActivity activity;
  EditorView editor;

  void open(String content) throws Exception {
    File f = folder.newFile("a.c");
    Files.write(f.toPath(), content.getBytes("UTF-8"));
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
        .putString("pwd", folder.getRoot().getPath()).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((ListView) activity.findViewById(R.id.file_list)).performItemClick(null, 2, 0);
    shadowOf(Looper.getMainLooper()).idle();
    editor = activity.editor;
  }

  void keys(int... codes) {
    for (int code : codes) {
      editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
  }

  void menu(int id) {
    activity.onOptionsItemSelected(activity.optionsMenu.findItem(id));
  }

  void assertEditor(String text, int caret) {
    assertEquals(text, editor.getText().toString());
    assertEquals(caret, editor.caret);
  }

  @Test
  public void typingChangesTheTextAtTheCaret() throws Exception {
    open("int x;\n");
    InputConnection input = editor.onCreateInputConnection(new EditorInfo());
    input.commitText("ab", 1);
    input.commitText("\n", 1);
    // From "int x;\n" with the caret at 0, "ab" and a newline give "ab\nint x;\n" with 3 rows;
    // deleting one char before the caret removes the newline again, leaving caret 2.
    assertEquals(3, editor.rowCount);
    input.deleteSurroundingText(1, 0);
    assertEditor("abint x;\n", 2);
    assertEquals(2, editor.rowCount);
    // From caret 2: Enter, Q, and a Tab that Del deletes again leave caret 4.
    keys(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DEL);
    assertEditor("ab\nqint x;\n", 4);
    shadowOf(editor).clearWasInvalidated();
    TextView tabKey = new TextView(activity);
    tabKey.setText("⇥");
    // The on-screen key labelled ⇥ inserts a tab through inputKey, redraws the editor and marks
    // the text modified.
    activity.inputKey(tabKey);
    assertEditor("ab\nq\tint x;\n", 5);
    assertTrue(shadowOf(editor).wasInvalidated());
    assertTrue(editor.getText().modified);
  }

  @Test
  public void undoAndRedoFromTheMenu() throws Exception {
    open("int\n");
    editor.setCursor(3);
    // Undo with nothing done leaves the opened text, caret and unmodified flag.
    menu(R.id.undo);
    assertEditor("int\n", 3);
    assertTrue(!editor.getText().modified);
    keys(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B);
    assertEditor("intab\n", 5);
    menu(R.id.undo);
    assertEditor("int\n", 3);
    menu(R.id.redo);
    assertEditor("intab\n", 5);
    // A second redo with nothing left changes nothing.
    menu(R.id.redo);
    assertEditor("intab\n", 5);
  }

  @Test
  public void undoGroups() throws Exception {
    open("");
    // Traces the grouping: "ab" and Enter undo as one step, "cd" as another and the two deletes as
    // a third; typing x clears redo, and moving the caret between "yz" and "w" makes them separate
    // steps.
    keys(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D);
    keys(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
    menu(R.id.undo);
    assertEditor("ab\ncd", 5);
    keys(KeyEvent.KEYCODE_X);
    menu(R.id.redo);
    assertEditor("ab\ncdx", 6);
    menu(R.id.undo);
    assertEditor("ab\ncd", 5);
    menu(R.id.undo);
    assertEditor("ab\n", 3);
    menu(R.id.undo);
    assertEditor("", 0);
    menu(R.id.redo);
    editor.setCursor(0);
    keys(KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z);
    editor.setCursor(4);
    keys(KeyEvent.KEYCODE_W);
    menu(R.id.undo);
    assertEditor("yzab\n", 4);
    menu(R.id.undo);
    // Undoing "yz" puts the caret back at 0, where it was typed.
    assertEditor("ab\n", 0);
  }

  @Test
  public void searchStepsThroughMatches() throws Exception {
    open("ab cd ab");
    menu(R.id.search);
    SearchCallback search = activity.searchCallback;
    // Setting the query selects the first match at once.
    search.searchEdit.setText("ab");
    assertEquals(0, editor.getSelectionStart());
    assertEquals("ab", editor.getSelectedText());
    RoboMenuItem next = new RoboMenuItem(R.id.menu_next);
    RoboMenuItem last = new RoboMenuItem(R.id.menu_last);
    // next moves to 6 and last back to 0; next past the final match shows the end toast and clears
    // the selection, and the one after starts again at 0.
    search.onActionItemClicked(null, next);
    assertEquals(6, editor.getSelectionStart());
    search.onActionItemClicked(null, last);
    assertEquals(0, editor.getSelectionStart());
    search.onActionItemClicked(null, next);
    assertNull(ShadowToast.getTextOfLatestToast());
    search.onActionItemClicked(null, next);
    assertEquals("查找结束", ShadowToast.getTextOfLatestToast());
    assertEquals("", editor.getSelectedText());
    search.onActionItemClicked(null, next);
    assertEquals(0, editor.getSelectionStart());
    assertEquals("ab", editor.getSelectedText());
  }

  @Test
  public void selectionPrefillsTheQueryAndAnEmptyOneDoesNothing() throws Exception {
    open("ab cd ab");
    editor.selectRange(0, 2, false, false);
    menu(R.id.search);
    SearchCallback search = activity.searchCallback;
    // The selection becomes the query; an empty query then leaves the selection at 6 and shows no
    // toast.
    assertEquals("ab", search.searchEdit.getText().toString());
    search.onActionItemClicked(null, new RoboMenuItem(R.id.menu_next));
    assertEquals(6, editor.getSelectionStart());
    search.searchEdit.setText("");
    search.onActionItemClicked(null, new RoboMenuItem(R.id.menu_next));
    assertEquals("ab", editor.getSelectedText());
    assertEquals(6, editor.getSelectionStart());
    assertNull(ShadowToast.getTextOfLatestToast());
  }
}
