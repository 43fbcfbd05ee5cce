/*
 * Each page is an ImageView built in code, whose drawable is looked up by name at run time from
 * the 0-based position kept in the fragment's arguments.
 */
package au.com.rallaNo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * One page of the welcome pager: the help image faq_N for page N (1-based), numberOfFaqImage pages.
 */
public class ScreenSlidePageFragment extends Fragment {

	private static final String ARG_PAGE = "page";

	/**
	 * The position is stored in the arguments so it survives the fragment being recreated.
	 */
	public static ScreenSlidePageFragment create(int position) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Position 0 shows faq_1 and position 2 shows faq_3. A name with no matching drawable
		// gives identifier 0.
		image.setImageResource(getResources().getIdentifier(
				"faq_" + (getArguments().getInt(ARG_PAGE) + 1), "drawable", getActivity().getPackageName()));
		return image;
	}
}
