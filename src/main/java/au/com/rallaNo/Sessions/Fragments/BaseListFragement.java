/*
 * Base for list screens. Subclasses set resource ids and flags in their constructor. onCreateView
 * then inflates layout_ResourceId, finds the list view, and hides the search bar or the filter
 * when its flag is off. onStart asks the subclass to set its action bar, then calls fillAdapter
 * with the filter's StartDate and EndDate when filtering is enabled, or with nulls otherwise.
 * Subclasses report their results through showListView, which switches between the list and the
 * empty-data layout.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import au.com.rallaNo.R;
import au.com.rallaNo.View.Filter.FilterDialogListener;
import au.com.rallaNo.View.Filter.FilterView;
import au.com.rallaNo.util.UiUtil;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.TextView;

public abstract class BaseListFragement extends Fragment {

	protected View mView;
	/**
	 * Also decides whether onStart passes the filter dates to fillAdapter or passes nulls.
	 */
	protected boolean isFiterEnabled ;
	protected boolean isSearchEnabled ;
	private 	  boolean isStarted;
	
	protected FilterView mfilterView;
	/**
	 * Has no default; a subclass must set it before onCreateView inflates it.
	 */
	protected int layout_ResourceId;
	protected int searchBar_ResourceId  = R.id.searchBarLayout;
	protected int datetimeFilter_ResourceId  = R.id.datetimeFilter;
	 
	protected int listView_ResourceId  = R.id.speakerExpandableListView;
	
	protected int emptyDataLayout_ResourceId   = R.id.emptyLinearLayout;
	protected int emptyDateLabel_ResourceId    = R.id.emptyFeedbackTextView;
	protected int emptyProgressBar_ResourceId  = R.id.emptyFeedbackProgressBar;
	
	protected String emptyTxtString  = "No data to display";
	
	
	public void checkSearchBar(){
		View searchWidget = mView.findViewById(searchBar_ResourceId);
		 if(searchWidget != null)
			 if(!isSearchEnabled)
					searchWidget.setVisibility(View.GONE);
	}
	/**
	 * When filtering is enabled, closing the filter dialog runs fillAdapter again with the chosen
	 * start and end dates, so the subclass reloads on each filter change.
	 */
	public void checkFilter(){
		 mfilterView = (FilterView)mView.findViewById(datetimeFilter_ResourceId);
		 if(mfilterView != null){
			if(!isFiterEnabled)
				mfilterView.setVisibility(View.GONE);
			else
				mfilterView
				.setFilterDialogListener(new FilterDialogListener() {
							@Override
							public void OnDialogClose(Date start, Date end) {
								fillAdapter(start, end);
							}
						});			 
		 }
	}
	
	protected View mListView;
	
	public abstract void fillAdapter(Date start,Date end);
	public abstract void setActionBar();
	/**
	 * Hiding the list shows the empty layout with its progress bar hidden and emptyTxtString as
	 * the message. The progress bar and the label may be absent, but the list view and the empty
	 * layout must both exist.
	 */
	public void showListView(boolean visible){
		 View emptyView = mView.findViewById(emptyDataLayout_ResourceId);
		if(visible){
			mListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		else{
			mListView.setVisibility(View.GONE);
			 emptyView.setVisibility(View.VISIBLE);
			 ProgressBar pbar = ((ProgressBar)mView.findViewById(emptyProgressBar_ResourceId));
			 if(pbar != null)
				 pbar.setVisibility(View.GONE);
			 TextView txt = ((TextView)mView.findViewById(emptyDateLabel_ResourceId));
			 if(txt != null)
				 txt.setText(emptyTxtString);
		}
		
	}
	
	
	/**
	 * Both expand helpers cast mListView, so they suit only screens whose listView_ResourceId
	 * points to an ExpandableListView.
	 */
	public void expandList(int position){
		ExpandableListView expListView = (ExpandableListView) mListView;
		UiUtil.expandList(expListView, position);
	}
	public void disableCollapse(){
		ExpandableListView expListView = (ExpandableListView) mListView;
		UiUtil.disableCollapse(expListView);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Clears the extra date-filter parameters held by UiUtil before the view is built.
		UiUtil.SetDateTimeFilterExtraParam(null, null);
		mView = inflater.inflate(layout_ResourceId, container, false);
		 mListView = mView.findViewById(listView_ResourceId);
		 checkSearchBar();
    	 checkFilter();
    	 
		return mView;
		
	}
	
	@Override
	public void onStart() {
		 super.onStart();
		 isStarted = true;
		 setActionBar();
		 // StartDate and EndDate are read as static fields of FilterView, not from this fragment's
		 // filter view.
		 if(isFiterEnabled)
			 fillAdapter(FilterView.StartDate,FilterView.EndDate);
		 else
			 fillAdapter(null,null);
		 isStarted = false;
	}
	
	@Override
	public void onStop() {
		 super.onStop();
		 
	}
}
