/*
 * Runs one editor tab. On the first view creation it reads the file as UTF-8 into an EditableText,
 * registers itself as that text's listener and sends didOpen; later views reuse the same document.
 * Each edit reaches onTextChanged before the gap buffer changes, so positions are computed against
 * the old text and sent as didChange with a rising version. In completion mode "s" it is the
 * view's formatter, and render queues a completion request. All messages go through the shared
 * client's executor.
 */
package g;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.EditableText;
import app.codec.CharBufferLexer;
import app.codec.ReaderLexer;
import app.editor.LspRequest;
import app.event.TextListener;
import app.syntax.EditorSettings;
import app.syntax.TokenRenderer;

import cn.valvario.termuc.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One editor tab: the file at argument "f", of kind "t" (.c 0, .cpp 1, .h 2, .hpp 3). It keeps the
 * language server told of the document and asks it for completions.
 */
public final class EditorFragment extends Fragment implements TextListener, TokenRenderer {
  /**
   * Handed to the shared CharBufferLexer only when that instance is first created, for the even
   * kinds.
   */
  public static final String[] C_KEYWORDS = {"auto", "break", "case", "char", "const", "continue",
      "default", "do", "double", "else", "enum", "extern", "float", "for", "goto", "if", "inline",
      "int", "long", "register", "restrict", "return", "short", "signed", "sizeof", "static",
      "struct", "switch", "typedef", "union", "unsigned", "void", "volatile", "while", "_Bool"};
  /**
   * Handed to the shared ReaderLexer only when that instance is first created, for the odd kinds.
   */
  public static final String[] CPP_KEYWORDS = {"alignas", "alignof", "auto", "bool", "break", "case",
      "catch", "char", "class", "const", "constexpr", "const_cast", "continue", "decltype", "default",
      "delete", "do", "double", "dynamic_cast", "else", "enum", "explicit", "export", "extern", "false",
      "float", "for", "friend", "goto", "if", "inline", "int", "long", "mutable", "namespace", "new",
      "noexcept", "nullptr", "operator", "private", "protected", "public", "register",
      "reinterpret_cast", "return", "short", "signed", "sizeof", "static", "static_assert",
      "static_cast", "struct", "switch", "template", "this", "throw", "true", "try", "typedef",
      "typeid", "typename", "union", "unsigned", "using", "virtual", "void", "volatile", "while"};

  public String compiler = "clang";
  public List options = new ArrayList();
  public int kind;
  public File file;
  /**
   * The caret's place when the file is opened.
   */
  public int cursor;
  public EditableText text;
  /**
   * Version sent to the server: 0 in didOpen, then raised before each didChange, so the first
   * change carries 1.
   */
  public int version;

  public EditorFragment() {
  }

  public EditorFragment(int cursor) {
    // setCursor later clamps this into 0 to text length, so an out-of-range value lands at one end
    // of the text.
    this.cursor = cursor;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept across recreation with its document and undo history.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // text is null only before the first view. A retained fragment that recreates its view skips
    // reading the file and sending didOpen again.
    if (text == null) {
      file = new File(getArguments().getString("f"));
      kind = getArguments().getInt("t");
      try {
        // Reads the whole file at once. If reading fails, the tab opens an empty document still
        // bound to the same file, so saveFile writes to that path.
        text = new EditableText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      } catch (IOException e) {
        e.printStackTrace();
        text = new EditableText("");
      }
      // Set before any edit can happen, so every insert and delete, including those made through
      // the view, is reported to the server.
      text.listener = this;
      HashMap<String, Object> params = LspClient.textDocument(file);
      HashMap<String, Object> document = (HashMap<String, Object>) params.get("textDocument");
      // Kinds 0 and 2 (.c and .h) are even and sent as c; kinds 1 and 3 are sent as cpp. The same
      // parity picks the lexer below.
      document.put("languageId", kind % 2 == 0 ? "c" : "cpp");
      document.put("version", version);
      // The full text is sent only here; after this only ranged changes are sent.
      document.put("text", text.toString());
      MainActivity.lspClient.executor.execute(new LspRequest(MainActivity.lspClient, "textDocument/didOpen", params, false));
    }
    EditorView view = new EditorView(getActivity());
    view.text = text;
    // setCursor also scrolls to the caret, but no rows are laid out yet, so rowCount is 0 and
    // scrollToCaret returns early.
    view.setCursor(cursor);
    if (kind % 2 == 0) {
      // Lexers are shared statics, created once per language, so every C tab uses the same
      // instance and keyword list.
      if (CharBufferLexer.instance == null) {
        CharBufferLexer.instance = new CharBufferLexer();
        CharBufferLexer.instance.keywords = C_KEYWORDS;
      }
      view.setLexer(CharBufferLexer.instance);
    } else {
      if (ReaderLexer.instance == null) {
        ReaderLexer.instance = new ReaderLexer();
        ReaderLexer.instance.keywords = CPP_KEYWORDS;
      }
      view.setLexer(ReaderLexer.instance);
    }
    view.setWordWrap(EditorSettings.wordWrap);
    view.setShowNonPrinting(EditorSettings.whitespace);
    // Only in completion mode "s" does typing reach render; otherwise the view has no formatter.
    view.setFormatter("s".equals(EditorSettings.completion) ? this : null);
    // A hidden tab doesn't take over the activity's editor until onHiddenChanged shows it.
    if (!isHidden()) {
      show(view);
    }
    return view;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    if (!hidden) {
      // getView returns the EditorView made in onCreateView, so the cast holds.
      show((EditorView) getView());
    }
  }

  /**
   * Makes this the tab that the activity edits.
   */
  public void show(EditorView view) {
    MainActivity activity = (MainActivity) getActivity();
    // From here on the activity's actions go to this view and this fragment.
    activity.editor = view;
    activity.currentFragment = this;
  }

  @Override
  public void onDestroyView() {
    // The document outlives the view; the caret is kept for the next one.
    cursor = ((EditorView) getView()).caret;
    super.onDestroyView();
  }

  public void saveFile() throws IOException {
    // Writes the current text as UTF-8 over the file. The stream is closed even if the write
    // throws, and modified is cleared only after a write that succeeds.
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    } finally {
      out.close();
    }
    text.modified = false;
  }

  /**
   * Tells the server of a change, before it is applied, as a range of the text it replaces.
   */
  @Override
  public void onTextChanged(String s, int start, int group, boolean removed, boolean typed) {
    HashMap<String, Object> range = new HashMap<String, Object>();
    range.put("start", position(start));
    range.put("end", position(removed ? start + s.length() : start));
    HashMap<String, Object> change = new HashMap<String, Object>();
    change.put("range", range);
    change.put("text", removed ? "" : s);
    HashMap<String, Object> params = LspClient.textDocument(file);
    ((HashMap<String, Object>) params.get("textDocument")).put("version", ++version);
    params.put("contentChanges", Collections.singletonList(change));
    MainActivity.lspClient.executor.execute(new LspRequest(MainActivity.lspClient, "textDocument/didChange", params, false));
  }

  /**
   * Asks the server for completions at the caret; they come to the editor shown through
   * LspThread, so nothing is returned here.
   */
  @Override
  public CharSequence render(EditableText text, int caret) {
    HashMap<String, Object> params = LspClient.textDocument(file);
    params.put("position", position(caret));
    // Set before the request is queued, so it is already 1 when the executor sends the request.
    MainActivity.lspClient.state = 1;
    // isRequest is true, so this message gets an id and expects an answer; didOpen and didChange
    // go as notifications without one.
    MainActivity.lspClient.executor.execute(new LspRequest(MainActivity.lspClient, "textDocument/completion", params, true));
    return null;
  }

  /**
   * The line and the column of an offset in the text.
   */
  public HashMap<String, Object> position(int offset) {
    int line = 0;
    int lineStart = 0;
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    HashMap<String, Object> position = new HashMap<String, Object>();
    position.put("line", line);
    position.put("character", offset - lineStart);
    return position;
  }
}
