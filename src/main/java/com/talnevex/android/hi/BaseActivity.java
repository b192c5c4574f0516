/*
 * Adds a custom action bar with a title and a red or green status LED on top of the menu handling
 * of BaseMenuActivity. setActionBarTitle builds the view and stores the LED; after that,
 * updateStatusLed can recolor it whenever connection state changes.
 */
package com.talnevex.android.hi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.pricecloning.PriceCloningManager;

public class BaseActivity extends BaseMenuActivity {

    protected ImageView statusLed;
    /**
     * When set, keeps the LED green whatever the location or price cloning state.
     */
    protected boolean forceGreen = false;
    protected boolean breakOnPause = true;
    protected boolean requireConnection = true;
    /**
     * Requires a support action bar. The LED is colored before the view is attached, so it shows
     * the current state at once. Each call inflates a new view and replaces statusLed.
     */
    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the action bar takes the view through setCustomView.
        @SuppressLint("InflateParams") View v = inflator.inflate(R.layout.bluered_actionbar, null);
        TextView textTitle = (TextView)v.findViewById(R.id.textViewTitle);
        textTitle.setText(title);
        statusLed = (ImageView)v.findViewById(R.id.imageViewLed);
        updateStatusLed();
        actionBar.setCustomView(v);
    }

    /**
     * Does nothing until setActionBarTitle has created the LED view. Green when a location session
     * is active, forceGreen is set or price cloning is connected; red otherwise.
     */
    protected void updateStatusLed() {
        if (statusLed != null) {
            if (LocationRepository.getInstance().isActive() || forceGreen || PriceCloningManager.getInstance().isConnected()) {
                statusLed.setImageResource(R.drawable.status_green);
            } else {
                statusLed.setImageResource(R.drawable.status_red);
            }
        }
    }
}
