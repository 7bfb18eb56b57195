/*
 * Lets the user edit editor settings and keeps them in step with the static fields of
 * EditorSettings and the default shared preferences. onCreate loads the stored values and copies
 * them into the preference widgets, and onResume copies them in again. onPause reads the widgets
 * back into EditorSettings and commits them under fixed keys. Choosing a completion mode changes
 * whether the LSP host and port fields are enabled, and a mode other than "s" shows a short
 * notice. On destroy the activity releases its share of the instance held by EditorSettings.
 */
package cn.valvario.termuc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import app.syntax.EditorSettings;

import app.api.EditorUtils;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	public CheckBoxPreference darkModePref;
	public CheckBoxPreference wordWrapPref;
	public CheckBoxPreference whitespacePref;
	public EditTextPreference cflagsPref;
    public ListPreference completionPref;
    public EditTextPreference lspHostPref;
    public EditTextPreference lspPortPref;
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The theme has to be chosen before super.onCreate and before the preferences are
		// inflated, or it would not apply to this screen.
		if (EditorSettings.darkMode){
			setTheme(android.R.style.Theme_Holo);
		}
		
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		addPreferencesFromResource(R.xml.settings);
		PreferenceGroup prefScreen = getPreferenceScreen();
		
		darkModePref = (CheckBoxPreference) prefScreen.findPreference(getText(R.string.key_dark_mode));
		wordWrapPref = (CheckBoxPreference) prefScreen.findPreference(getText(R.string.key_wordwrap));
		whitespacePref = (CheckBoxPreference) prefScreen.findPreference(getText(R.string.key_whitespace));
		cflagsPref = (EditTextPreference) prefScreen.findPreference(getText(R.string.key_cflags));
		
		completionPref = (ListPreference) prefScreen.findPreference(getText(R.string.key_completion));
        // Only the completion list gets a listener, because its value decides whether the LSP
        // fields are enabled.
        completionPref.setOnPreferenceChangeListener(this);
        lspHostPref = (EditTextPreference) prefScreen.findPreference(getText(R.string.key_lsp_host));
        lspPortPref = (EditTextPreference) prefScreen.findPreference(getText(R.string.key_lsp_port));
		
		// Settings are loaded before updateViews so the widgets show the loaded values.
		EditorSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		updateViews();
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		updateViews();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		EditorSettings.darkMode = darkModePref.isChecked();
		EditorSettings.wordWrap = wordWrapPref.isChecked();
		EditorSettings.whitespace = whitespacePref.isChecked();
		EditorSettings.cflags = cflagsPref.getText();
		EditorSettings.completion = completionPref.getValue();
		EditorSettings.lspHost = lspHostPref.getText();
        try {
            EditorSettings.lspPort = Integer.parseInt(lspPortPref.getText());
        } catch (NumberFormatException e) {
            // An empty or non-numeric port keeps the previous one.
        }
		
		// The write goes through EditorSettings.prefs, so it must already be set by the time the
		// activity pauses.
		SharedPreferences.Editor editor = EditorSettings.prefs.edit();
		editor.putBoolean("darkmode", EditorSettings.darkMode);
		editor.putBoolean("wordwrap", EditorSettings.wordWrap);
		editor.putBoolean("whitespace", EditorSettings.whitespace);
		editor.putString("cflags", EditorSettings.cflags);
		editor.putString("completion", EditorSettings.completion);
		editor.putString("lsphost", EditorSettings.lspHost);
        // The port is stored as a string, so 8080 is saved as "8080".
        editor.putString("lspport", Integer.toString(EditorSettings.lspPort));
		// commit writes the values synchronously before it returns.
		editor.commit();
	}
	
	public final void updateViews() {
		darkModePref.setChecked(EditorSettings.darkMode);
		wordWrapPref.setChecked(EditorSettings.wordWrap);
		whitespacePref.setChecked(EditorSettings.whitespace);
		cflagsPref.setText(EditorSettings.cflags);
		completionPref.setValue(EditorSettings.completion);
		lspHostPref.setText(EditorSettings.lspHost);
        lspPortPref.setText(Integer.toString(EditorSettings.lspPort));

        // Only completion mode "s" enables the LSP fields; this uses the stored value, while
        // onPreferenceChange uses the new value before it is saved.
        boolean en = "s".equals(EditorSettings.completion);
        lspHostPref.setEnabled(en);
        lspPortPref.setEnabled(en);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {	
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item is reported as handled, not just Home.
		return true;
	}

	@Override
	public final void onDestroy() {
		// Decrements the shared reference count and drops the shared instance only when the count
		// reaches zero.
		if (--EditorSettings.refCount == 0) {
			EditorSettings.instance = null;
		}
		super.onDestroy();
	}

    @Override
    public final boolean onPreferenceChange(Preference p, Object o) {
        // A compareTo result of 0 is taken to mean the completion list changed.
        if (p.compareTo(completionPref) == 0) {
            boolean en = "s".equals(o);
            lspHostPref.setEnabled(en);
            lspPortPref.setEnabled(en);
            if (!en) {
                Toast toast = Toast.makeText(this, "敬请期待\nComing soon", Toast.LENGTH_SHORT);
                // Cancelling the previous toast through the shared slot stops notices from queuing
                // up when the user switches modes repeatedly.
                Toast previous = EditorUtils.lastToast;
                if (previous != null) {
                    previous.cancel();
                }
                EditorUtils.lastToast = toast;
                if (toast != null) {
                    toast.show();
                }
            }
        }
        // Returning true lets the new value be saved in every case.
        return true;
    }
}
