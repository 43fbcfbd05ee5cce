package au.com.rallaNo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import au.com.rallaNo.entity.OrderItem;
import au.com.rallaNo.util.ListItemImageService;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;

import org.holoeverywhere.widget.TextView;

/**
 * Lists order items with name, price, quantity and a product image cached on external storage by
 * file name.
 */
public class OrderDetailListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<OrderItem> listItems;
    private LayoutInflater itemInflater;

    public OrderDetailListAdapter(Context ctx, ArrayList<OrderItem> orderDetails) {
        this.context = ctx;
        this.listItems = orderDetails;
        itemInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        I_order_detail_list_item order_detail_list_item;

        // When convertView is not null, we can reuse it directly, there is no
        // need to reinflate it. We only inflate a new View when the convertView
        // supplied by ListView is null.
        if (convertView == null) {
            order_detail_list_item = new I_order_detail_list_item();
            convertView = itemInflater.inflate(R.layout.order_detail_list_item, null);
            order_detail_list_item.txtProdName = (TextView)convertView.findViewById(R.id.txtProdName);
            order_detail_list_item.txtPrice = (TextView)convertView.findViewById(R.id.txtPrice);
            order_detail_list_item.txtQuantity = (TextView)convertView.findViewById(R.id.txtQuantity);
            order_detail_list_item.imgProductImage = (ImageView)convertView.findViewById(R.id.imgProductImage);
            order_detail_list_item.pbar = (ProgressBar)convertView.findViewById(R.id.productImageProgressBar);

            // Cache the viewHolder object inside the fresh view
            convertView.setTag(order_detail_list_item);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            order_detail_list_item = (I_order_detail_list_item) convertView.getTag();
        }

        // Bind the data efficiently with the holder
        OrderItem item = (OrderItem) listItems.get(position);
        order_detail_list_item.txtProdName.setText(item.productName);
        // Price and quantity are set only when non-blank, and cleared otherwise. A row total of
        // the literal "null" is shown as "$ 0.00".
        if (item.row_total.trim().length() > 0) {
            order_detail_list_item.txtPrice.setText((item.GetRowTotal().equals("null") ? "$ 0.00" : item.GetRowTotal()));
        } else {
            order_detail_list_item.txtPrice.setText("");
        }
        if (item.quantity.trim().length() > 0) {
            order_detail_list_item.txtQuantity.setText(item.GetQuantity());
        } else {
            order_detail_list_item.txtQuantity.setText("");
        }

        // When GetFileInfo returns null, the image is cleared. The cached name "fileName.postFix" is
        // also the name given to the downloader, so a later bind finds the saved file.
        String[] fileInfo = Utils.GetFileInfo(item.imageUrl);
        if (fileInfo != null) {
            String fileName = fileInfo[0];
            String postFix = fileInfo[1];

            //See if the product images is in the storage
            String storedImageUrl = StorageUtilities.getAppExternalStoragePath(context)
                    + fileName + "." + postFix;

            final Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
            // Cache hit: the progress bar is hidden and the stored image is shown right away.
            if (bmp != null) {
                //display the image.
                order_detail_list_item.pbar.setVisibility(View.GONE);
                order_detail_list_item.imgProductImage.setImageBitmap(bmp);
                order_detail_list_item.imgProductImage.setVisibility(View.VISIBLE);
            }
            else {
                //If the product image is not in the storage, download it.
                ListItemImageService listImageService = new ListItemImageService();
                listImageService.download(context, order_detail_list_item.imgProductImage,
                        order_detail_list_item.pbar, item.imageUrl,
                        fileName + "." + postFix);
            }
        } else {
            order_detail_list_item.imgProductImage.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * View holder kept in the row's tag, so findViewById runs only once per inflated row.
     */
    private class I_order_detail_list_item {

        public TextView txtProdName;
        public TextView txtPrice;
        public TextView txtQuantity;
        public ImageView imgProductImage;
        public ProgressBar pbar;
    }
}
