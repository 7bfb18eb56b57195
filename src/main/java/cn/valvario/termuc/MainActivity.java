/*
 * Runs the editor screen: a file list browses directories and opens .c, .cpp, .h and .hpp files as
 * EditorFragments tagged by absolute path, with the same paths listed as tabs in the action bar's
 * drop-down navigation. The first onCreate in a process launches an nc listener through
 * TermuxUtils.runCommand on the configured LSP host and port with clangd arguments, then starts an
 * LspThread. The static lspClient later queues initialize on the first opened source, didSave on
 * save and run, and didClose on close. Undo and redo walk the cursor's span list group by group,
 * and the current directory persists through preferences and the saved-state bundle.
 */
package cn.valvario.termuc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import app.api.Cursor;
import app.api.EditableText;
import app.api.EditorUtils;
import app.api.SpaceToken;
import app.api.Span2;
import app.api.TextToken;

import app.editor.Editor;
import app.editor.LspRequest;
import app.editor.Permissions;

import app.event.TextListener;

import app.syntax.EditorSettings;

import g.DeleteOnClickListener;
import g.EditorFragment;
import g.EditorView;
import g.FileAdapter;
import g.LspClient;
import g.LspThread;
import g.SearchCallback;
import g.ServerHolder;
import g.TermuxUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements ActionBar.OnNavigationListener,
    ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
    DialogInterface.OnClickListener, MenuItem.OnMenuItemClickListener {
  public FragmentManager fragmentManager;
  /**
   * The fragment now shown; it stays null until the first file opens, and the save and run items
   * act on it.
   */
  public EditorFragment currentFragment = null;
  public ActionBar actionBar;
  public FileAdapter fileAdapter;
  public File currentDir;

  public TextView pwdView;
  public TextView emptyView;
  public TextView nameField;

  public Menu optionsMenu;
  /**
   * Holds the absolute paths of open files in tab order; each path is also the tag of that file's
   * fragment.
   */
  public ArrayAdapter tabAdapter;
  public SearchCallback searchCallback;

  public View showListButton;
  public View keysView;
  public LinearLayout subContainer;

  public EditorView editor;

  /**
   * Entry name picked by a long press, shown in the delete confirmation.
   */
  public String pendingName;
  /**
   * While false, onNavigationItemSelected ignores selections, so tabs can be added or selected in
   * code without switching fragments.
   */
  public boolean navigationEnabled = true;
  /**
   * Static, so the LSP initialize request is queued once per process, not once per activity
   * instance.
   */
  public static boolean lspInitialized = false;

  /**
   * Shows currentDir in the list header and reloads its entries; called after each change of
   * currentDir to a directory.
   */
  public final void refreshFileList() {
    pwdView.setText(currentDir.getPath());
    fileAdapter.setDirectory(currentDir);
    fileAdapter.notifyDataSetChanged();
  }

  /**
   * Handler for the on-screen key bar. It inserts the button's label at the caret, mapping the ⇥
   * label to a tab character, after clearing any selection and marking the text modified.
   */
  public void inputKey(View view) {
    String key = ((TextView) view).getText().toString();
    if ("⇥".equals(key)) key = "\t";
    Editor e;
    (e = this.editor).clearSelection(false);
    e.getText().modified = true;
    e.view.insertText(key);
  }

  /**
   * 新建文件
   *
   * @param which BUTTON_POSITIVE 文件 BUTTON_NEUTRAL 文件夹
   */
  @Override
  public final void onClick(DialogInterface other, int which) {
    // Handles both create buttons of the createFile dialog: BUTTON_POSITIVE makes an empty file
    // and any other button makes a directory, named from nameField, which only that dialog sets.
    // createNewFile and mkdir return false without throwing when the entry already exists, so only
    // an IOException is reported, and the list is refreshed either way.
    try {
      File f = new File(this.currentDir, ((CharSequence) nameField.getText()).toString());
      if (which == DialogInterface.BUTTON_POSITIVE) {
        f.createNewFile();
      } else {
        f.mkdir();
      }
      refreshFileList();
    } catch (IOException ex) {
      ex.printStackTrace();
      Toast toast = Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT);
      // Cancels the toast kept in EditorUtils.lastToast before storing and showing this one, so a
      // new message replaces the old one instead of queuing behind it.
      if (EditorUtils.lastToast != null) {
        EditorUtils.lastToast.cancel();
      }
      if ((EditorUtils.lastToast = toast) != null) {
        toast.show();
      }
    }
  }

  /**
   * Order matters here. Settings load before the LSP command and the theme choice read them. The
   * theme is set before super.onCreate and setContentView so it takes effect. The list adapter
   * exists before refreshFileList uses it.
   */
  @Override
  public final void onCreate(Bundle icicle) {
    EditorSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    // The starting directory is the one saved by onStop, or else the external storage directory
    // known to TermuxUtils.
    String pwd = getPreferences(MODE_PRIVATE).getString("pwd", TermuxUtils.externalStorageDir.getPath());
    currentDir = new File(pwd);
    // lspClient is static, so the server and LspThread start only when no earlier instance in this
    // process created them; later instances just rebind the holder to themselves.
    if (lspClient == null) {
      ServerHolder container = new ServerHolder();
      container.activity = this;
      sessionServer = container;
      LspClient currentClient = new LspClient();
      currentClient.buffer = new char[0];
      lspClient = currentClient;
      final ServerHolder serverInfo = sessionServer;
      // Launches /system/bin/nc listening on EditorSettings.lspHost and lspPort, with clangd and
      // its flags as further arguments, from the external storage directory.
      TermuxUtils.runCommand(this, "/system/bin/nc", new String[]{"-l", "-s", EditorSettings.lspHost, "-p", Integer.toString(EditorSettings.lspPort), "clangd", "--header-insertion-decorators=0", "--completion-style=bundled"}, Environment.getExternalStorageDirectory().getAbsolutePath(), true);
      currentClient.socket = new Socket();
      // A single-thread executor runs queued LspRequests one at a time in submission order.
      currentClient.executor = Executors.newSingleThreadExecutor();
      // The thread receives both the client and the server holder, whose activity field points at
      // the current activity.
      new LspThread(currentClient, serverInfo).start();
    } else {
      sessionServer.activity = this;
    }
    if (EditorSettings.darkMode) {
      setTheme(android.R.style.Theme_Holo);
    }
    super.onCreate(icicle);
    // Every layout pass calls onGlobalLayout, which swaps the file-list button for the key bar
    // while the input method is visible.
    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    fragmentManager = getFragmentManager();
    Context baseContext = getBaseContext();
    // The tab drop-down always uses the Holo theme, whether or not darkMode is set.
    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(baseContext, android.R.style.Theme_Holo);
    tabAdapter = new ArrayAdapter(themeWrapper, R.layout.header_dropdown_item);
    Resources.Theme theme = getResources().newTheme();
    theme.applyStyle(android.R.style.Theme_Holo, true);
    tabAdapter.setDropDownViewTheme(theme);
    actionBar = getActionBar();
    actionBar.setListNavigationCallbacks(tabAdapter, this);
    setContentView(R.layout.activity_main);
    // onRequestPermissionsResult refreshes the file list once both permissions come back granted.
    Permissions.request(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
    showListButton = findViewById(R.id.show_list);
    keysView = findViewById(R.id.keys);
    subContainer = (LinearLayout) findViewById(R.id.subcontainer);

    ListView listView = (ListView) findViewById(R.id.file_list);
    View headerView = View.inflate(this, R.layout.list_header, null);
    pwdView = (TextView) headerView.findViewById(R.id.pwd);
    emptyView = (TextView) findViewById(R.id.msg_empty);
    // The header occupies list position 0, so the click handlers ignore it and read adapter item
    // pos - 1.
    listView.addHeaderView(headerView);

    File workingDir = this.currentDir;
    FileAdapter newFileAdapter = new FileAdapter();
    newFileAdapter.inflater = LayoutInflater.from(this);
    newFileAdapter.setDirectory(workingDir);
    fileAdapter = newFileAdapter;
    listView.setAdapter(newFileAdapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    refreshFileList();
    SearchCallback callback = new SearchCallback();
    callback.matchIndex = 0;
    callback.activity = this;
    searchCallback = callback;
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int pos, long id) {
    // Position 0 is the path header, which does nothing.
    if (pos == 0) return;
    // Example: tapping position 3 reads adapter item 2. The name '..' moves up a level; any other
    // name becomes currentDir, and if it is a directory the list refreshes at the end.
    FileAdapter adapter = this.fileAdapter;
    String name = adapter.getItem(pos - 1).name;
    if ("..".equals(name)) {
      this.currentDir = this.currentDir.getParentFile();
    } else {
      File previousDir = this.currentDir;
      File childFile = new File(previousDir, name);
      this.currentDir = childFile;
      // A file is held in currentDir only briefly; the method restores its parent before
      // returning, so the directory list stays put and needs no refresh.
      if (currentDir.isFile()) {
        String path = this.currentDir.getAbsolutePath();
        ArrayAdapter arrayAdapter = this.tabAdapter;
        // lastIndex starts as the tab count, which is the index a newly opened file's tab will
        // take; for example, with two tabs open the new one lands at index 2.
        int lastIndex = arrayAdapter.getCount();
        FragmentManager fm = this.fragmentManager;
        Fragment fragment = fm.findFragmentByTag(path);
        // An already open file is not reopened. Its tab index is looked up instead, and selecting
        // that tab below with navigation enabled lets onNavigationItemSelected show its fragment.
        if (fragment != null) {
          // 查找已打开的标签页，找不到时为 -1
          for (--lastIndex; -1 < lastIndex; --lastIndex) {
            Object item = this.tabAdapter.getItem(lastIndex);
            if (path.equals(item)) {
              break;
            }
          }
        } else {
          // kind encodes the extension: 0 for .c, 1 for .cpp, 2 for .h and 3 for .hpp. Anything
          // else opens nothing and sets lastIndex to -1, so no tab is selected.
          int kind;
          if (path.endsWith(".c")) {
            kind = 0;
          } else if (path.endsWith(".cpp")) {
            kind = 1;
          } else if (path.endsWith(".h")) {
            kind = 2;
          } else if (path.endsWith(".hpp")) {
            kind = 3;
          } else {
            lastIndex = -1;
            kind = -1;
          }
          if (kind != -1) {
            // The first source file opened in the process queues the LSP initialize request with
            // this process id and -Wall as the fallback flag. The flag is set when the request is
            // queued, not when a reply arrives.
            if (!lspInitialized) {
              LspClient lspClient = MainActivity.lspClient;
              lspClient.state = 0;
              int pid = android.os.Process.myPid();
              String params = "{\"processId\":" + pid + ",\"initializationOptions\":{\"fallbackFlags\":[\"-Wall\"]}}";
              Executor exec = lspClient.executor;
              LspRequest req = new LspRequest(lspClient, "initialize", params, true);
              exec.execute(req);
              lspInitialized = true;
            }
            // The fragment receives the file path as argument f and the kind as t. It is added
            // under the absolute path as its tag, which tab lookups rely on.
            String fileName = this.currentDir.getPath();
            EditorFragment editorFragment = new EditorFragment(0);
            editorFragment.compiler = "clang";
            editorFragment.options = new ArrayList();
            android.os.Bundle args = new Bundle();
            args.putString("f", fileName);
            args.putInt("t", kind);
            editorFragment.setArguments(args);
            // The previous fragment is hidden in the same transaction that shows the new one, so
            // only one editor is visible.
            FragmentTransaction trans = this.fragmentManager.beginTransaction().add(R.id.editFrag, editorFragment, path);
            EditorFragment frag = this.currentFragment;
            if (frag != null) {
              trans.hide(frag);
            }
            trans.show(editorFragment).commit();
            this.currentFragment = editorFragment;
            this.tabAdapter.add(path);
            // Navigation is off while the new tab is added and selected, since the new fragment is
            // already shown; it is turned back on after the selection below.
            this.navigationEnabled = false;
            // A lastIndex of 0 means this is the first tab. The menu then switches from the
            // no-file set to the main one, the action bar switches to list navigation, and the
            // empty-state message hides.
            if (lastIndex == 0) {
              optionsMenu.clear();
              getMenuInflater().inflate(R.menu.main, optionsMenu);
              ActionBar bar = actionBar;
              bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
              actionBar.setDisplayShowTitleEnabled(false);
              emptyView.setVisibility(View.GONE);
            }
            MenuItem runItem = this.optionsMenu.findItem(R.id.run);
            // Run is enabled only for kinds 0 and 1, the .c and .cpp files.
            runItem.setEnabled(kind < 2);
          }
        }
        if (lastIndex != -1) {
          actionBar.setSelectedNavigationItem(lastIndex);
          this.navigationEnabled = true;
        }
        this.currentDir = this.currentDir.getParentFile();
        return;
      }
    }
    this.refreshFileList();
  }

  /**
   * Shows the fragment tagged with the selected tab's path and hides the current one, unless
   * navigation is disabled or the tab already shows. The run item follows the same kind < 2 rule
   * as opening a file.
   */
  @Override
  public final boolean onNavigationItemSelected(int pos, long id) {
    if (navigationEnabled) {
      FragmentManager fm = this.fragmentManager;
      ArrayAdapter arrayAdapter = this.tabAdapter;
      Object item = arrayAdapter.getItem(pos);
      Fragment fragment = fm.findFragmentByTag((String) item);
      if (fragment != this.currentFragment) {
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        if (this.currentFragment != null) {
          trans.hide(this.currentFragment);
        }
        trans.show(fragment).commit();
        currentFragment = (EditorFragment) fragment;
        MenuItem runItem = this.optionsMenu.findItem(R.id.run);
        boolean kindAvailable = currentFragment.kind < 2;
        runItem.setEnabled(kindAvailable);
      }
    }
    return false;
  }

  /**
   * Every case returns true, including ids not listed here.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int index = -1;
    switch (item.getItemId()) {
      case R.id.undo: {
        Editor editor = this.editor;
        Cursor cursor = editor.text.cursor;
        // cursor.index counts the applied edits in cursor.spans, so spans[index - 1] is the newest
        // one. At index 0 there is nothing to undo and index stays -1.
        if (cursor.index > 0) {
          LinkedList spans = cursor.spans;
          Span2 lastToken = (Span2) spans.get(cursor.index - 1);
          int group = lastToken.group;
          EditableText text = cursor.text;
          TextListener l = text.listener;
          // 撤销同一组内的全部操作
          while (true) {
            // Undoes spans back to front while they share the newest span's group, stopping at
            // index 0 or at the first span of another group. Example: spans [a(group 1), b(2),
            // c(2)] at index 3 undo c then b, leave index at 1, and put the caret at b's undo
            // position.
            Span2 token = (Span2) spans.get(cursor.index - 1);
            if (token.group == group) {
              if (l != null) {
                boolean inserted = token instanceof TextToken;
                CharSequence str = token.text;
                // Before undoing, the listener gets the span's text. When the span holds none, an
                // inserted TextToken's characters are copied out of the document, where they still
                // are, and other spans are read with getSubstring.
                if (str == null) {
                  if (inserted) {
                    int length = token.length;
                    char[] chars = new char[length];
                    for (int i = 0; i < length; ++i) {
                      chars[i] = text.charAt(token.start + i);
                    }
                    str = new String(chars);
                  } else {
                    str = text.getSubstring(token.start, token.length);
                  }
                }
                l.onTextChanged((String) str, token.start, group, inserted, false);
              }
              lastToken = token;
              lastToken.undo();
              if (--cursor.index > 0) continue;
            }
            index = lastToken.getUndoPosition();
            break;
          }
        }
        // After a successful undo or redo, the document is flagged edited, redrawn, and the caret
        // is moved to the position reported by the last span handled.
        if (index >= 0) {
          editor.setEdited(true);
          editor.view.refresh();
          editor.clearSelection(false);
          editor.setCursor(index);
        }
        break;
      }
      case R.id.redo: {
        Editor editor = this.editor;
        Cursor cursor = editor.text.cursor;
        // Redo mirrors undo going forward. spans[index] is the next edit to reapply, and spans in
        // its group are redone until the list ends or the group changes, leaving the caret at the
        // last one's redo position.
        if (cursor.index < cursor.spans.size()) {
          LinkedList spans = cursor.spans;
          Span2 lastToken = (Span2) spans.get(cursor.index);
          int group = lastToken.group;
          TextListener l = cursor.text.listener;
          // 重做同一组内的全部操作
          while (true) {
            Span2 token = (Span2) spans.get(cursor.index);
            if (token.group == group) {
              if (l != null) {
                l.onTextChanged(token.text, token.start, group, token instanceof SpaceToken, false);
              }
              token.redo();
              lastToken = token;
              if (++cursor.index < cursor.spans.size()) continue;
            }
            index = lastToken.getRedoPosition();
            break;
          }
        }
        if (index >= 0) {
          editor.setEdited(true);
          editor.view.refresh();
          editor.clearSelection(false);
          editor.setCursor(index);
        }
        break;
      }
      case R.id.settings: {
        // When SettingsActivity returns, onResume reapplies word wrap, whitespace display and the
        // completion formatter to every open editor.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        break;
      }
      case R.id.close: {
        // Closing removes the selected tab and its fragment in one transaction, then shows a
        // neighbour: the same index, which now holds the next tab, or the previous one when the
        // last tab closed.
        int tabPos = this.actionBar.getSelectedNavigationIndex();
        String tag = (String) tabAdapter.getItem(actionBar.getSelectedNavigationIndex());
        tabAdapter.remove(tag);
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
        trans.remove(fragment);
        int nextSize = this.tabAdapter.getCount();
        // With no tabs left, the screen returns to its no-file state: standard navigation, the
        // title, the nopen menu and the empty message.
        if ((this.tabAdapter.getCount()) == 0) {
          ActionBar bar = this.actionBar;
          bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
          actionBar.setDisplayShowTitleEnabled(true);
          optionsMenu.clear();
          getMenuInflater().inflate(R.menu.nopen, optionsMenu);
          emptyView.setVisibility(View.VISIBLE);
        } else {
          // Example: with tabs [A, B, C], closing C at 2 leaves 2 tabs, equal to tabPos, so B at 1
          // is shown; closing A at 0 shows B, which moved to 0.
          int pos = nextSize == tabPos ? tabPos - 1 : tabPos;
          FragmentManager fm = this.fragmentManager;
          ArrayAdapter arrayAdapter = this.tabAdapter;
          Object item1 = arrayAdapter.getItem(pos);
          Fragment frag = fm.findFragmentByTag((String) item1);
          trans.show(frag);
          this.currentFragment = ((EditorFragment) frag);
        }
        trans.commit();
        // The server is then told the file closed. The path is turned into a file URI, and the
        // client state is set to 3 before the notification is queued.
        LspClient client = MainActivity.lspClient;
        File file = new File(tag);
        Uri uri = Uri.fromFile(file);
        String path = uri.toString();
        HashMap<String, String> textDocument = new HashMap<String, String>();
        textDocument.put("uri", path);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("textDocument", textDocument);
        client.state = 3;
        Executor exec = client.executor;
        LspRequest req = new LspRequest(client, "textDocument/didClose", params, false);
        exec.execute(req);
        break;
      }
      case R.id.save:
        try {
          currentFragment.saveFile();

          // The server is notified only after the write succeeds. An IOException skips both and is
          // shown.
          lspClient.didSave(currentFragment.file);
          Toast toast = Toast.makeText(this, "已保存", Toast.LENGTH_SHORT);
          if (EditorUtils.lastToast != null) {
            EditorUtils.lastToast.cancel();
          }
          if ((EditorUtils.lastToast = toast) != null) {
            toast.show();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
          Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.run:
        try {
          // Run saves and notifies the server like Save, then compiles and runs the file in a bash
          // -c command from the current directory.
          currentFragment.saveFile();
          lspClient.didSave(currentFragment.file);
          String sh = "-c";
          String output = "\nPress any key to exit...";
          // Backslash, backquote, dollar and double quote are escaped for use inside double
          // quotes. Backslashes go first, so the ones added for the other characters are not
          // doubled. Example: a/$x becomes a/\$x.
          String path2 = currentFragment.file.getAbsolutePath()
              .replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$").replace("\"", "\\\"");
          // The command compiles with the fragment's compiler and EditorSettings.cflags into
          // $TMPDIR/m and runs it only if compiling succeeded. It prints the prompt and waits in
          // read for input only if the program exits with status 0.
          String args2 = new StringBuffer(currentFragment.compiler).append(" \"").append(path2).append("\" ").append(EditorSettings.cflags).append(" -o $TMPDIR/m && $TMPDIR/m && echo -n ").append('"').append(output).append("\" && read").toString();
          TermuxUtils.runCommand(this, "/data/data/com.termux/files/usr/bin/bash", new String[]{sh, args2}, this.currentDir.getPath(), false);
        } catch (IOException ex) {
          ex.printStackTrace();
          Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.search:
        // The action mode is driven by searchCallback, created in onCreate.
        startActionMode(searchCallback);
        break;
    }
    return true;
  }

  /**
   * 创建文件
   */
  public void createFile(View view) {
    // The name field is kept in nameField for onClick. Both the file and folder buttons call back
    // onClick on this activity; cancel does nothing.
    View editView = View.inflate(this, R.layout.edit, null);
    nameField = ((TextView) editView.findViewById(R.id.edit_name));
    new AlertDialog.Builder(this).setTitle("新建").setView(editView).setPositiveButton("文件", this).setNeutralButton("文件夹", this).setNegativeButton(android.R.string.cancel, null).create().show();
  }

  /**
   * The menu starts as the no-file set; opening the first tab and closing the last one swap it
   * through optionsMenu.
   */
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.nopen, menu);
    return true;
  }

  /**
   * Reads the input method's visible height by calling InputMethodManager's hidden
   * getInputMethodWindowVisibleHeight through reflection. Above 0, the key bar replaces the list
   * button and the file list hides. At 0, the button returns and the key bar hides, while the file
   * list keeps its state. Any exception, such as the method being absent, is printed and leaves
   * the views unchanged.
   */
  @Override
  public final void onGlobalLayout() {
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      Method method = imm.getClass().getDeclaredMethod("getInputMethodWindowVisibleHeight");
      method.setAccessible(true);
      int imeHeight = (Integer) method.invoke(imm);
      if (imeHeight > 0) {
        showListButton.setVisibility(View.GONE);
        subContainer.setVisibility(View.GONE);
        keysView.setVisibility(View.VISIBLE);
      } else {
        showListButton.setVisibility(View.VISIBLE);
        keysView.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Offers deletion for real entries only: the header at position 0 and the '..' entry return
   * false. The chosen name goes to pendingName, and the popup's single item calls onMenuItemClick.
   */
  @Override
  public final boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
    if (pos == 0) {
      return false;
    }
    if ("..".equals(fileAdapter.getItem(pos - 1).name)) {
      return false;
    }
    PopupMenu menu = new PopupMenu(this, view);
    Menu menu2 = menu.getMenu();
    this.pendingName = fileAdapter.getItem(pos - 1).name;
    android.view.MenuItem item = menu2.add(R.string.delete);
    item.setOnMenuItemClickListener(this);
    menu.show();
    return true;
  }

  /**
   * Back with the file list open only hides the list; the key is not passed to super.onKeyUp.
   */
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (subContainer.getVisibility() == View.VISIBLE) {
        subContainer.setVisibility(View.GONE);
        return false;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Asks to confirm deleting pendingName. OK hands the activity to DeleteOnClickListener; cancel
   * closes the dialog.
   */
  @Override
  public final boolean onMenuItemClick(android.view.MenuItem item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String message = getString(R.string.confirm_delete, pendingName);
    builder.setTitle(R.string.delete).setMessage(message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DeleteOnClickListener(this)).create().show();
    return true;
  }

  /**
   * Keeps the menu so onItemClick, onNavigationItemSelected, onOptionsItemSelected and
   * onRestoreInstanceState can swap it or reach the run item; those calls need this to have run
   * first.
   */
  @Override
  public final boolean onPrepareOptionsMenu(Menu menu) {
    optionsMenu = menu;
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // requestCode 0, with both results equal to 0 (PERMISSION_GRANTED), means read and write were
    // granted. A request that was cancelled (as when the activity is recreated meanwhile) has none.
    if ((requestCode == 0) && grantResults.length == 2 && (grantResults[0] == requestCode) && (grantResults[1] == requestCode)) {
      refreshFileList();
    }
  }

  /**
   * Rebuilds the tab list from the fragments the FragmentManager restored, in its order. The
   * fragment that is not hidden supplies the editor and the tab to select. Example: with fragments
   * A (hidden) and B (shown), the tabs become [A, B] and index 1 is selected.
   */
  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    String pwd = savedInstanceState.getString("pwd");
    this.currentDir = new File(pwd);
    int index = 0;
    int i = 0;
    List<Fragment> fragments = getFragmentManager().getFragments();
    for (Fragment fragment : fragments) {
      tabAdapter.add(fragment.getTag());
      if (!fragment.isHidden()) {
        this.editor = (EditorView) fragment.getView();
        index = i;
      }
      i++;
    }
    if (!tabAdapter.isEmpty()) {
      optionsMenu.clear();
      getMenuInflater().inflate(R.menu.main, optionsMenu);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      actionBar.setDisplayShowTitleEnabled(false);
      emptyView.setVisibility(View.GONE);
      // Selection happens with navigation disabled, so the restored visible fragment is not
      // switched.
      this.navigationEnabled = false;
      this.actionBar.setSelectedNavigationItem(index);
      this.navigationEnabled = true;
    }
    // Reapplies the file-list visibility saved by onSaveInstanceState.
    int visible = savedInstanceState.getInt("showList");
    if (subContainer != null) subContainer.setVisibility(visible);
  }

  /**
   * Each fragment's view is an EditorView. The fragment itself becomes the formatter only when the
   * completion setting is s; otherwise the formatter is cleared.
   */
  @Override
  public final void onResume() {
    super.onResume();
    for (Fragment fragment : fragmentManager.getFragments()) {
      EditorView view = (EditorView) fragment.getView();
      view.setWordWrap(EditorSettings.wordWrap);
      view.setShowNonPrinting(EditorSettings.whitespace);
      view.setFormatter("s".equals(EditorSettings.completion) ? (EditorFragment) fragment : null);
    }
  }

  /**
   * Saves the directory and the file-list visibility that onRestoreInstanceState reads back.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    outState.putString("pwd", currentDir.getPath());
    outState.putInt("showList", subContainer.getVisibility());
    super.onSaveInstanceState(outState);
  }

  /**
   * Stores the directory where onCreate reads it on the next launch; commit writes it
   * synchronously before the activity stops.
   */
  @Override
  public final void onStop() {
    getPreferences(MODE_PRIVATE).edit().putString("pwd", currentDir.getPath()).commit();
    super.onStop();
  }

  /**
   * 显示/隐藏列表
   */
  public void showList(View view) {
    // Toggles the file list between visible and gone; this is the list button's handler.
    int visible = subContainer.getVisibility();
    subContainer.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
  }

  /**
   * Static, so the server holder and LSP client outlive activity recreation; onCreate starts the
   * server only while lspClient is still null.
   */
  public static ServerHolder sessionServer;
  public static LspClient lspClient;
}
