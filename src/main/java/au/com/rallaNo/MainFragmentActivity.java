/*
 * Starts the favourites fetch by keeping one FavouriteTaskFrag registered under a fixed tag, so a
 * retained instance is found again by that tag.
 */
package au.com.rallaNo;

import android.support.v4.app.FragmentManager;

public class MainFragmentActivity extends MainFragmentActivityBase implements
FavouriteTaskFrag.FavouriteTaskCallbacks {
	
	public final static String TAG_TASK_FRAGMENT_GET_FAVOURITE = "get_favourite_task";

	@Override
	protected void fireTaskFragments() {
		fireGetFavouriteTaskFragment();
	}

	private void fireGetFavouriteTaskFragment() {
		// Check to see if we have retained the worker fragment.
		FragmentManager fm = getSupportFragmentManager();
		// A fragment found by the tag is reused unless its deals or exhibitors state is DONE_FAIL.
		// In that case it is removed and a new one is added under the same tag, so only one is
		// registered.
		FavouriteTaskFrag mTaskFragment = (FavouriteTaskFrag)fm.findFragmentByTag(TAG_TASK_FRAGMENT_GET_FAVOURITE);

		// If not retained (or first time running), we need to create and add it.
		if (mTaskFragment == null) {
			mTaskFragment = new FavouriteTaskFrag();
			fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT_GET_FAVOURITE).commit();
		}
		else
		{
			FavouriteTaskFrag.GETCATESTATE stateDeals = mTaskFragment.getStateDeals();
			FavouriteTaskFrag.GETCATESTATE stateExhibitors = mTaskFragment.getStateExhibitors();
			if (stateDeals == FavouriteTaskFrag.GETCATESTATE.DONE_FAIL
					|| stateExhibitors == FavouriteTaskFrag.GETCATESTATE.DONE_FAIL)
			{
				fm.beginTransaction().remove(mTaskFragment).commit();
				mTaskFragment = new FavouriteTaskFrag();
				fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT_GET_FAVOURITE).commit();
			}
		}
	}

	/**
	 * Required by FavouriteTaskCallbacks; nothing is done here after the task finishes.
	 */
	@Override
	public void onFavouritePostExecute() {
	}

}
