/*
 * Builds an AlertDialog around one single-line EditText. The listener is taken from the activity
 * on attach, before the dialog is built, and the OK click reads the field's text at click time.
 */
package com.zennevan.actavatv.app.etvnet.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Search box. OK hands the query to the host activity, which must implement SearchDialogListener.
 */
public class SearchDialogFragment extends DialogFragment {
    public interface SearchDialogListener {
        public void onSearch(String query);
    }

    private SearchDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host does not implement
        // SearchDialogListener, so attaching to any other activity fails at once.
        mListener = (SearchDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText query = new EditText(getActivity());
        query.setSingleLine();
        // The negative button has no listener; AlertDialog buttons close the dialog after a click,
        // so Cancel only dismisses it.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Поиск")
                .setView(query)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed on as typed, even when it is empty, so onSearch has
                        // to handle that case.
                        mListener.onSearch(query.getText().toString());
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
    }
}
