/*
 * Callbacks through which the configuration menu grid tells its host activity which entry was
 * chosen.
 */
package com.talnevex.android.hi.breasyconfiguration;

import android.net.Uri;

public interface BreasyHost {
    void onFunctionE3Selected();
    void onFunctionE2Selected();
    void onMainMenuSelected();
    void onConfigurationFileSelected(Uri uri);
    void onFunctionE4Selected();
}
