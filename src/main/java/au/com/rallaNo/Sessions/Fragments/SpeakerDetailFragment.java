package au.com.rallaNo.Sessions.Fragments;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Serializer.SpeakerSerializer;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.dialog.ShareDialogFragment;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.util.Comparators;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * Fragment to display details accessed from a Speaker
 */
public class SpeakerDetailFragment extends Fragment {
	private Speaker mSpeaker;
	
	private ImageButton mShareButton;
	private ImageButton mRequestNote;
	private ImageButton btnFav;
	private boolean isFavoriteSetJustNow=false;
	protected View mHeaderView;
	protected View mView;
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView
	 */
	@TargetApi(9)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		mView = inflater.inflate(	R.layout.fragment_speaker_detail, container, false);

		// The header is inflated with no parent because it is attached later through
		// addHeaderView. Every header lookup below depends on it existing first.
		mHeaderView = inflater.inflate(R.layout.fragment_speaker_detail_header,null,false);
		
		Bundle arguments = getArguments();
		
		// Get speaker id from fragment arguments (passed in when fragment
		// instantiated)			
		int speakerId = arguments.getInt(Constants.arguments.speakerId);
				
		// Get full speaker from local data using speaker id (from argument)
		mSpeaker = SpeakerSerializer.getSpeaker(
								getActivity().getApplicationContext(),
								speakerId);

		// Set name of custom filter to this speaker only.
		UiUtil.SetDateTimeFilterExtraParam(Constants.arguments.speakerId, mSpeaker.getId());
		
		// Set title bar to drawer toggle
		UiUtil.setTitle(
				this, 
				getResources().getString(R.string.fragment_speaker_title),
				true);
		
		
		EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());
		Map<String,String> parameter = new HashMap<String,String>();
		btnFav = (ImageButton)mHeaderView.findViewById(R.id.btnFavourite);
		// containsKey is checked first because getString returns null for a missing key, and
		// calling equals on that null would throw.
		if(arguments.containsKey("source")&& arguments.getString("source").equals("QR Scan")){
			parameter.put("navigation_type", "Scan");
			// Opening a speaker from a QR scan favourites them, but only if they are not already a
			// favourite, and only the first time this screen is shown. The flag records that this
			// screen made the change.
			if(!arguments.getBoolean("scanFavoriteApplied")
					&& !mSpeaker.IsFavorited(getActivity().getApplicationContext())){
				mSpeaker.addFavorite(getActivity().getApplicationContext());
				isFavoriteSetJustNow = true;
			}
			arguments.putBoolean("scanFavoriteApplied", true);
			
		}else{
			parameter.put("navigation_type", "Navigation");
		}
		
		parameter.put("entity_type", "Speaker Detail");
		parameter.put("entity_name", mSpeaker.name);
		parameter.put("entity_id", String.valueOf(mSpeaker.getId()));
		
		tracker.Log(parameter);
		
		
		// Fill in text fields with speaker data if present
		if (mSpeaker.name != null) {
			UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.name), mSpeaker.name);
		}

		// The job title and company are joined with a comma, for example "CTO" and "Acme" give
		// "CTO, Acme". With no company, only the job title is shown. With no job title, only the
		// company is shown.
		String titleCompany = "";
		if(TextUtils.isEmpty(mSpeaker.Company)){
			titleCompany = mSpeaker.JobTitle;
		}else if(TextUtils.isEmpty(mSpeaker.JobTitle)){
			titleCompany = mSpeaker.Company;
		}else{
			titleCompany = String.format("%s, %s", mSpeaker.JobTitle,mSpeaker.Company);
		}
		
		UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.titleCopany), titleCompany);
	    
		mShareButton=(ImageButton)mHeaderView.findViewById(R.id.btnShare);
		 
		mRequestNote=(ImageButton)mHeaderView.findViewById(R.id.btnSpeakNote);
		
		// The note button is shown only when the speaker has a note. Otherwise it stays in its
		// layout state but is disabled, so it cannot be pressed.
		if (mSpeaker.HasNote)
            mRequestNote.setVisibility(View.VISIBLE);
		else {
            mRequestNote.setEnabled(false);
		}
		
		// Get views from the layout
    	View box = mHeaderView.findViewById(R.id.imageBox);  
    	ImageView imageView = (ImageView) mHeaderView.findViewById(R.id.spkImageView);
    	ProgressBar pbar = (ProgressBar) mHeaderView.findViewById(R.id.imgLoadProgress);
		
		// With no image URL, the progress bar is hidden and the bundled default picture is used.
		// No download is started.
		if (TextUtils.isEmpty(mSpeaker.ImageUrl)) {
			pbar.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.default_speaker);
		} else {
			// Download the speaker image and display it
			UiUtil.bindImage(
					getActivity(),
					mSpeaker.ImageUrl, 
					imageView, 
					pbar,
					box,
					480,
					480);
		}
		
		UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.descAndReview), mSpeaker.description);
		
		Button btnDesc = (Button)mHeaderView.findViewById(R.id.btnDesc);
		Button btnReview = (Button)mHeaderView.findViewById(R.id.btnReviews);
		btnDesc.setOnClickListener(descReviewClick);
		btnReview.setOnClickListener(descReviewClick);
		
		// Bind contact details; each returns whether its value was shown
		boolean hasEmail = UiUtil
				.bindTextView(mHeaderView, R.id.viewEmailBox, R.id.txtEmail, mSpeaker.Email);
		boolean hasPhone = UiUtil
				.bindTextView(mHeaderView, R.id.viewPhoneBox, R.id.txtPhone, mSpeaker.Phone);

		boolean hasTwitter = UiUtil
				.bindTextView(mHeaderView, R.id.viewTwitterBox, R.id.txtTwitter, mSpeaker.TwitterUrl);
		boolean hasFacebook = UiUtil.bindTextView(mHeaderView, R.id.viewFacebookBox,R.id.txtFacebook,
				mSpeaker.FacebookUrl);
		boolean hasLinkedIn = UiUtil.bindTextView(mHeaderView, R.id.viewLinkedInBox,R.id.txtLinkedIn,
				mSpeaker.LinkedinUrl);
		
		//not to show Connected Headline if nothing needs to be displayed
		if (!hasEmail && !hasPhone && !hasTwitter && !hasFacebook && !hasLinkedIn) {

			TextView txtInfoHeader = (TextView) mHeaderView.findViewById(R.id.contectInfoHeader);		
			txtInfoHeader.setVisibility(View.GONE);				
		}
		
		
		
	              
	// SELECT LISTENER FOR SHARE BUTTON
	mShareButton.setOnClickListener(new View.OnClickListener() {		  
	    @Override
	    public void onClick(View view) 
	    {
	    	Map<String, Object> input = new HashMap<String, Object>();
			input.put("type", "speaker");
			input.put("speakerName", mSpeaker.name);
			// When the speaker has no website of their own, the app's website is shared instead.
			input.put("websiteUrl", TextUtils.isEmpty(mSpeaker.Website)?
					getResources().getString(R.string.app_website_url):mSpeaker.Website);
			input.put("exhibitionName", getResources().getString(R.string.app_name_long));
			input.put("id", String.valueOf(mSpeaker.getId()));
			input.put("shareName", mSpeaker.name);
			
			FragmentManager fm = getSupportFragmentManager();
			ShareDialogFragment shareDialog = new ShareDialogFragment(input, "","Exhibitor");
	        shareDialog.show(fm, "fragment_share_dialog");
	    }
	});  
	
	 mRequestNote.setOnClickListener(new View.OnClickListener() {		  
		    @Override
		    public void onClick(View view) {
		    	// The note is requested before the confirmation dialog appears. The dialog only
		    	// acknowledges the request and has no outcome of its own.
		    	mSpeaker.requestNote(getActivity().getApplicationContext());
		    	Dialog alert = new AlertDialog.Builder(getActivity())
                .setTitle("Thank You")
                .setMessage(getResources().getString(R.string.speaker_been_emailed))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener ( ){
                    @Override
                    public void onClick(DialogInterface dialog , int which) {
                        dialog.dismiss();

                    }
                })
                .create();
				alert.show();
		    }
	 }); 
	  
    
		ListView listView = (ListView) mView.findViewById(R.id.sessionListView);
		
		TextView txtListHeader =  (TextView) mHeaderView.findViewById(R.id.sessionListHeader);
		
	    ArrayList<Session>  sessionList = SessionSerializer.getSessionsByIds(
				getActivity().getApplicationContext(),
				mSpeaker.SessionIds,
				null);
	 
		// The sessions are sorted before the adapter is built, so the list shows them in session
		// sort order.
		Collections.sort(sessionList, Comparators.SessionSortOrderComparator);
		SessionListAdapter adapter = new SessionListAdapter(sessionList, getActivity(),getSupportFragmentManager());
		// The header must be added before bindListView, because older ListView versions reject
		// addHeaderView once an adapter has been set.
		listView.addHeaderView(mHeaderView);
	  
		UiUtil.bindListView(sessionList, listView, adapter, txtListHeader);   
	  	
     	//Expand list view
		  UiUtil.setListViewHeightBasedOnChildren(listView,60);
	   
	     // The button image follows the stored favourite state. The flag branch covers a scan-time
	     // favourite and resets the flag, so it applies only once.
	     if(mSpeaker.IsFavorited(getActivity().getApplicationContext())) btnFav.setBackgroundResource(R.drawable.button_favourited);
	     else if(isFavoriteSetJustNow) {
	    	 btnFav.setBackgroundResource(R.drawable.button_favourited);
	    	 isFavoriteSetJustNow = false;
	     }else btnFav.setBackgroundResource(R.drawable.button_favourite);
	     
	     
	     btnFav.setOnClickListener(new View.OnClickListener(){
	        
			@Override
			public void onClick(View view) {
				// Each click toggles based on the stored state rather than a local field, so the
				// button always matches what is saved.
				if(mSpeaker.IsFavorited(getActivity().getApplicationContext())) {
					mSpeaker.removeFavorite(getActivity().getApplicationContext());
			        btnFav.setBackgroundResource(R.drawable.button_favourite);
				}
				else {
					mSpeaker.addFavorite(getActivity().getApplicationContext());
					btnFav.setBackgroundResource(R.drawable.button_favourited);
					
				}
						
			}
	     });
		return mView;
	}

	@Override
    public void onStart() {
            super.onStart();
           
        }
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}

	/***
	 * Click handler for the description and reviews buttons; currently does nothing.
	 */
	private View.OnClickListener descReviewClick=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
		}
		
	};
	
}
