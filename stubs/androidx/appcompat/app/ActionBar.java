package androidx.appcompat.app;

import android.view.View;

/** Stand-in for androidx.appcompat.app.ActionBar: hands on to android.app.ActionBar. */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    /**
     * Unlike AppCompat's abstract ActionBar, this stub only forwards four setters to the framework
     * bar.
     */
    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setCustomView(View view) {
        actionBar.setCustomView(view);
    }
}
