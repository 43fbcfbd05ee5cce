/*
 * Shows a deal's large images one at a time, read from app external storage, with left and right
 * buttons that cycle through them. onCreate builds the list of file paths from the dealId and
 * numberOfImages extras, decodes only the first one up front, and loads each other image when a
 * button reaches it. mCounter is the index of the image on screen and wraps at both ends. onStart
 * and onStop pair the Flurry and EasyTracker session calls.
 */
package au.com.rallaNo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;

public class ImageSliderActivity extends Activity {
    private static final String TAG = "ImageSliderActivity";
    private static final boolean DEBUG = true;

    private ImageView mImageView;
    private Button mButtonLeft;
    private Button mButtonRight;

    private ArrayList<String> mListOfImages;

    private int mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        this.mImageView = (ImageView) this.findViewById(R.id.imageViewDisplay);
        this.mButtonLeft = (Button) this.findViewById(R.id.buttonLeft);
        this.mButtonRight = (Button) this.findViewById(R.id.buttonRight);

        this.mCounter = 0;
        this.mListOfImages = new ArrayList<String>();

        final Intent intent = this.getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            String dealId = "";
            if (extras.containsKey("dealId"))
                dealId = extras.getString("dealId");

            // Defaults to -1 when the extra is absent, which skips the loop and leaves the list
            // empty, so both buttons return at once.
            int numberOfImages = -1;
            if (extras.containsKey("numberOfImages"))
                numberOfImages = extras.getInt("numberOfImages");
            if (numberOfImages > 0) {
                for (int i = 0; i < numberOfImages; i++) {
                    // Paths follow dealId_index_large.png under the app's storage path: dealId 42
                    // with 3 images gives 42_0_large.png, 42_1_large.png and 42_2_large.png.
                    String path = StorageUtilities.getAppExternalStoragePath(this) + dealId + "_" + i + "_large.png";
                    mListOfImages.add(path);

                    if (i == 0) {
                        // A null bitmap leaves the view showing whatever the layout set.
                        Bitmap bmp = StorageUtilities.getImageFromExternalStorage(path);
                        if (bmp != null)
                            this.mImageView.setImageBitmap(bmp);
                    }
                }
            }

            // Listeners are attached only when the intent has extras; without them the buttons do
            // nothing.
            this.mButtonLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListOfImages.isEmpty())
                        return;
                    mCounter--;
                    // Wraps from the first image to the last: with 3 images, pressing left at 0
                    // gives -1, which is reset to 2.
                    if(mCounter < 0)
                        mCounter = mListOfImages.size() - 1;

                    Bitmap bmp = StorageUtilities.getImageFromExternalStorage(mListOfImages.get(mCounter));
                    if(bmp != null)
                        mImageView.setImageBitmap(bmp);
                }
            });
            this.mButtonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListOfImages.isEmpty())
                        return;
                    mCounter++;
                    // Wraps from the last image to the first: with 3 images, pressing right at 2
                    // gives 3, which is reset to 0.
                    if(mCounter >= mListOfImages.size())
                        mCounter = 0;

                    Bitmap bmp = StorageUtilities.getImageFromExternalStorage(mListOfImages.get(mCounter));
                    if(bmp != null)
                        mImageView.setImageBitmap(bmp);
                }
            });
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_api_key));
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
    }

}
