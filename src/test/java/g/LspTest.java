/*
 * Exercises the app's language-server client under Robolectric in two ways. One test runs clangd
 * behind socat on a free local port, opens a C file through the file list, and waits for
 * diagnostics, completions and the save and close notifications to appear in clangd's log. The
 * other hands Content-Length frames, split inside a multi-byte character, straight to LspThread
 * and checks the resulting problem list, toast and completion list. Both tests call open first,
 * which writes preferences and resets static client state before the activity is built, and
 * stopServer tears down any process afterwards.
 */
package g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.valvario.termuc.MainActivity;
import cn.valvario.termuc.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LspTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Only the clangd test sets this, so stopServer skips teardown for the framing test.
   */
  Process server;
  MainActivity activity;
  File file;

  @After
  public void stopServer() throws Exception {
    if (server != null) {
      server.destroy();
      // Its forked socat ends, and clangd with it, when the app's connection closes.
      MainActivity.lspClient.socket.close();
    }
  }

  /**
   * Starts the app with the server at port, and opens a.c holding code from the listed folder.
   */
  EditorView open(int port, String code) throws Exception {
    File dir = tmp.newFolder("src");
    file = new File(dir, "a.c");
    Files.write(file.toPath(), code.getBytes(StandardCharsets.UTF_8));
    // commit writes synchronously, so these values are stored before setup lets the activity read
    // them.
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("pwd", dir.getPath()).commit();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("lsphost", "127.0.0.1").putString("lspport", "" + port).putString("completion", "s").commit();
    // These fields are static and outlive each activity, so they are cleared to stop a client from
    // an earlier test being reused.
    MainActivity.lspClient = null;
    MainActivity.lspInitialized = false;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.file_list);
    list.performItemClick(null, 2, 2);
    // Runs the work queued on the main looper so the click has taken effect before editor is read.
    shadowOf(Looper.getMainLooper()).idle();
    return activity.editor;
  }

  static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms for up to 20 s, idling the main looper each pass so callbacks posted from
    // the client thread run before the condition is checked.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
    }
    fail("timed out");
  }

  static int freePort() throws Exception {
    // Port 0 lets the OS choose; the socket is closed on return, so the port is only likely to be
    // free when it is used.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  public void clangdMarksCompletesAndHearsSaveAndClose() throws Exception {
    int port = freePort();
    File log = tmp.newFile("clangd.log");
    // fork starts a clangd per connection, and the verbose log records the JSON messages the last
    // await searches for.
    server = new ProcessBuilder("socat", "TCP-LISTEN:" + port + ",bind=127.0.0.1,reuseaddr,fork",
        "EXEC:clangd --header-insertion-decorators=0 --completion-style=bundled --log=verbose")
        .redirectErrorStream(true).redirectOutput(log).start();
    final EditorView view = open(port, "#include <stdio.h>\nint main(void) {\n  undeclared = 1;\n  return 0;\n}\n");
    await(() -> !view.problems.isEmpty());
    assertEquals(1, view.problems.get(0).severity);
    // startLine is zero-based, so 2 is the line holding "undeclared = 1;".
    assertEquals(2, view.problems.get(0).startLine);

    int at = view.text.toString().indexOf("undeclared = 1;");
    // 15 is the length of "undeclared = 1;", so deleting it leaves "  " on that line; typing "pri"
    // and accepting printf then gives the asserted "\n  printf\n  return 0;".
    view.selectRange(at, 15, false, false);
    view.deleteBack();
    await(() -> view.problems.isEmpty());

    view.insertText("p");
    view.insertText("r");
    view.insertText("i");
    await(() -> view.completions != null && view.completions.isShowing() && adapterHas(view, "printf") >= 0);
    view.completions.performItemClick(adapterHas(view, "printf"));
    assertTrue(view.text.toString().contains("\n  printf\n  return 0;"));

    shadowOf(activity).clickMenuItem(R.id.save);
    shadowOf(activity).clickMenuItem(R.id.close);
    final String uri = "{\"textDocument\":{\"uri\":\"file://" + file.getPath() + "\"}}";
    await(() -> {
      String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      return text.contains("\"method\":\"textDocument/didSave\",\"params\":" + uri)
          && text.contains("\"method\":\"textDocument/didClose\",\"params\":" + uri);
    });
  }

  /**
   * A diagnostic with non-ASCII text split inside a character, and a completion answer after it.
   */
  @Test
  public void readsFramedMessagesSplitAcrossReads() throws Exception {
    EditorView view = open(freePort(), "int main(void) {\n  x = 1;\n}\n");
    String diagnostics = "{\"jsonrpc\":\"2.0\",\"method\":\"textDocument/publishDiagnostics\",\"params\":{\"uri\":\"file://"
        + file.getPath() + "\",\"diagnostics\":[{\"range\":{\"start\":{\"line\":1,\"character\":2},"
        + "\"end\":{\"line\":1,\"character\":3}},\"severity\":2,\"message\":\"未声明的 x\"}]}}";
    String completion = "{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":[{\"label\":\" xyz\",\"insertText\":\"xyz\"}]}";
    String text = frame(diagnostics) + frame(completion);
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // All before 未 is ASCII, so the first part ends inside its three bytes.
    int split = text.indexOf('未') + 1;
    DataInputStream in = new DataInputStream(new BufferedInputStream(new SequenceInputStream(
        new ByteArrayInputStream(bytes, 0, split), new ByteArrayInputStream(bytes, split, bytes.length - split))));
    LspThread thread = new LspThread(MainActivity.lspClient, MainActivity.sessionServer);
    thread.handle(thread.readMessage(in));
    // As render does when a word character is typed.
    MainActivity.lspClient.state = 1;
    thread.handle(thread.readMessage(in));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[(1:2,1:3,sev=2,msg=未声明的 x)]", view.problems.toString());
    // "int main(void) {\n" is 17 chars, so offset 19 is the x after two spaces; the tap lands one
    // pixel inside its cell.
    float x = view.xOf(19) + 1;
    float y = view.rowOf(19) * view.lineHeight + 1;
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    assertEquals("未声明的 x", ShadowToast.getTextOfLatestToast());
    assertEquals(1, view.completions.getListView().getCount());
    // The item matches insertText "xyz", not the label " xyz" with its leading space.
    assertEquals(0, adapterHas(view, "xyz"));
  }

  static String frame(String body) {
    // The length counts UTF-8 bytes, not chars, so each of 未声明的 adds three.
    return "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
  }

  /**
   * Returns the first index whose item equals word, or -1 when none does.
   */
  static int adapterHas(EditorView view, String word) {
    ListAdapter adapter = view.completions.getListView().getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (word.equals(adapter.getItem(i))) {
        return i;
      }
    }
    return -1;
  }
}
