/*
 * Binds a flat list of speakers to rows that show name, job title, company and a 100 by 100 photo,
 * with the favourite box hidden. Tapping a row replaces the current fragment with the speaker
 * detail screen for that speaker's id.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.SpeakerDetailFragment;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;

import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class SimpleSpeakerListAdapter extends BaseAdapter {

	private ArrayList<Speaker> speakerLists;
	private Context context;
	private LayoutInflater inflater;
	private FragmentManager fragmentMgr;

	public SimpleSpeakerListAdapter(Context ctx, ArrayList<Speaker> speakerList, FragmentManager fragmentManager) {
		speakerLists = speakerList;
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		fragmentMgr = fragmentManager;
	}

	public int getCount() {
		return speakerLists.size();
	}

	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and the recycled view is not reused; a null
		// inflation result yields a null row.
		final Speaker spk = speakerLists.get(position);
		View ret = inflater.inflate(R.layout.proforma_speaker_list_item, null);
		if (ret == null)
			return null;

		UiUtil.bindTextView((TextView)ret.findViewById(R.id.name), spk.name);
        UiUtil.bindTextView((TextView)ret.findViewById(R.id.jobTitle), spk.JobTitle);
        UiUtil.bindTextView((TextView)ret.findViewById(R.id.company), spk.Company);
        
		final View container = ret.findViewById(R.id.imageBox);
        
		final ProgressBar pbar = (ProgressBar) ret.findViewById(R.id.imgLoadProgress);
		final ImageView imgView = (ImageView) ret.findViewById(R.id.speakerPhotoImageView);
        
		// The photo is requested at 100 by 100, and the progress bar and container are handed to
		// bindImage, which manages their visibility.
		UiUtil.bindImage(context, spk.ImageUrl, imgView, pbar, container, 100, 100);
                
        View imgFavBox = ret.findViewById(R.id.favIconBox);
        // When the row layout has a favourite box it is hidden, so this list offers no favourite
        // toggle.
        if (imgFavBox != null)
            imgFavBox.setVisibility(View.GONE);
        
		ret.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle arguments = new Bundle();
                arguments.putInt(Constants.arguments.speakerId, spk.getId());
                
                UiUtil.replaceFragment(fragmentMgr, new SpeakerDetailFragment(), arguments);
				
			}
		});

		return ret;
	}

}
