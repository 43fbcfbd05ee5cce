/*
 * Lets the user pick one saved address from a list and sends it to whichever screen is in
 * fragment_container. The address list and a shipping flag are passed in the arguments and read in
 * onCreate. onCreateView builds the list, highlights and records the tapped row in
 * mShippingAddressInfo, and the confirm button hands that selection to invokeRequestGetQuote
 * before dismissing.
 */
package au.com.rallaNo.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import au.com.rallaNo.CartDetailFragment;
import au.com.rallaNo.CheckOutPaymentFragment;
import au.com.rallaNo.CheckOutReviewFragment;
import au.com.rallaNo.CheckOutShippingFragment;
import au.com.rallaNo.DealDetailsFragment;
import au.com.rallaNo.R;
import au.com.rallaNo.entity.ShippingAddressInfo;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

public class PostCodeDialogFragment extends DialogFragment {
	private static final boolean DEBUG = true;
	private static final String TAG = "PostCodeDialogFragment";

	/**
	 * Stays null until a row is tapped; tapping another row replaces it.
	 */
	private ShippingAddressInfo mShippingAddressInfo;
	private ArrayList<ShippingAddressInfo> mShippingAddressInfoList;
	/**
	 * Only matters when the host is CheckOutReviewFragment, where it picks between requesting a
	 * quote and showing the postcode text.
	 */
	private boolean isShippingAddress;
	
	public PostCodeDialogFragment() {
	}

	public PostCodeDialogFragment(ArrayList<ShippingAddressInfo> addressInfos) {
		this(addressInfos, false);
	}
	
	// The addresses and the flag are kept in the arguments, so the dialog is restored with them.
	public PostCodeDialogFragment(ArrayList<ShippingAddressInfo> addressInfos, boolean isShippingAddress) {
		Bundle args = new Bundle();
		args.putSerializable("addresses", addressInfos);
		args.putBoolean("isShippingAddress", isShippingAddress);
		setArguments(args);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the list is ready when the adapter below first
		// asks for its size.
		mShippingAddressInfoList = (ArrayList<ShippingAddressInfo>) getArguments().getSerializable("addresses");
		isShippingAddress = getArguments().getBoolean("isShippingAddress");
		
		// setStyle STYLE_NO_TITLE
		setDialogType(DialogFragment.DialogType.Dialog);
		// A theme of 0 keeps the default theme and only removes the title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(org.holoeverywhere.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_postcode_choose, container,
				false);

		ListView listView = (ListView) v
				.findViewById(R.id.dialog_postcode_list);
		final int textPadding = getResources().getDimensionPixelSize(
				R.dimen.half_padding);

		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return mShippingAddressInfoList.size();
			}

			@Override
			public Object getItem(int position) {
				return mShippingAddressInfoList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new TextView is built on every call and convertView is not reused, so each row
				// always gets fresh padding, text and a transparent background.
				TextView textView = new TextView(getSupportActivity());
				textView.setTextAppearance(getSupportActivity(), R.style.text_style_large);
				textView.setPadding(textPadding, textPadding, textPadding,
						textPadding);

				textView.setText(mShippingAddressInfoList.get(position).getFulltext());
				textView.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				return textView;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the currently visible children are walked: the tapped row turns dark gray
				// and every other visible row turns transparent.
				int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					if (parent.getChildAt(i) != view) {
						View textView = parent.getChildAt(i);
						if (textView != null && textView instanceof TextView) {
							textView.setBackgroundColor(getResources()
									.getColor(android.R.color.transparent));
						}

					} else {
						view.setBackgroundColor(getResources().getColor(
								android.R.color.darker_gray));
						// The selection is taken from the adapter by position, not from the view,
						// so it matches the list entry.
						mShippingAddressInfo = (ShippingAddressInfo)parent.getAdapter().getItem(position);
					}
				}

			}
		});

		Button cancelBtn = (Button) v
				.findViewById(R.id.dialog_postcode_btn_close);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PostCodeDialogFragment.this.dismiss();
			}
		});

		Button confirmBtn = (Button) v
				.findViewById(R.id.dialog_postcode_btn_confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection is forwarded even when no row was tapped, in which case null is
				// passed on.
				invokeRequestGetQuote(mShippingAddressInfo);
				PostCodeDialogFragment.this.dismiss();
			}
		});

		return v;

	}

	@Override
	public void onViewCreated(android.view.View view) {

		super.onViewCreated(view);
	}

	private void invokeRequestGetQuote(ShippingAddressInfo addressInfo) {
		// The target is chosen by the type of the fragment in fragment_container; any other type
		// ignores the selection.
		Fragment fragment = (Fragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		
		// update detail fragment.
		if (fragment instanceof DealDetailsFragment) {
			DealDetailsFragment dealDetailsFragment = (DealDetailsFragment)fragment;
			// This branch, the payment branch and the review postcode branch skip a null
			// selection, while the cart detail, checkout shipping and review shipping branches
			// receive it as given.
			if (addressInfo != null) {
				dealDetailsFragment.requestGetQuote(addressInfo);
			}
		}
		
		// update cart detail fragment
		else if (fragment instanceof CartDetailFragment) {
			CartDetailFragment cartDetailFragment = (CartDetailFragment)fragment;
			cartDetailFragment.requestGetQuote(addressInfo);
		}
		
		// update cart checkout shipping fragment.
		else if (fragment instanceof CheckOutShippingFragment) {
			CheckOutShippingFragment shippingFragment = (CheckOutShippingFragment)fragment;
			shippingFragment.requestGetQuote(addressInfo);
		} else if (fragment instanceof CheckOutPaymentFragment) {
			CheckOutPaymentFragment paymentFragment = (CheckOutPaymentFragment)fragment;
			if (addressInfo != null) {
				paymentFragment.updatePostcodeText(addressInfo);
			}
		} else if (fragment instanceof CheckOutReviewFragment) {
			// For example, when the dialog was built with isShippingAddress true, the review
			// screen requests a new quote; when false, it only shows the address's full text.
			if (isShippingAddress) {
				CheckOutReviewFragment reviewFragment = (CheckOutReviewFragment)fragment;
				reviewFragment.requestGetQuote(addressInfo);
			} else {
				CheckOutReviewFragment reviewFragment = (CheckOutReviewFragment)fragment;
				if (addressInfo != null) {
					reviewFragment.changeToPostcodeExistUI(addressInfo.getFulltext());
				}
			}
		}
	}
}
