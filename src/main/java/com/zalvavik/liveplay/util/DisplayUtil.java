/*
 * Loads images into views and decodes bitmaps at reduced size. URL and resource images go through
 * one lazily built Picasso instance with an OkHttp downloader, and each call chooses the quality,
 * scale type and placeholder. Bitmap decoding makes two passes over a file, resource or stream:
 * decodeBounds reads only the dimensions and sets a sample size, then
 * decodeSampledBitmapWithOptions decodes the pixels with the same Options object and source. Also
 * provides screen size and pixel/dp conversion, a WebView setup that reports load errors, and an
 * AsyncTask that decodes off the main thread and posts the bitmap to a weakly held ImageView.
 */
package com.zalvavik.liveplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.exception.GTWrapperException;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DisplayUtil {
	
	/**
	 * Target width and height, in pixels, for getActualScaledBitmapFromFile.
	 */
	private static int UPLOAD_WIDTH_HEIGHT_LIMIT = 400;
	private static int DISPLAY_WIDTH_HEIGHT_LIMIT = 800;
	private static int RESOURCE_DISPLAY_WIDTH_HEIGHT_LIMIT = 1200;
	private static int RESOURCE_DISPLAY_WIDTH_HEIGHT_LIMIT_LARGER = 2000;
	
	/**
	 * Shared loader, created on the first getPicasso call.
	 */
	private static Picasso picasso = null;
	
	/**
	 * Builds the loader once from the application context and returns the same instance on later
	 * calls.
	 */
	public static Picasso getPicasso() {
		Context context = App.getContext();
		if (picasso == null) {
			picasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(context)).build();
		}
		
		return picasso;
	}

	public static void bindResourceImage(ImageView iv, int resourceId) {
		bindResourceImage(iv, resourceId, 0);
	}
	
	public static void bindResourceImage(ImageView iv, int resourceId, int placeholderResId) {
		bindResourceImage(iv, resourceId, placeholderResId, false);
	}
	
	public static void bindResourceImage(ImageView iv, int resourceId, boolean highQuality) {
		bindResourceImage(iv, resourceId, 0, highQuality);
	}
	
	public static void bindResourceImage(ImageView iv, int resourceId, int placeholderResId, boolean highQuality) {
		bindImage(iv, getPicasso().load(resourceId), placeholderResId, highQuality);
	}
	
	public static void bindUrlImage(ImageView iv, String url) {
		bindUrlImage(iv, url, 0);
	}
	
	public static void bindUrlImage(ImageView iv, String url, int placeholderResId) {
		bindUrlImage(iv, url, placeholderResId, false);
	}
	
	public static void bindUrlImage(ImageView iv, String url, boolean highQuality) {
		bindUrlImage(iv, url, 0, highQuality);
	}
	
	public static void bindUrlImage(ImageView iv, String url, int placeholderResId, boolean highQuality) {
		bindImage(iv, getPicasso().load(url), placeholderResId, highQuality);
	}
	
	/**
	 * fit() waits until the view is measured and resizes the image to the view's size. Without
	 * highQuality, pixels are decoded as RGB_565, which uses half the memory of ARGB_8888. Only
	 * CENTER_CROP and CENTER_INSIDE are passed on to the request; other scale types get only the
	 * resize. A placeholder id of 0 means no placeholder.
	 */
	public static void bindImage(ImageView iv, RequestCreator rc, int placeholderResId, boolean highQuality) {
		rc.fit();
		
		if (!highQuality) {
			rc = rc.config(Bitmap.Config.RGB_565);
		}
		
		ImageView.ScaleType scaleType = iv.getScaleType();
		if (scaleType == ImageView.ScaleType.CENTER_CROP) {
			rc = rc.centerCrop();
		} else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
			rc = rc.centerInside();
		}
		
		if (placeholderResId != 0) {
			rc = rc.placeholder(placeholderResId);
		}
		rc.into(iv);
	}
	
	public static Display getDisplay(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay();
	}
	
	/**
	 * Uses getSize from Honeycomb MR2 on, and the older getWidth and getHeight below that level;
	 * both report pixels.
	 */
	@SuppressWarnings("deprecation")
	public static Point getScreenDimensions(Display display) {
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			int x = display.getWidth();
			int y = display.getHeight();
			size.set(x, y);
		}
		return size;		
	}
	
	public static int getScreenWidth(Display display) {
		return getScreenDimensions(display).x;
	}

	/**
	 * Divides the pixel width by the density; for example, 1080 px at density 3.0 gives 360 dp.
	 */
	public static float getScreenWidthInDP(Display display, DisplayMetrics displayMetrics) {
		PixelDPConverter converter = new PixelDPConverter(displayMetrics);
		return converter.getDPFromPixels(getScreenWidth(display));
	}
	
	/**
	 * Decodes a file sampled toward 400 by 400 at full quality. Returns null for a null path or a
	 * file that cannot be decoded.
	 */
	public static Bitmap getActualScaledBitmapFromFile(String path) {
		return decodeSampledBitmapFromFile(path, UPLOAD_WIDTH_HEIGHT_LIMIT, UPLOAD_WIDTH_HEIGHT_LIMIT);
	}
	
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromFile(path, reqWidth, reqHeight, false);
	}
	
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, boolean lowQuality) {
		return decodeSampledBitmap(DecodeSourceType.FILE, path, null, 0, null, reqWidth, reqHeight, lowQuality);
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight, false);
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, boolean lowQuality) {
		return decodeSampledBitmap(DecodeSourceType.RESOURCE, null, res, resId, null, reqWidth, reqHeight, lowQuality);
	}
	
	public static Bitmap decodeSampledBitmapFromInputStream(InputStream is, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromInputStream(is, reqWidth, reqHeight, false);
	}
	
	public static Bitmap decodeSampledBitmapFromInputStream(InputStream is, int reqWidth, int reqHeight, boolean lowQuality) {
		return decodeSampledBitmap(DecodeSourceType.STREAM, null, null, 0, is, reqWidth, reqHeight, lowQuality);
	}
	
	/**
	 * Returns null when decodeBounds finds the source for sourceType missing. Otherwise returns
	 * the result of the full decode, which is null if the data cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(DecodeSourceType sourceType, String path, Resources res, int resId, InputStream is,
			int reqWidth, int reqHeight, boolean lowQuality) {
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Both passes read the stream, so the bounds pass must be able to reset it.
		if (is != null && !is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		
		if (!decodeBounds(options, sourceType, path, res, resId, is, reqWidth, reqHeight)) {
			return null;
		}
		
		// The same options object carries outWidth, outHeight and inSampleSize from the bounds
		// pass into the pixel decode. The wrapped stream, now rewound, is read a second time.
		return decodeSampledBitmapWithOptions(options, sourceType, path, res, resId, is, lowQuality);
	}
	
	public static boolean decodeBoundsFromFile(BitmapFactory.Options options, String path) {
		return decodeBoundsFromFile(options, path, 0, 0);
	}

	/**
	 * Passing 0 as the required size, as the shorter overloads do, only fills outWidth and
	 * outHeight and leaves inSampleSize unchanged.
	 */
	public static boolean decodeBoundsFromFile(BitmapFactory.Options options, String path, int reqWidth, int reqHeight) {
		return decodeBounds(options, DecodeSourceType.FILE, path, null, 0, null, reqWidth, reqHeight);
	}
	
	public static boolean decodeBoundsFromResource(BitmapFactory.Options options, Resources res, int resId) {
		return decodeBoundsFromResource(options, res, resId, 0, 0);
	}
	
	public static boolean decodeBoundsFromResource(BitmapFactory.Options options, Resources res, int resId, int reqWidth, int reqHeight) {
		return decodeBounds(options, DecodeSourceType.RESOURCE, null, res, resId, null, reqWidth, reqHeight);
	}
	
	public static boolean decodeBoundsFromInputStream(BitmapFactory.Options options, InputStream is) {
		return decodeBoundsFromInputStream(options, is, 0, 0);
	}
	
	public static boolean decodeBoundsFromInputStream(BitmapFactory.Options options, InputStream is, int reqWidth, int reqHeight) {
		return decodeBounds(options, DecodeSourceType.STREAM, null, null, 0, is, reqWidth, reqHeight);
	}
	
	/**
	 * Fills options.outWidth and outHeight without allocating pixels. Returns false without
	 * decoding when the source for sourceType is null, and for resources also when resId is 0.
	 * Pass the same options to decodeSampledBitmapWithOptions afterwards, which turns
	 * inJustDecodeBounds off again.
	 */
	public static boolean decodeBounds(BitmapFactory.Options options, DecodeSourceType sourceType, String path, Resources res, int resId, InputStream is,
			int reqWidth, int reqHeight) {
		
		// inPurgeable and inInputShareable let older platforms release the decoded pixels under
		// memory pressure and decode them again from the kept input; newer platforms ignore these
		// flags.
		options.inJustDecodeBounds = true;
		options.inInputShareable = true;
		options.inPurgeable = true;
		
		switch (sourceType) {
		case FILE:
			if (path != null) {
				BitmapFactory.decodeFile(path, options);
			} else {
				return false;
			}
			break;
		case RESOURCE:
			if (res != null && resId != 0) {
				BitmapFactory.decodeResource(res, resId, options);				
			} else {
				return false;
			}
			break;
		case STREAM:
			if (is != null) {
				// Marking with Integer.MAX_VALUE keeps every byte the bounds pass reads, so reset
				// can rewind however far the decoder read.
				is.mark(Integer.MAX_VALUE);
				BitmapFactory.decodeStream(is, null, options);	
				try {
					// Back to the start for the full decode; a stream without mark support can't go back.
					is.reset();
				} catch (IOException ignore) {
				}
			} else {
				return false;
			}
			break;
		}

		// If either required size is 0 or negative, the sample size is not computed.
		if (reqWidth > 0 && reqHeight > 0) {
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		}
		
		return true;
	}
	
	public static Bitmap decodeSampledBitmapWithOptionsFromFile(BitmapFactory.Options options, String path) {
		return decodeSampledBitmapWithOptionsFromFile(options, path, false);
	}
	
	public static Bitmap decodeSampledBitmapWithOptionsFromFile(BitmapFactory.Options options, String path, boolean lowQuality) {
		return decodeSampledBitmapWithOptions(options, DecodeSourceType.FILE, path, null, 0, null, lowQuality);
	}
	
	public static Bitmap decodeSampledBitmapWithOptionsFromResource(BitmapFactory.Options options, Resources res, int resId) {
		return decodeSampledBitmapWithOptionsFromResource(options, res, resId, false);
	}
	
	public static Bitmap decodeSampledBitmapWithOptionsFromResource(BitmapFactory.Options options, Resources res, int resId, boolean lowQuality) {
		return decodeSampledBitmapWithOptions(options, DecodeSourceType.RESOURCE, null, res, resId, null, lowQuality);
	}
	
	public static Bitmap decodeSampledBitmapWithOptionsFromInputStream(BitmapFactory.Options options, InputStream is) {
		return decodeSampledBitmapWithOptionsFromInputStream(options, is, false);
	}
	
	public static Bitmap decodeSampledBitmapWithOptionsFromInputStream(BitmapFactory.Options options, InputStream is, boolean lowQuality) {
		return decodeSampledBitmapWithOptions(options, DecodeSourceType.STREAM, null, null, 0, is, lowQuality);
	}
	
	public static Bitmap decodeSampledBitmapWithOptions(BitmapFactory.Options options, DecodeSourceType sourceType,
			String path, Resources res, int resId, InputStream is, boolean lowQuality) {
		
		Bitmap bitmap = null;
		// Turning the bounds-only flag off makes this call return pixels, while keeping the
		// inSampleSize chosen earlier.
		options.inJustDecodeBounds = false;
		
		// By default, bitmaps are 32-bit and stored with an alpha channel. When low quality is
		// requested, drop down to 16-bit (RGB_565 instead of ARGB_8888) for a little memory savings.
		if (lowQuality) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		
		switch (sourceType) {
		case FILE:
			bitmap = BitmapFactory.decodeFile(path, options);
			break;
		case RESOURCE:
			bitmap = BitmapFactory.decodeResource(res, resId, options);
			break;
		case STREAM:
			bitmap = BitmapFactory.decodeStream(is, null, options);
			break;
		}
		
		return bitmap;		
	}
	
	/**
	 * Divides using the shorter side: for a landscape image it compares heights, otherwise widths,
	 * and rounds to the nearest integer. Example: a 4000 by 3000 image with a 400 by 400 target
	 * gives round(3000 / 400) = round(7.5) = 8. An image no larger than the target on either side
	 * keeps 1. A result of 0, as with 4000 by 100 against 400 by 400, is treated by the decoder as
	 * 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	    	// Based on the shorter dimension, if this image is currently width-heavy or height-heavy.
	        if (width > height) {
	        	inSampleSize = Math.round((float)height / (float)reqHeight);
	        } else {
	        	inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Enables JavaScript, turns off the application cache, and installs a default chrome client
	 * plus a client that passes each load error's code, description and URL to
	 * App.resolveException inside a GTWrapperException. Returns the same WebView so calls can be
	 * chained.
	 */
	public static WebView activateWebView(WebView webview) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAppCacheEnabled(false);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {					
				App.resolveException(new GTWrapperException("Error code: " + errorCode + ", " + description + " - url: " + failingUrl, new Exception()).makeNoise());
			}
		});
		return webview;
	}
	
	/**
	 * Tells the decode methods which argument to read: the path, the resources with an id, or the
	 * stream.
	 */
	public static enum DecodeSourceType { FILE, STREAM, RESOURCE }
	
	/**
	 * Converts using the display density; for example, density 2.0 turns 16 dp into 32 px, and
	 * pixel results are truncated toward zero.
	 */
	public static class PixelDPConverter {
	    private DisplayMetrics metrics;
	    
	    public PixelDPConverter(DisplayMetrics metrics) { 
	        this.metrics = metrics; 
	    }
	    
	    public int getPixelsFromDP(float dp) { 
	        return (int)(metrics.density * dp); 
	    }
	    
	    public float getDPFromPixels(int pixels) {
	        return pixels / metrics.density; 
	    }
	}
	
    /**
     * Decodes a sampled bitmap off the main thread from the source given to its constructor, then
     * sets it on the ImageView if the view has not been garbage collected. The view is held weakly
     * so a pending task does not keep it in memory. Call withLowQuality before execute, because
     * doInBackground reads the flag.
     */
    public static class ImageViewUpdateThread extends AsyncTask<Void, Void, Bitmap> {
        
    	private final WeakReference<ImageView> imageViewReference;
        private DecodeSourceType sourceType;

    	private String path;
        private Resources resources;
        private int resourceId;
        private InputStream inputStream;

        private int width;
        private int height;
        
        private boolean lowQuality = false;

        /**
         * Shared setup for the three public constructors, each of which then records one source
         * and its type.
         */
        private ImageViewUpdateThread(ImageView imageView, int width, int height) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.width = width;
        	this.height = height;
        }
        
        public ImageViewUpdateThread(ImageView imageView, int width, int height, String path) {
        	this(imageView, width, height);
            sourceType = DecodeSourceType.FILE;
        	this.path = path;
        }
        
        public ImageViewUpdateThread(ImageView imageView, int width, int height, Resources resources, int resourceId) {
        	this(imageView, width, height);
            sourceType = DecodeSourceType.RESOURCE;
        	this.resources = resources;
        	this.resourceId = resourceId;
        }
        
        public ImageViewUpdateThread(ImageView imageView, int width, int height, InputStream inputStream) {
        	this(imageView, width, height);
            sourceType = DecodeSourceType.STREAM;
        	this.inputStream = inputStream;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params) {
        	// A missing source yields null, which onPostExecute ignores. The resource case checks
        	// only resources, but a resourceId of 0 still ends in null because decodeBounds
        	// returns false.
        	switch (sourceType) {
        	case FILE:
        		if (path != null) {
        			return DisplayUtil.decodeSampledBitmapFromFile(path, width, height, lowQuality);
        		} else {
        			break;
        		}
        	case STREAM:
        		if (inputStream != null) {
        			return DisplayUtil.decodeSampledBitmapFromInputStream(inputStream, width, height, lowQuality);
        		} else {
        			break;
        		}
        	case RESOURCE:
        		if (resources != null) {
        			return DisplayUtil.decodeSampledBitmapFromResource(resources, resourceId, width, height, lowQuality);
        		} else {
        			break;
        		}
        	}
        	return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the view's current image in place.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
        
        /**
         * Set if you want to create bitmaps with 16 bits per color pixel.
         * @param lowQuality
         * @return the modified thread.
         */
        public ImageViewUpdateThread withLowQuality(boolean lowQuality) {
        	this.lowQuality = lowQuality;
        	return this;
        }
    }
}
