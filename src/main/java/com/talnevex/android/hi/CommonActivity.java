/*
 * Base screen that ties an activity to the event bus while it is in front and reacts to device
 * replies and disconnects. onResume registers for sticky events, keeps the screen on, closes the
 * screen when no machine is stored and refreshes; onPause undoes both. Each Reply is matched on
 * its first two payload bytes. The pair 0,1 clears the menu's unlocked flag and stops before the
 * state is stored. The pair 0,0 marks the location active. Any other pair may show a message
 * dialog. Unless it stopped early, it then stores msg.type and redraws.
 */
package com.talnevex.android.hi;

import android.widget.Toast;

import app.model.Disconnected;

import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.protocol.ResponseMessages;
import com.talnevex.android.hi.protocol.events.MachineLost;
import com.talnevex.android.hi.protocol.model.Reply;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.util.Logger;
import com.talnevex.android.hi.util.MenuVisibility;

import de.greenrobot.event.EventBus;

public class CommonActivity extends BaseActivity {
    /**
     * Reads payload[0] and payload[1] directly, so any payload shorter than two bytes throws
     * instead of returning false.
     */
    private boolean matchesStatus(byte[] payload, byte cat, byte code) {
        return payload[0] == cat && payload[1] == code;
    }

    private void refreshDeviceState() {
        // Only activities that also implement GridListener redraw their functions; every subclass
        // gets the status LED update.
        if(this instanceof GridListener){
            ((GridListener)this).refreshFunctions();
        }
        updateStatusLed();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration hands over the last sticky event of each subscribed type at once, so
        // a reply or disconnect posted while paused is still handled.
        EventBus.getDefault().registerSticky(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (LocationRepository.getInstance().getMachine() == null) {
            // finish() does not return, so refreshDeviceState below still runs once on a closing
            // screen.
            finish();
        }
        refreshDeviceState();
    }
    /**
     * Device lost: show a toast, post a MachineLost and close this screen.
     */
    public void onEvent(Disconnected event){
        Toast.makeText(this,getString(R.string.device_lost),Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post(new MachineLost());
        finish();
    }
    public void onEvent(Reply msg) {
        if(matchesStatus(msg.payload, (byte) 0, (byte) 1)){
            MenuVisibility.getInstance().setUnlocked(false);
        }else{
            MenuVisibility.getInstance().setUnlocked(true);
        }
        if (matchesStatus(msg.payload, (byte) 0, (byte) 0)) {
            Logger.notice("Kit Ready!");
            LocationRepository.getInstance().setActive(true);
        } else {
            String message = ResponseMessages.describeLackError(this, msg.payload);
            if (message != null) {
                DialogFactory.createMessageDialogWithOptions("", message, true).show(getSupportFragmentManager(), "CURRENT_FRAGMENT");
            }
            // Stops here for 0,1, so neither the state is stored nor the screen refreshed; the
            // dialog above may still have been shown.
            if (matchesStatus(msg.payload, (byte) 0, (byte) 1)) {
                return;
            }
        }
        LocationRepository.getInstance().setState(msg.type);
        refreshDeviceState();
    }
}
