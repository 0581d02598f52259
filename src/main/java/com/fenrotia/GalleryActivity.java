/*
 * Shows the image URLs passed in the intent as swipeable pages, opening at the passed position.
 * onCreate reads the URLs, the start position and the token, builds one set of display options
 * shared by every page, and gives the pager an adapter that inflates a page per position and asks
 * the shared ImageLoader to fill its ImageView. Each page's loading view is hidden once its image
 * has loaded or has failed; on failure the alert frame drawable is shown.
 */
package com.fenrotia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Swipeable pictures, fetched from the server with the user's token through the image loader
 * that the explorer set up.
 */
public class GalleryActivity extends Activity {

	private String[] images;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		images = getIntent().getStringArrayExtra(Configuration.EXTRA_IMAGES);
		int position = getIntent().getIntExtra(Configuration.EXTRA_IMAGE_POSITION, 0);
		// The token rides as the options' extra for the downloader, which the loader hands to its
		// downloader on each fetch; cacheOnDisk lets a page swiped back to be read from the disk
		// cache.
		options = new DisplayImageOptions.Builder().showImageOnFail(android.R.drawable.alert_light_frame)
				.cacheOnDisk(true).extraForDownloader(getIntent().getStringExtra(Configuration.EXTRA_XWSSE)).build();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// Set after setAdapter, since ViewPager ignores a current item while it has no adapter and
		// the start position would be lost.
		pager.setCurrentItem(position);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages themselves are the keys that instantiateItem returns, so identity is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getLayoutInflater().inflate(R.layout.gallery_image_item, container, false);
			final View loading = page.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage(images[position], (ImageView) page.findViewById(R.id.image), options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}
					});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the page that instantiateItem returned for this position.
			container.removeView((View) object);
		}
	}
}
