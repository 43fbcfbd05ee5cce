package au.com.rallaNo;

import android.os.Bundle;

public class DealsListFragment extends DealsListFragmentBase {

    private String mUpdateBarcode = null;

    public void setUpdateBarcode(String updateBarcode) {
        this.mUpdateBarcode = updateBarcode;
    }

    @Override
    public void set_show_hide_category_button(Bundle bun) {

        ((MainFragmentActivity) getActivity()).hideCategoryButton();
    }
}
