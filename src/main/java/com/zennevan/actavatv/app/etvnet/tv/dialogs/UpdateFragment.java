/*
 * A confirm dialog whose title and message come from string resources. The host activity, cast on
 * attach, receives onUpdate when OK is clicked, and Cancel only closes the dialog.
 */
package com.zennevan.actavatv.app.etvnet.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zennevan.actavatv.app.R;

/**
 * Offers the downloaded update. OK asks the host activity, which must implement UpdateListener,
 * to install it.
 */
public class UpdateFragment extends DialogFragment {
    public interface UpdateListener {
        public void onUpdate();
    }

    private UpdateListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time for a host without UpdateListener.
        mListener = (UpdateListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(R.string.update_available)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment does nothing itself; the install is left to the host, which
                        // in ApiSessionTest starts an ACTION_VIEW intent for the downloaded file.
                        mListener.onUpdate();
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
    }
}
