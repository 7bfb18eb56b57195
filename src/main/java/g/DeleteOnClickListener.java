/*
 * Dialog click handler that deletes the file named by the activity's pendingName inside its
 * currentDir, and refreshes the activity's file list only when the delete succeeds.
 */
package g;

import android.content.DialogInterface;

import cn.valvario.termuc.MainActivity;

import java.io.File;

public final class DeleteOnClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public DeleteOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity m = this.activity;
        if (new File(m.currentDir, m.pendingName).delete()) {
            m.refreshFileList();
        }
    }
}
