/*
 * Drives an in-editor find bar. Creating the action mode inflates a query field and captures the
 * editor's text, typing in that field re-searches as the query changes, and the menu buttons step
 * to the previous or next occurrence. The matchIndex field is the cursor these paths share: it
 * holds the start of the last selected match, or a reset value after a failed search.
 * onCreateActionMode must run first, because the other methods read searchEdit and searchText,
 * which it sets.
 */
package g;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.valvario.termuc.MainActivity;
import cn.valvario.termuc.R;
import app.api.EditableText;
import app.api.EditorUtils;
import app.editor.Editor;

public final class SearchCallback implements ActionMode.Callback, TextWatcher {

    // 选择的搜索文字框
    public EditText searchEdit;
    public MainActivity activity;
    public EditableText searchText;
    /**
     * Start offset of the current match. Forward presses search from one past it, backward presses
     * from one before it, and live typing rechecks from it.
     */
    public int matchIndex;

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        CharSequence query = this.searchEdit.getText();
        int length = query.length();
        if (length == 0) {
            return false;
        }
        MainActivity m = this.activity;
        Editor editor = m.editor;
        EditableText text = this.searchText;
        int found_index;
        // Backward search tries start positions from matchIndex - 1 down to 0 and stops at the
        // first full match; for example, matchIndex 5 tries 4, 3, 2, 1 and then 0.
        if (item.getItemId() == R.id.menu_last) {
            int startIndex = this.matchIndex - 1;
            int queryLength = query.length();
            int candidate = startIndex;
            found_index = -1;
            scan:
            while (true) {
                if (candidate < 0) {
                    break;
                }
                for (int j = 0; j < queryLength; j++) {
                    if (query.charAt(j) != text.charAt(candidate + j)) {
                        // A mismatch moves the candidate one position left and restarts the
                        // character comparison from the first query character.
                        candidate--;
                        continue scan;
                    }
                }
                found_index = candidate;
                break;
            }
        } else {
            found_index = this.findMatch(query, this.matchIndex + 1);
        }


        // When nothing is found the index resets to -1, so the next forward press starts again from
        // the top of the text.
        if (found_index == -1) {
            Toast toast = Toast.makeText(m, "查找结束", Toast.LENGTH_SHORT);
            // 取消上一个提示，只保留最新的
            Toast previous = EditorUtils.lastToast;
            if (previous != null) {
                previous.cancel();
            }
            // The new toast is stored in the shared EditorUtils slot so that the next message can
            // cancel it.
            EditorUtils.lastToast = toast;
            if (toast != null) {
                toast.show();
            }
            this.matchIndex = -1;
            // Collapses the selection to the start of the text, in line with the reset of
            // matchIndex.
            editor.view.selectRange(0, 0, true, false);
        } else {
            // Selects the match using its start offset and the query length.
            editor.view.selectRange(found_index, length, true, false);
            this.matchIndex = found_index;
        }

        return false;
    }



    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MainActivity m = this.activity;
        View actionView = View.inflate(m, R.layout.search_action, null);
        EditText editText = (EditText) actionView.findViewById(R.id.search_edit);
        this.searchEdit = editText;
        EditorView view = m.editor;
        String currentSelection = view.getSelectedText();
        int offset;
        // A non-empty selection seeds the query and sets the search start to the selection start,
        // so the selected occurrence itself is found first.
        if (!currentSelection.isEmpty()) {
            editText.setText(currentSelection);
            offset = view.getSelectionStart();
        } else {
            offset = 0;
        }
        this.matchIndex = offset;
        // The listener is added after setText, so seeding the field does not trigger a search.
        // Later edits do trigger one and read searchText, which is assigned below.
        editText.addTextChangedListener(this);
        this.searchEdit.requestFocus();
        mode.setCustomView(actionView);
        this.searchText = this.activity.editor.getText();
        this.activity.getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public final void beforeTextChanged(CharSequence quary, int start, int end, int str) {

    }

    @Override
    public final void onTextChanged(CharSequence quary, int start, int end, int str) {

    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if (editable.length() == 0) {
            return;
        }

        // Searches from matchIndex rather than one past it, so the current match stays selected
        // while the query grows. For example, a match of "ab" at 12 is kept after typing "abc" if
        // the text there continues with c.
        int index = this.findMatch(editable, this.matchIndex);
        if (index == -1) {
            // After a failed search, the next attempt starts from the beginning of the text.
            this.matchIndex = 0;
            return;
        } else {
            this.matchIndex = index;
            Editor editor = this.activity.editor;
            int length = editable.length();
            editor.view.selectRange(index, length, true, false);
        }
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {

    }

    /**
     * 从指定位置向后查找关键字
     * @param quary 关键字
     * @param start 匹配开始位置
     * @return 匹配位置，找不到时返回 -1
     */
    public final int findMatch(CharSequence quary, int start) {
        // 关键字的长度
        int queryLength = quary.length();
        // 文本长度减去关键字长度
        int threshold = this.searchText.length() - queryLength;
        // With 10 characters of text and a 3-character query, threshold is 7, and start positions
        // from start up to 7 are tried.
        search:
        for (int i = Math.max(start, 0); i <= threshold; i++) {
            // The outer loop clamps a start of -1 to 0. If the query is longer than the text,
            // threshold is negative and no position is tried.
            for (int i2 = 0; i2 < queryLength; i2++) {
                // 逐字符比较
                if (quary.charAt(i2) != this.searchText.charAt(i + i2)) {
                    continue search;
                }
            }
            // Reached only when every query character matched. An empty query would match at once,
            // which is why both callers return early on length 0.
            return i;
        }
        return -1;
    }

}
