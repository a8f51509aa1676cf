/*
 * Wraps a SharedPreferences instance together with one lazily created editor that every write
 * shares. Each write calls edit() and then commitIfNeeded(). In auto-commit mode that commits at
 * once; otherwise edits build up until applyEdits() or commitEdits() flushes them and drops the
 * editor. Reads go to the preferences directly, so they don't see pending edits.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    private Context context;

    // application preferences
    private SharedPreferences prefs;

    /**
     * Pending editor, which is null while no edits are outstanding. edit() creates it, and
     * applyEdits() and commitEdits() release it.
     */
    private SharedPreferences.Editor editor;
    private boolean autoCommit;

    protected PreferenceStore(Context context, boolean useEditor) {
        this(context, null, useEditor);
    }

    protected PreferenceStore(Context context, SharedPreferences prefs, boolean useEditor) {
        // Keeps the application context rather than the one passed in; a null context stays null.
        this.context = context == null ? null : context.getApplicationContext();
        if (prefs == null) this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        else this.prefs = prefs;
        // useEditor becomes the auto-commit flag: true commits after each write, false leaves
        // edits pending.
        setAutoCommit(useEditor);
        this.editor = null;
    }

    /** Return true if the given preference exists. */
    public final boolean contains(String key) {
        return prefs.contains(key);
    }

    public void applyEdits() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    /**
     * Returns false when nothing is pending; otherwise returns the result of the synchronous
     * commit.
     */
    public boolean commitEdits() {
        boolean result = false;
        if (editor != null) {
            result = editor.commit();
            editor = null;
        }
        return result;
    }

    /** Pass through to SharedPreferences.Editor.remove(). */
    public boolean remove2(String key) {
        edit().remove(key);
        return commitIfNeeded();
    }

    public boolean clear2() {
        edit().clear();
        return commitIfNeeded();
    }

    public int size2() {
        // Counts only stored entries; pending edits are not included.
        return prefs.getAll().size();
    }

    protected boolean commitIfNeeded() {
        // With auto-commit off this reports true without writing anything, and the caller must
        // flush later.
        return autoCommit ? commitEdits() : true;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public final Context getContext() {
        return context;
    }

    public final SharedPreferences getPrefs() {
        return prefs;
    }

    public final SharedPreferences.Editor edit() {
        // Reuses the pending editor, so every queued change lands in a single apply or commit.
        if (this.editor == null) this.editor = this.prefs.edit();
        return this.editor;
    }

}
