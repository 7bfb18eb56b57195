package g;

import android.net.Uri;

import app.api.BooleanFlag;
import app.editor.LspRequest;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * The connection to the language server. Messages go out as LspRequests on executor; LspThread
 * connects socket and reads the answers.
 */
public final class LspClient {
  public Socket socket;
  public Executor executor;
  /**
   * The body of the last message read, decoded.
   */
  public char[] buffer;
  /**
   * The answer awaited: 0 initialize, 1 completion, 3 none.
   */
  public volatile int state;
  public final BooleanFlag connected = new BooleanFlag();
  public final BooleanFlag initialized = new BooleanFlag();
  public int nextId = 1;

  public static HashMap<String, Object> textDocument(File file) {
    HashMap<String, Object> textDocument = new HashMap<String, Object>();
    textDocument.put("uri", Uri.fromFile(file).toString());
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("textDocument", textDocument);
    return params;
  }

  public void didSave(File file) {
    executor.execute(new LspRequest(this, "textDocument/didSave", textDocument(file), false));
  }
}
