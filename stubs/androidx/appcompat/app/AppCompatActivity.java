/*
 * Each call wraps anew; androidx keeps one ActionBar and one FragmentManager.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

/**
 * Stand-in for androidx.appcompat.app.AppCompatActivity: hands on to android.app.Activity
 * (getActionBar, getFragmentManager, getLoaderManager).
 */
public class AppCompatActivity extends android.app.Activity {

    /** Null when the window has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public LoaderManager getSupportLoaderManager() {
        return new LoaderManager(getLoaderManager());
    }
}
