/*
 * Shows a fixed empty-state screen for the deals list: it inflates a layout, hides its progress
 * bar, sets a title and body from string resources and shows the deal image. Arguments given to
 * newInstance travel in the fragment's Bundle, so they survive recreation of the fragment and are
 * read back in onCreate.
 */
package au.com.rallaNo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

public class EmptyListFragment extends Fragment {
  
  private LinearLayout mEmptyLinearLayout;
  private org.holoeverywhere.widget.LinearLayout mFragmentLinearLayout;
  private ProgressBar mEmptyFeedbackProgressBar;
  private TextView mEmptyFeedbackTitleTextView;
  private ImageView mEmptyDealFeedbackImageView;
  private ImageView mEmptyExhibitorFeedbackImageView;
  private TextView mEmptyFeedbackTextView;

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  private String mParam1;
  private String mParam2;

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param param1 Parameter 1.
   * @param param2 Parameter 2.
   * @return A new instance of fragment EmptyListFragment.
   */
  public static EmptyListFragment newInstance(String param1, String param2) {
    // Passing values through setArguments rather than the constructor lets the system rebuild the
    // fragment with the empty constructor and still restore them.
    EmptyListFragment fragment = new EmptyListFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }
  public EmptyListFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The layout's root must be a holoeverywhere LinearLayout, or this cast throws
    // ClassCastException.
    mFragmentLinearLayout = (org.holoeverywhere.widget.LinearLayout)inflater.inflate(R.layout.proforma_list_empty, 
          container, false);
    

    mEmptyFeedbackProgressBar = (org.holoeverywhere.widget.ProgressBar)mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
    mEmptyFeedbackTitleTextView = (org.holoeverywhere.widget.TextView)mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTitleTextView);
    mEmptyDealFeedbackImageView = (ImageView) mFragmentLinearLayout.findViewById(R.id.emptyDealFeedbackImageView);
    mEmptyFeedbackTextView = (org.holoeverywhere.widget.TextView)mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);

    // Filled in before the view is returned, so it appears complete on first draw; this needs the
    // lookups above to have found each view.
    displayEmptyScreen();
    return mFragmentLinearLayout;
  }

  /**
   * Uses getResources, so it must run while the fragment is attached, as it is during
   * onCreateView.
   */
  private void displayEmptyScreen() {
    mEmptyFeedbackProgressBar.setVisibility(View.GONE);
    mEmptyFeedbackTitleTextView.setText(getResources().getString(R.string.label_empty_deals_header));
    mEmptyFeedbackTextView.setText(getResources().getString(R.string.label_empty_deals_text));
    mEmptyDealFeedbackImageView.setVisibility(View.VISIBLE);
  }
}
