/*
 * Shows a non-cancellable dialog for one location, identified only by its folder name, with a
 * delete button and a close button. newInstance puts the folder name into the fragment arguments,
 * and onCreateDialog reads it back to fill the title and the info text. The delete button passes
 * the name to the host activity, but only if onAttach found that the activity implements
 * LocationDeleteListener.
 */
package com.talnevex.android.hi.locations;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talnevex.android.hi.R;

public class LocationOptionsDialog extends DialogFragment {

    private LocationDeleteListener listener;
    private String folderName;
    private TextView infoView;

    /**
     * Only the folder name is kept, under the "location" key, so the dialog never sees the
     * record's id or its other fields.
     */
    public static LocationOptionsDialog newInstance(final LocationRecord location) {
        LocationOptionsDialog fragment = new LocationOptionsDialog();
        Bundle args = new Bundle();
        args.putString("location", location.folderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            folderName = getArguments().getString("location");
            getArguments().getString("location_path");
        }

        // This is the same layout that MachineOptionsDialog inflates; only its textViewInfo view
        // is filled here.
        View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_machine_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setView(customLayout);
        infoView = customLayout.findViewById(R.id.textViewInfo);
        infoView.setText(String.format(getString(R.string.dialog_machine_options_location), folderName));
        builder.setTitle(String.format(getString(R.string.dialog_machine_options_location), folderName));
        // Because the dialog is not cancellable, back presses and outside taps do not close it;
        // only the delete or close button ends it.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.dialog_machine_options_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener stays null when the host activity does not implement
                // LocationDeleteListener, and then pressing delete only closes the dialog.
                if (listener != null) {
                    listener.onDelete(folderName);
                }
            }
        });
        builder.setNeutralButton(getString(R.string.close_dialog), null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LocationDeleteListener) {
            listener = (LocationDeleteListener) activity;
        }
    }

    /**
     * The hosting activity implements this to receive the folder name of the location the user
     * chose to delete.
     */
    public interface LocationDeleteListener {
        void onDelete(String folderName);
    }
}
