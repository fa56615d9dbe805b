/*
 * Shows an order's track picture, downloaded from the server by the bookId extra and made zoomable
 * with PhotoViewAttacher; the attacher is cleaned up in onDestroy.
 */
package cn.bravono.taxi.jiujiu.two;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.config.Config;

import uk.co.senab.photoview.PhotoViewAttacher;

public class TrackPictureActivity extends Activity {
		
	private ImageButton titleBack;
	private TextView titleName;
    private PhotoViewAttacher mAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.track_picture);
        
        titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(getResources().getString(R.string.book_detail_title_name7));
		titleBack = (ImageButton) this.findViewById(R.id.title_back);
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed, so the title button leaves the screen the same way
				// the system back key does.
				TrackPictureActivity.this.onBackPressed();
			}
		});
        
        
        ImageView mImageView = (ImageView) findViewById(R.id.iv_photo);
        String bookId = getIntent().getStringExtra("bookId");
        // Folder on Config.SERVER_IP, port 8080; for bookId "42" the image is that folder plus
        // "42_app.png". A missing extra concatenates as "null_app.png".
        String server = "http://" + Config.SERVER_IP+":8080/tracePic/trace/";
        String imageUrl = server+bookId+"_app.png";
        PassengerApp.imageLoader.loadImage(imageUrl, mImageView);
        
        // Wraps the same ImageView the loader fills, adding zoom and pan; FIT_START places the
        // picture at the top-left of the view.
        mAttacher = new PhotoViewAttacher(mImageView);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_START);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher created in onCreate for this view.
        mAttacher.cleanup();
    }
}
