/*
 * Wraps a ProgressDialog with a loading message, so screens can show a busy indicator as a dialog
 * fragment.
 */
package com.zennevan.actavatv.app.etvnet.tv.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LoadingFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Загрузка...");
        return pDialog;
    }
}
