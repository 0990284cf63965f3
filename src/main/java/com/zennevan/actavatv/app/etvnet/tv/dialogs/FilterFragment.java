/*
 * Shows a sort and filter dialog for the catalog and hands the choice to the host activity. The
 * host must implement FilterListener, or onAttach fails at once. onCreateDialog inflates the
 * filterdialog layout and fills two spinners with fixed SortField and SortDir lists; the letter
 * spinner is given no adapter here. OK reads all three selections, turns the letter label into a
 * request code and calls onFilter, while Cancel only closes the dialog.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zennevan.actavatv.app.R;

public class FilterFragment extends DialogFragment {
    /**
     * Callback for the host: field and dir are the codes of the chosen sort, and letter is the
     * letter filter code, empty for all.
     */
    public interface FilterListener {
        public void onFilter(String field, String dir, String letter);
    }

    /**
     * Pairs a visible label with the sort field code sent on; toString returns the label, which is
     * what ArrayAdapter shows in the spinner.
     */
    public class SortField {
        private String title;
        private String code;

        public SortField(String title, String code) {
            this.title = title;
            this.code = code;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Same label-plus-code pair for sort direction, with codes desc or asc.
     */
    public class SortDir {
        private String dir;
        private String code;

        public SortDir(String dir, String code) {
            this.dir = dir;
            this.code = code;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return dir;
        }
    }

    /**
     * Set in onAttach from the host activity; the OK handler calls it.
     */
    private FilterListener mFilterListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks FilterListener gets a ClassCastException with a readable message
            // when the dialog attaches, rather than a failure later on OK.
            mFilterListener = (FilterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.filterdialog, null);
        final Spinner sorts = (Spinner) rootView.findViewById(R.id.CatalogSorts);
        final Spinner sortDirs = (Spinner) rootView.findViewById(R.id.CatalogSortDirs);
        final Spinner catalogLetters = (Spinner) rootView.findViewById(R.id.CatalogLetters);
        // Array order fixes spinner order, so the first entry, release date with code on_air, is
        // preselected.
        ArrayAdapter<SortField> sortsArrayAdapter = new ArrayAdapter<SortField>(getActivity(), android.R.layout.simple_spinner_item,
                new SortField[]{
                        new SortField("Дата выхода", "on_air"),
                        new SortField("Название", "simple_name"),
                        new SortField("Рейтинг", "precalc_rating"),
                        new SortField("Оценка", "sort_by_star"),
                });
        ArrayAdapter<SortDir> sortDirsArrayAdapter = new ArrayAdapter<SortDir>(getActivity(), android.R.layout.simple_spinner_item,
                new SortDir[]{
                        new SortDir("По убыванию", "desc"),
                        new SortDir("По возрастанию", "asc")
                }
        );
        sortsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortDirsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sorts.setAdapter(sortsArrayAdapter);
        sortDirs.setAdapter(sortDirsArrayAdapter);
        alert.setTitle("Сортировки");
        alert.setView(rootView);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These casts work because each spinner holds the objects given to its adapter;
                // the letter spinner must hold plain strings.
                SortField sort = (SortField) sorts.getSelectedItem();
                SortDir dir = (SortDir) sortDirs.getSelectedItem();
                String letter = (String) catalogLetters.getSelectedItem();
                // Label to code mapping: the all option becomes an empty string, A-Z becomes EN,
                // 0-9 becomes NUM, and any other label is passed on unchanged.
                if (letter.equals("Все")) {
                    letter = "";
                } else if (letter.equals("A-Z")) {
                    letter = "EN";
                } else if (letter.equals("0-9")) {
                    letter = "NUM";
                }
                mFilterListener.onFilter(sort.getCode(), dir.getCode(), letter);
            }
        });
        alert.setNegativeButton("Отмена", null);

        return alert.create();
    }
}
