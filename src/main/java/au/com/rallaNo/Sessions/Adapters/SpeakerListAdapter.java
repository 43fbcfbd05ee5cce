/*
 * Groups speakers for an expandable list. resetList drops speakers with blank names, builds sorted
 * one-character group keys from the trimmed names, fills a list per key, and moves featured
 * speakers into a leading "Featured Speaker" group. The group and child methods index into the
 * parallel groups and speakerLists lists. getChildView picks the featured or the normal row layout
 * by group, loads or reuses a cached thumbnail, and wires favourite toggling and the
 * detail-fragment tap. resetList does not notify observers.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.SpeakerDetailFragment;
import au.com.rallaNo.StorageUtilities;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.util.Comparators;
import au.com.rallaNo.util.UiUtil;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class SpeakerListAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> groups;
    private ArrayList<ArrayList<Speaker>> speakerLists;
    private Context context;
    private LayoutInflater inflater;
    private FragmentManager fragmentMgr;
    /**
     * True when group 0 is the featured group; getChildView and getChildType rely on it to pick
     * the featured layout.
     */
    private boolean hasFeatured;

    public SpeakerListAdapter(ArrayList<Speaker> speakers, Context ctx, FragmentManager frgMgr) {
        context = ctx;
        fragmentMgr = frgMgr;
        inflater = LayoutInflater.from(ctx);
        resetList(speakers);
    }

    /**
     * Edits the passed list in place, so blank-named speakers are removed from the caller's list,
     * not from a copy.
     */
    public void resetList(ArrayList<Speaker> speakers) {
        // Generate key list
        groups = new ArrayList<String>();
        int count = speakers.size();
        for (int i = 0; i < count; i++) {
            // After a removal the index steps back and count is refreshed, so the element that
            // shifted into slot i is checked too; e.g. removing index 2 of 5 re-examines the new
            // index 2 with count 4.
            if (speakers.get(i).name == null || TextUtils.isEmpty(speakers.get(i).name.trim())) {
                speakers.remove(i);
                count = speakers.size();
                i--;
                continue;
            }
            // Keys are the first character of the trimmed name and are case-sensitive, so "anna"
            // and "Anna" fall into different groups.
            String firstChar = String.valueOf(speakers.get(i).name.trim().charAt(0));
            if (!groups.contains(firstChar))
                groups.add(String.valueOf(speakers.get(i).name.trim().charAt(0)));
        }

        // Sorting uses String natural order, so uppercase keys come before lowercase ones.
        Collections.sort(groups);

        // Group items
        speakerLists = new ArrayList<ArrayList<Speaker>>();
        for (int i = 0; i < groups.size(); i++)
            speakerLists.add(new ArrayList<Speaker>());

        ArrayList<Speaker> featuredSpeaker = new ArrayList<Speaker>();
        hasFeatured = false;
        int idx;
        for (Speaker spk : speakers) {
            // Featured speakers skip the letter groups and go only into the featured list.
            if (spk.isFeatured) {
                featuredSpeaker.add(spk);
                hasFeatured = true;
                continue;
            }

            String firstChar = String.valueOf(spk.name.trim().charAt(0));
            idx = groups.indexOf(firstChar);
            if (idx >= 0) {
                ArrayList<Speaker> list = speakerLists.get(idx);
                list.add(spk);
            }
        }

        if (featuredSpeaker.size() > 0) {
            // Inserting at index 0 in both lists keeps groups and speakerLists aligned, so group i
            // always labels speakerLists entry i.
            groups.add(0, "Featured Speaker");
            speakerLists.add(0, featuredSpeaker);
        }

        // Sort
        for (ArrayList<Speaker> list : speakerLists)
            Collections.sort(list, Comparators.SpeakerNameComparator);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return speakerLists.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return speakerLists.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids combine group and child, e.g. group 2, child 5 gives 2005.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        // Group headers are inflated anew on each call and show either the letter key or the
        // featured title.
        View view = inflater.inflate(R.layout.proforma_speaker_title_item, parent, false);
        UiUtil.bindTextView((org.holoeverywhere.widget.TextView) view.findViewById(R.id.title), groups.get(groupPosition));
        return view;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final Speaker spk = speakerLists.get(groupPosition).get(childPosition);

        int thumbWidth = 100;
        int thumbHeight = 100;
        View ret = null;
        // Rows in the featured group use the wide layout with a 480 by 180 thumbnail and all
        // others use a 100 by 100 one; getChildType keeps a recycled view of one kind from being
        // passed in for the other.
        if (hasFeatured && groupPosition == 0) {
            ret = convertView == null ? inflater.inflate(R.layout.proforma_speaker_list_featured_item, null) : convertView;
            thumbWidth = 480;
            thumbHeight = 180;
        } else {
            ret = convertView == null ? inflater.inflate(R.layout.proforma_speaker_list_item, null) : convertView;
        }

        UiUtil.bindTextView((TextView) ret.findViewById(R.id.name), spk.name);
        UiUtil.bindTextView((TextView) ret.findViewById(R.id.jobTitle), spk.JobTitle);
        UiUtil.bindTextView((TextView) ret.findViewById(R.id.company), spk.Company);

        final int tag = java.lang.Integer.valueOf(groupPosition
                * 1000 + childPosition);

        final View container = ret.findViewById(R.id.imageBox);
        final ProgressBar pbar = (ProgressBar) ret.findViewById(R.id.imgLoadProgress);
        final ImageView imgView = (ImageView) ret.findViewById(R.id.speakerPhotoImageView);
        // An empty or missing URL shows the default image and starts no download.
        if (spk.ImageUrl == null || spk.ImageUrl.equalsIgnoreCase("")) {
            imgView.setVisibility(View.VISIBLE);
            pbar.setVisibility(View.GONE);
            imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_deal_large_thumb));
        } else {
            // GetFileInfo's first two parts serve as base name and extension; since both sizes are
            // positive here, the cache name becomes base_w_h_cached.ext, e.g.
            // base_100_100_cached.ext for a normal row.
            String[] tmp = Utils.GetFileInfo(spk.ImageUrl);
            String str = tmp[0];
            String ext = tmp[1];

            str = str + "_cached_thumbImage." + ext;
            if (thumbWidth > 0 && thumbHeight > 0)
                str = tmp[0] + "_" + thumbWidth
                        + "_" + thumbHeight + "_cached." + ext;
            String storedImageUrl = StorageUtilities.getAppExternalStoragePath(context) + str;

            // Once a stored path is recorded, the bitmap is read from external storage instead of
            // being requested again.
            if (spk.thumbnailStorePath != null) {
                Bitmap bmp = StorageUtilities.getImageFromExternalStorage(spk.thumbnailStorePath);
                if (bmp != null) {
                    container.setVisibility(View.VISIBLE);
                    pbar.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                    imgView.setImageBitmap(bmp);
                }
            } else {
                UiUtil.bindImage(context, spk.ImageUrl, imgView, pbar, container, thumbWidth,
                        thumbHeight);
                // The computed path is recorded only when bindImage has left a tag on the image
                // view.
                if (imgView.getTag() != null)
                    spk.thumbnailStorePath = storedImageUrl;
            }
        }

        final ImageView imgFav = (ImageView) ret.findViewById(R.id.favouriteImageView);

        // The star reflects the saved favourite state each time the row is bound.
        if (spk.IsFavorited(context.getApplicationContext())) {
            imgFav.setImageResource(R.drawable.star_on);
        } else {
            imgFav.setImageResource(R.drawable.star_off);
        }

        imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap reads the current state, then flips both the stored favourite and the
                // star icon.
                if (spk.IsFavorited(context.getApplicationContext())) {
                    spk.removeFavorite(context.getApplicationContext());
                    imgFav.setImageResource(R.drawable.star_off);
                } else {
                    spk.addFavorite(context.getApplicationContext());
                    imgFav.setImageResource(R.drawable.star_on);
                }
            }
        });

        // Tapping the row opens the speaker detail fragment with the speaker's id.
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putInt(Constants.arguments.speakerId, spk.getId());

                UiUtil.replaceFragment(fragmentMgr, new SpeakerDetailFragment(), arguments);
            }
        });

        return ret;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Type 1 is the featured layout and type 0 the normal one, matching the two types declared
        // by getChildTypeCount.
        return hasFeatured && groupPosition == 0 ? 1 : 0;
    }
}
