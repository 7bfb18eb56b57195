package g;

import cn.valvario.termuc.MainActivity;

/**
 * Holds the activity that the language server's answers go to; MainActivity re-points it when it
 * is created again.
 */
public final class ServerHolder {
  public volatile MainActivity activity;
}
