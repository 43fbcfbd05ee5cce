package au.com.rallaNo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import au.com.rallaNo.entity.OrderInfo;
import au.com.rallaNo.entity.OrderItem;
import au.com.rallaNo.util.ListItemImageService;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;

import org.holoeverywhere.widget.TextView;

/**
 * Flattens the orders into one list: each order's ordNum String, followed by its OrderItems. The
 * entry type decides the row layout.
 */
public class OrderListAdapter extends BaseAdapter {
	/*
	 * properties
	 */	
	private Context context;			// context 
	private ArrayList listItems;		// list item 
	private LayoutInflater headerInflater;
	private LayoutInflater itemInflater;
	
	/**
	 * constructor with a list of parameters
	 * @param ctx application context
	 * @param orders list of OrderInfo
	 */
	public OrderListAdapter(Context ctx, ArrayList<OrderInfo> orders) {
		this.context = ctx;
		// create an internal list items
		this.listItems = new ArrayList();
		// construct order list
		for (OrderInfo order : orders) {
			// add order header
			this.listItems.add(order.ordNum);
			// Every order must carry a non-null orderItems. An order with no items still yields a
			// header row.
			for (OrderItem item : order.orderItems) {
				// add order item
				this.listItems.add(item);
			}
		}
		
		// retrieve layout inflater
		headerInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return this.listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// order numbers are shown as header rows
		if (this.listItems.get(position) instanceof String) {
			// A new row is inflated on every call and convertView is ignored. getViewTypeCount is
			// not overridden, so a recycled view could have the other layout.
			String orderNum = (String)this.listItems.get(position);
			// inflate view
			convertView = this.headerInflater.inflate(R.layout.proforma_orderlist_header_item, null);
			// render row
			if (convertView != null) {
				TextView txt = (TextView)convertView.findViewById(R.id.title);
				txt.setText("order #" + orderNum);
				// store order number to view's tag
				convertView.setTag(R.id.labOrdNum, orderNum);
			}
		} else if (this.listItems.get(position) instanceof OrderItem) {
			OrderItem item = (OrderItem)this.listItems.get(position);
			// inflate view
			convertView = this.itemInflater.inflate(R.layout.proforma_orderlist_list_item, null);
			// render row
			if (convertView != null) {
				// store order number to view's tag
				convertView.setTag(R.id.labOrdNum, item.orderNum);
				// Both row kinds store the order number under R.id.labOrdNum.
				TextView txtName = (TextView)convertView.findViewById(R.id.name);
				TextView txtStand = (TextView)convertView.findViewById(R.id.stand);
				
				txtName.setText(item.productName);
				txtStand.setText(item.exhibitorName);
				
				// set product thumbnail image
				ImageView imgView = (ImageView)convertView.findViewById(R.id.productImageView);
				ProgressBar pbar = (ProgressBar)convertView.findViewById(R.id.productImageProgressBar);
				
				String[] fileInfo = Utils.GetFileInfo(item.imageUrl);
				// A null result leaves the image view and progress bar as inflated.
				if (fileInfo != null) {
					// retrieve file name and post fix string
					String fileName = fileInfo[0];
					String postFix = fileInfo[1];
					// For example, fileName "a" and postFix "png" give the storage path followed
					// by "a.png". The download below receives this same name.
					String storedImageUrl = StorageUtilities.getAppExternalStoragePath(this.context) + fileName + "." + postFix;
					
					Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
					// if image was stored in local filesystem
					if (bmp != null) {
						// display image
						pbar.setVisibility(View.GONE);
						imgView.setImageBitmap(bmp);
						imgView.setVisibility(View.VISIBLE);
					} else {
						// trigger loading image
						new ListItemImageService().download(this.context, imgView, pbar, item.imageUrl, fileName + "." + postFix);
					}
				}
			}
		}
		
		// A null ordNum matches neither branch, so the incoming convertView is returned unchanged.
		return convertView;
	}

}
