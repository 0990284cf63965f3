/*
 * Lists live channel categories in a dialog and reports the tapped one to the host activity
 * through LiveCategoryListener. The caller must hand over the list with setCategories before the
 * dialog is created, because onCreateDialog passes mCategories straight to LiveCategoryAdapter.
 * Any tap closes the dialog, whether or not the item is a LiveCategory.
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

import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.zennevan.actavatv.app.etvnet.tv.adapters.LiveCategoryAdapter;

import java.util.List;

public class LiveCategoriesFragment extends DialogFragment {
    /**
     * Kept only in this field, not in the fragment's arguments or saved state.
     */
    private List<LiveCategory> mCategories;


    public interface LiveCategoryListener {
        void onCategoryChange(LiveCategory category);
    }

    public void setCategories (List<LiveCategory> categories) {
        this.mCategories = categories;
    }
    
    private LiveCategoryListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LiveCategoryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LiveCategoryListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Категории каналов");
        ListView list = new ListView(getActivity());
        LiveCategoryAdapter adapter = new LiveCategoryAdapter(getActivity(), mCategories);
        list.setAdapter(adapter);
        alert.setView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is read back from the adapter and passed on only if it is a
                // LiveCategory; other items just close the dialog.
                Object item = adapterView.getAdapter().getItem(i);
                if (item instanceof LiveCategory) {
                    LiveCategory category = (LiveCategory) item;
                    mListener.onCategoryChange(category);
                }
                dismiss();
            }
        });
        return alert.create();
    }
}
