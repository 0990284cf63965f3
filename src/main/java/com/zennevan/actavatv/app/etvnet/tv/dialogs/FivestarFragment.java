/*
 * Asks the user for a star rating in a dialog and reports it to the host activity, which must
 * implement FivestarListener or attaching fails with ClassCastException. OK passes the rating
 * doubled as an int; Cancel or back reports nothing.
 */
package com.zennevan.actavatv.app.etvnet.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.zennevan.actavatv.app.R;

public class FivestarFragment extends DialogFragment {
    public interface FivestarListener {
        public void onFivestar(int rating);
    }

    /**
     * Host activity, cast in onAttach, that receives the doubled rating.
     */
    private FivestarListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FivestarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FivestarListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fivestardialog, null);
        final RatingBar bar = (RatingBar) rootView.findViewById(R.id.DialogRatingBar);
        // Starting at zero means no earlier rating is preselected.
        bar.setRating(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fivestar_dialog_title)
                .setCancelable(true)
                .setView(rootView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The float rating is doubled and then truncated, so half-star steps
                        // become whole numbers: 3.5 stars gives 7, and 4 gives 8.
                        int stars = (int)(bar.getRating()*2);
                        mListener.onFivestar(stars);
                    }
                })
                .setNegativeButton("Отмена", null);
        // Return the AlertDialog
        return builder.create();
    }
}
