/*
 * Runs the client's receive side on a daemon thread. run retries the connect to EditorSettings'
 * host and port every 500 ms, marks client.connected, then loops reading framed messages with
 * readMessage and passing each to handle. readMessage reads the header with readLine, decodes the
 * body into client.buffer and builds plain maps, lists and strings with parse. handle turns
 * diagnostics into Problems for the tab whose tag is the file's path, and completion answers into
 * words for the shown editor, posting both to the UI thread of holder.activity. handle only reads
 * client.state to tell which answer is awaited.
 */
package g;

import android.app.Fragment;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.Problem;
import app.syntax.EditorSettings;

import cn.valvario.termuc.MainActivity;

import java.io.BufferedInputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects the client to the language server and reads its messages: diagnostics go to the tab
 * of their file, completions to the editor shown, both through the holder's activity.
 */
public final class LspThread extends Thread {
  public final LspClient client;
  public final ServerHolder holder;

  public LspThread(LspClient client, ServerHolder holder) {
    this.client = client;
    this.holder = holder;
    // As a daemon, this endless reader does not keep the VM from exiting.
    setDaemon(true);
  }

  @Override
  public void run() {
    try {
      // nc starts at the same moment as this thread, so refused connections are tried again.
      while (true) {
        try {
          // A failed connect is caught here and retried after 500 ms on a new Socket rather than
          // the one that failed.
          client.socket.connect(new InetSocketAddress(EditorSettings.lspHost, EditorSettings.lspPort));
          break;
        } catch (IOException e) {
          client.socket = new Socket();
          Thread.sleep(500);
        }
      }
      client.connected.markTrue();
      DataInputStream in = new DataInputStream(new BufferedInputStream(client.socket.getInputStream()));
      while (true) {
        // Nothing ends this loop but an exception, such as readLine's EOFException when the server
        // closes the stream; the catch below prints it and the thread ends.
        handle(readMessage(in));
      }
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads one message framed by a Content-Length header, which counts the body's UTF-8 bytes.
   */
  public Object readMessage(DataInputStream in) throws IOException {
    int length = -1;
    // Header lines are read up to the blank line, and the name is matched without case over its 15
    // chars: "content-length: 52" leaves " 52", trimmed to 52. Other headers are skipped.
    for (String line; !(line = readLine(in)).isEmpty(); ) {
      if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
        length = Integer.parseInt(line.substring(15).trim());
      }
    }
    byte[] body = new byte[length];
    // readFully waits for all length bytes, so a body split across reads is decoded whole; bytes
    // are read, not chars, because the length counts UTF-8 bytes.
    in.readFully(body);
    client.buffer = new String(body, StandardCharsets.UTF_8).toCharArray();
    return parse(new JsonReader(new CharArrayReader(client.buffer)));
  }

  public static String readLine(InputStream in) throws IOException {
    // Reads one byte at a time and casts it to char, so only ASCII header text comes out as sent;
    // '\r' is dropped so CRLF and LF endings both work, and end of stream mid-line throws
    // EOFException.
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != '\n'; ) {
      if (c == -1) {
        throw new EOFException();
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  /**
   * Parses JSON into maps, lists, strings (numbers too), booleans and null.
   */
  public static Object parse(JsonReader reader) throws IOException {
    // open is a stack of the containers still being filled: each new value goes into the top one
    // (under name if it is a map) or becomes root when the stack is empty, and maps and lists are
    // then pushed so their contents go into them. For {"a":[1]} the map becomes root, name becomes
    // "a", the list goes under "a" and is pushed, "1" is added to it, and the two end tokens pop
    // both.
    ArrayDeque<Object> open = new ArrayDeque<Object>();
    Object root = null;
    String name = null;
    while (true) {
      JsonToken token = reader.peek();
      Object value;
      // Each case is told by the reader call it makes: a name only updates name, a closing token
      // pops its container, and case 5 hands back root.
      switch (JsonTokenSwitchMap.$SwitchMap$android$util$JsonToken[token.ordinal()]) {
        case 1:
          name = reader.nextName();
          continue;
        case 2:
          reader.beginObject();
          value = new HashMap<String, Object>();
          break;
        case 3:
          reader.endObject();
          open.pop();
          continue;
        case 4:
          reader.endArray();
          open.pop();
          continue;
        case 5:
          return root;
        default:
          if (token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            value = new ArrayList<Object>();
          } else if (token == JsonToken.NULL) {
            reader.nextNull();
            value = null;
          } else if (token == JsonToken.BOOLEAN) {
            value = reader.nextBoolean();
          } else {
            // Numbers come through nextString as their text, which is why handle parses them with
            // Integer.parseInt.
            value = reader.nextString();
          }
      }
      Object parent = open.peek();
      if (parent instanceof Map) {
        ((Map<String, Object>) parent).put(name, value);
      } else if (parent != null) {
        ((List<Object>) parent).add(value);
      } else {
        root = value;
      }
      if (value instanceof Map || value instanceof List) {
        open.push(value);
      }
    }
  }

  public void handle(Object message) {
    Map<String, Object> m = (Map<String, Object>) message;
    // holder.activity is read once, so both posted runnables use the same activity even if the
    // holder is re-pointed meanwhile.
    final MainActivity activity = holder.activity;
    if ("textDocument/publishDiagnostics".equals(m.get("method"))) {
      Map<String, Object> params = (Map<String, Object>) m.get("params");
      // Tabs are tagged with the file path, so the file URI is reduced to its path for the lookup
      // below.
      final String path = Uri.parse((String) params.get("uri")).getPath();
      final ArrayList<Problem> problems = new ArrayList<Problem>();
      for (Object d : (List<Object>) params.get("diagnostics")) {
        Map<String, Object> diagnostic = (Map<String, Object>) d;
        Map<String, Object> range = (Map<String, Object>) diagnostic.get("range");
        Map<String, Object> start = (Map<String, Object>) range.get("start");
        Map<String, Object> end = (Map<String, Object>) range.get("end");
        Problem problem = new Problem();
        problem.startLine = Integer.parseInt((String) start.get("line"));
        problem.startColumn = Integer.parseInt((String) start.get("character"));
        problem.endLine = Integer.parseInt((String) end.get("line"));
        problem.endColumn = Integer.parseInt((String) end.get("character"));
        Object severity = diagnostic.get("severity");
        // A diagnostic without a severity gets 1.
        problem.severity = severity == null ? 1 : Integer.parseInt((String) severity);
        problem.message = (String) diagnostic.get("message");
        problems.add(problem);
      }
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Fragment fragment = activity.fragmentManager.findFragmentByTag(path);
          // When the tab is gone or has no view yet, the problems are dropped.
          if (fragment != null && fragment.getView() != null) {
            ((EditorView) fragment.getView()).setProblems(problems);
          }
        }
      });
    } else if (m.get("method") == null && m.containsKey("id")) {
      // Reached only for answers to the client's requests: an id and no method.
      Object result = m.get("result");
      // The answer to initialize is told by its capabilities too, as typing may ask for completions
      // before it comes.
      if (client.state == 0 || result instanceof Map && ((Map<String, Object>) result).containsKey("capabilities")) {
        client.initialized.markTrue();
      } else if (client.state == 1 && result != null) {
        // The result is either a map holding "items" or the list itself; each word is textEdit's
        // newText, else insertText, else label.
        List<Object> items = (List<Object>) (result instanceof Map ? ((Map<String, Object>) result).get("items") : result);
        final ArrayList<String> words = new ArrayList<String>();
        for (Object i : items) {
          Map<String, Object> item = (Map<String, Object>) i;
          Map<String, Object> edit = (Map<String, Object>) item.get("textEdit");
          Object word = edit != null ? edit.get("newText") : item.get("insertText");
          words.add((String) (word != null ? word : item.get("label")));
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // editor is null when no file is shown, and then the words are dropped.
            if (activity.editor != null) {
              activity.editor.showCompletions(words);
            }
          }
        });
      }
    }
  }
}
