/*
 * Extends the library's expandable list adapter so that competition rows show their text and open
 * the competition's web form when tapped. getChildView lets the base class build and bind the row,
 * then sets the exhibitor and competition names itself and attaches a click listener. That
 * listener uses the fragment manager passed to the constructor to swap a WebFragment, given the
 * row's formUrl and id, into the activity's fragment container. Group headers are bound entirely
 * by the base class from the group maps.
 */
package au.com.rallaNo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.SimpleExpandableListAdapter;

/*
 * Binds competition data to the expandable list view rows in proforma_competitions_list_item.xml
 *  
 */
public class CompetitionsListSimpleAdapter extends SimpleExpandableListAdapter implements
        SectionIndexer {

    private static final String TAG = "CompetitionsListSimpleAdapter";
    private static final boolean DEBUG = false;
    private ArrayList<Map<String, Object>> mData;

    private int mResource;
    private String[] mFrom;
    private int[] mTo;

    private String[] mSections;

    /**
     * Used for the transaction started when a row is tapped; it must belong to an activity whose
     * layout has R.id.fragment_container.
     */
    private FragmentManager mFragmentManager;

    private ArrayList<Map<String, Integer>> mIndexerList;

    private Context mContext;

    public CompetitionsListSimpleAdapter(FragmentManager fragmentmanager, Context context, List<? extends Map<String, ?>> groupData, int expandedGroupLayout
            , int collapsedGroupLayout,
                                         String[] groupFrom, int[] groupTo,
                                         List<? extends List<? extends Map<String, ?>>> childData,
                                         int childLayout,
                                         String[] childFrom, int[] childTo) {

        // The base class binds group and child maps to their layouts; only the context and
        // fragment manager are kept for getChildView.
        super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        mContext = context;
        mFragmentManager = fragmentmanager;
    }

    @Override
    public View newChildView(boolean isLastChild, ViewGroup parent) {
        final View v = super.newChildView(isLastChild, parent);

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // The base class creates or reuses the row view and binds the childFrom keys; the lines
        // below then override texts and style.
        final View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        // The child is one of the row maps built by CompetitionsListFragment, so keys such as
        // "name", "exhibitor_name", "formUrl" and "id" are read from it.
        final Map<String, Object> aChildData = (Map<String, Object>) getChild(groupPosition, childPosition);

        final TextView nameTextView = (TextView) v.findViewById(R.id.competitionListItemExpoName);
        TextView exhibitorTextView = (TextView) v.findViewById(R.id.exhibitor_name);

        // The style is set on every bind, because reused views keep whatever was applied to them
        // before.
        exhibitorTextView.setTextAppearance(mContext, R.style.normal_exhibitor_stand_text_style);


        // Both "exhibitor_name" and "name" must be present; an empty value leaves the view's
        // existing text unchanged.
        String name = aChildData.get("exhibitor_name").toString();
        if (!name.equals(""))
            exhibitorTextView.setText(name);

        name = aChildData.get("name").toString();
        if (!name.equals("")) nameTextView.setText(name);

        // The listener is replaced on each bind, so a reused view always opens the row it
        // currently shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Exhibitor ID: " + (Integer) aChildData.get("exhibitor_id"));

                Bundle _bun = new Bundle();
                // WebFragment gets the form URL, a "competition" flag passed as the string "true",
                // and the competition id, which must be stored as an Integer.
                _bun.putString("web_url", (String) aChildData.get("formUrl"));
                _bun.putString("competition", "true");
                _bun.putInt("competitionID", (Integer) aChildData.get("id"));

                Fragment nextFragment = new WebFragment();
                nextFragment.setArguments(_bun);
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, nextFragment);
                // Adding the swap to the back stack lets Back return to the competitions list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });

        return v;
    }


    @Override
    public int getPositionForSection(int group) {
        // Returns the value of the first entry in the map stored for that section as its list
        // position.
        return (Integer) (mIndexerList.get(group).entrySet().iterator().next().getValue());
    }

    @Override
    public int getSectionForPosition(int child) {
        // Every position is reported as belonging to section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {

        return mSections;
    }

}
