/*
 * Binds category rows to toggle buttons, where each row map holds a Boolean under "categoryShow"
 * and row 0 works as a select-all entry. getView sets each button from its row, and the listener
 * edits the shared mData list in place and refreshes the adapter. GetToggleInformation returns
 * that same list, so callers read the current selections.
 */
package au.com.rallaNo;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

import org.holoeverywhere.widget.ToggleButton;

public class CategoriesListSimpleAdapter extends SimpleAdapter
{
	private static final boolean DEBUG = false;
	private static final String TAG = "CategoriesListSimpleAdapter";
	
	private Context mContext;
	private ArrayList<Map<String, Object>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private FragmentManager mFragmentManager;
	
	public CategoriesListSimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to)	{
		super(context, data, resource, from, to);
		mData = data;
		mContext = context;
	}
	
	public CategoriesListSimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to, FragmentManager fragmentManager) {
		super(context, data, resource, from, to);
		this.mData = data;
		this.mResource = resource;
		this.mFrom = from;
		this.mTo = to;
		this.mFragmentManager = fragmentManager;	
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		// Each row needs a Boolean under "categoryShow", or the unboxing cast throws.
		boolean isOn = (Boolean)mData.get(position).get("categoryShow");
		ToggleButton showCategoryButton = (ToggleButton) v.findViewById(R.id.categoryToggleButton);
		showCategoryButton.setChecked(isOn);
		// A fresh listener is made on each bind, so a recycled view reports the position it now
		// shows.
		showCategoryButton.setOnClickListener(new ToggleButtonOnClickListener(position));
		return v;
	}
	
	public class ToggleButtonOnClickListener implements View.OnClickListener {
		private int mPosition;
		
		public ToggleButtonOnClickListener(int position) {
			mPosition = position;
		}
		
		@Override
		public void onClick(View v) {
			// When the first position is clicked, all positions need updating
			// as a click here changes all categories.
			if (mPosition == 0) {
				// Clicking row 0 sets every row, row 0 included, to the opposite of row 0's old
				// value; if it was true, all become false.
				boolean isOn = (Boolean)mData.get(0).get("categoryShow");
				
				if (isOn) {
					for (int i = 0; i < mData.size(); i++) {
						Map<String, Object> row = mData.get(i);
						row.put("categoryShow", false);
						mData.set(i, row);
					}
				} else {
					for (int i = 0; i < mData.size(); i++) {
						Map<String, Object> row = mData.get(i);
						row.put("categoryShow", true);
						mData.set(i, row);
					}
				}
			} else {
				// Only a single value needs updating
				boolean isOn = (Boolean)mData.get(mPosition).get("categoryShow");

				Map<String, Object> row = mData.get(mPosition);
				row.put("categoryShow", !isOn);
				
				mData.set(mPosition, row);

				// and if 'Select All' is set to on, then it must be set to false
				boolean isFirst = (Boolean)mData.get(0).get("categoryShow");
				
				// isOn holds the value before the toggle, so switching row 2 from true to false
				// while row 0 is true clears row 0.
				if (isFirst && isOn) {
					Map<String, Object> selectAllRow = mData.get(0);
					selectAllRow.put("categoryShow", false);
					mData.set(0, selectAllRow);
					
				} else if (!isFirst) {
					// Row 0 is turned on only if rows 1 onward are all true after this click.
					boolean areAllCategoriesSet = true;
					// Go through all other categories to determine if all of them are now set to true
					for (int i = 1; i < mData.size(); i++) {
						boolean isThisOn = (Boolean)mData.get(i).get("categoryShow"); 
						if (!isThisOn) {
							areAllCategoriesSet = false;		
						}
					}
					
					if (areAllCategoriesSet) {
						Map<String, Object> selectAllRow = mData.get(0);
						selectAllRow.put("categoryShow", true);
						mData.set(0, selectAllRow);
					}
				}
			}
			
			// Rebinding through getView lets other buttons, such as row 0, show rows changed by
			// this click.
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<Map<String, Object>> GetToggleInformation()
	{		
		return mData;
	}
	
}
