/*
 * Shows a non-cancellable dialog with one machine's name and address, with a delete button and a
 * close button. newInstance stores the whole Machine in the fragment arguments as a Serializable,
 * and onCreateDialog reads it back to fill the title and the info text. The delete button passes
 * that machine to the host activity, but only if onAttach found that the activity implements
 * MachineDeleteListener.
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

public class MachineOptionsDialog extends DialogFragment {

    private MachineDeleteListener listener;
    private Machine machine;
    private TextView infoView;

    public static MachineOptionsDialog newInstance(Machine machine) {
        MachineOptionsDialog fragment = new MachineOptionsDialog();
        Bundle args = new Bundle();
        // The whole machine is stored under the "machine" key, so the dialog can be rebuilt from
        // its arguments alone.
        args.putSerializable("machine", machine);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, machine stays null and the lines below read from it, so the dialog
        // must be created through newInstance.
        if (getArguments() != null) {
            machine = (Machine) getArguments().getSerializable("machine");
        }

        View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_machine_options, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setView(customLayout);
        infoView = customLayout.findViewById(R.id.textViewInfo);
        // An empty address is shown as the address_unknown text; any other address is shown as it
        // is.
        String address = machine.getAddress();
        infoView.setText(String.format(getString(R.string.machine_address),
                address.isEmpty() ? getString(R.string.address_unknown): machine.getAddress()));
        builder.setTitle(String.format(getString(R.string.machine_name), machine.getName()));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.delete_machine), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener stays null when the host activity does not implement
                // MachineDeleteListener, and then pressing delete only closes the dialog.
                if (listener != null) {
                    listener.onDelete(machine);
                }
            }
        });
        builder.setNeutralButton(getString(R.string.close_dialog), null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MachineDeleteListener) {
            listener = (MachineDeleteListener) activity;
        }
    }

    /**
     * The hosting activity implements this to receive the machine the user chose to delete.
     */
    public interface MachineDeleteListener {
        void onDelete(Machine machine);
    }
}
