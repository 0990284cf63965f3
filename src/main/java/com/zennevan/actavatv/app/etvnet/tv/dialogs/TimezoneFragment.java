/*
 * Lets the user pick a time-zone offset from the list TimezoneAdapter builds, and reports the
 * chosen offset to the host, which must implement TimezoneListener or attaching fails with
 * ClassCastException. Unlike the category dialog, no data is passed in.
 */
package com.zennevan.actavatv.app.etvnet.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennevan.actavatv.app.etvnet.api.domain.LiveOffset;
import com.zennevan.actavatv.app.etvnet.tv.adapters.TimezoneAdapter;

public class TimezoneFragment extends DialogFragment {
    public interface TimezoneListener {
        /**
         * Receives the int offset of the chosen LiveOffset.
         */
        public void onOffsetChanged(int offset);
    }

    private TimezoneListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (TimezoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimezoneListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Выбор часового пояса");
        ListView list = new ListView(getActivity());
        // The adapter gets only the context, so it supplies its own entries.
        TimezoneAdapter adapter = new TimezoneAdapter(getActivity());
        list.setAdapter(adapter);
        alert.setView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only LiveOffset items reach the listener; every tap, matching or not, dismisses
                // the dialog.
                Object item = adapterView.getAdapter().getItem(i);
                if (item instanceof LiveOffset) {
                    LiveOffset offset = (LiveOffset) item;
                    mListener.onOffsetChanged(offset.getOffset());
                }
                dismiss();
            }
        });

        return alert.create();
    }
}
