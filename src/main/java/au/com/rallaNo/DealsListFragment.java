package au.com.rallaNo;

import android.os.Bundle;

public class DealsListFragment extends DealsListFragmentBase {

    private String mUpdateBarcode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A scanned barcode opens the list searched for it
        if (getArguments() != null && getArguments().getString("barcode") != null) {
            setUpdateBarcode(getArguments().getString("barcode"));
        }
    }

    public void setUpdateBarcode(String updateBarcode) {
        this.mUpdateBarcode = updateBarcode;
        mSearchTerms = new String[] { mUpdateBarcode };
        if (getView() != null) {
            // The list is shown already: it loads again, as on a scroll after a filter change
            getListView().setOnScrollListener(this);
        }
    }

    @Override
    public void set_show_hide_category_button(Bundle bun) {

        ((MainFragmentActivity) getActivity()).hideCategoryButton();
    }
}
