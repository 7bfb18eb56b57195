/*
 * Launches commands in the Termux app by sending an explicit service Intent to its
 * RunCommandService. The runner is always app-shell and the session action extra is always "0".
 * The caller supplies the command path, arguments, working directory and background flag.
 */
package g;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

public abstract class TermuxUtils {

    /**
     * Resolved once when the class is first loaded, as the primary shared storage root reported by
     * Environment.
     */
    public static final File externalStorageDir = Environment.getExternalStorageDirectory();

    /**
     * 通过Termux的RunCommandService运行命令
     */
    public static void runCommand(Context context, String command, String[] args, String directory, boolean background) {
        // Starts Termux's RunCommandService by explicit component. command is the executable path,
        // args its arguments, directory the working directory, and background selects
        // background execution.
        context.startService(
                new Intent()
                        .setClassName("com.termux", "com.termux.app.RunCommandService")
                        .setAction("com.termux.RUN_COMMAND")
                        .putExtra("com.termux.RUN_COMMAND_PATH", command)
                        .putExtra("com.termux.RUN_COMMAND_RUNNER", "app-shell")
                        .putExtra("com.termux.RUN_COMMAND_ARGUMENTS", args)
                        .putExtra("com.termux.RUN_COMMAND_WORKDIR", directory)
                        .putExtra("com.termux.RUN_COMMAND_BACKGROUND", background)
                        .putExtra("com.termux.RUN_COMMAND_SESSION_ACTION", "0")
        );
    }

}
