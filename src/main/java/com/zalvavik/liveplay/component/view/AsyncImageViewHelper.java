/*
 * Starts at most one background image load into an ImageView per change of source or quality,
 * taking a file path, an InputStream or a drawable resource as chosen by the DecodeSourceType
 * given at construction. The setters record the source and clear imageLoadInitiated. The view then
 * calls fetch, as the buttons here do from onDraw, and only while that flag is clear does fetch
 * build a DisplayUtil.ImageViewUpdateThread and hand it to the executor. The ImageView is held
 * through a WeakReference, so the helper does not keep a discarded view alive.
 */
package com.zalvavik.liveplay.component.view;

import android.content.res.Resources;
import android.widget.ImageView;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.thread.AsyncTaskExecutor;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AsyncImageViewHelper {
	private WeakReference<ImageView> imageViewWR;
	private boolean lowQuality = true;
	/**
	 * True once a load has been handed to the executor; each later fetch returns at once until
	 * requestRefetch clears it.
	 */
	private boolean imageLoadInitiated = false;
	private AsyncTaskExecutor<Void> taskExecutor = new AsyncTaskExecutor<Void>(null);
	private String filePath = null;
	private int resourceId = 0;
	private InputStream inputStream = null;
	private DisplayUtil.DecodeSourceType type;
	
	public AsyncImageViewHelper(ImageView imageView, DisplayUtil.DecodeSourceType type) {
		this.imageViewWR = new WeakReference<ImageView>(imageView);
		this.type = type;
	}
	
	public void requestRefetch() {
		this.imageLoadInitiated = false;
	}
	
	public void setLowQuality(boolean lowQuality) {
		boolean oldLowQuality = this.lowQuality;
		
		this.lowQuality = lowQuality;

		if(lowQuality != oldLowQuality) {
			this.requestRefetch();
		}
	}
	
	public void setFilePath(String filePath) {
		String oldFilePath = this.filePath;
		this.filePath = filePath;
		
		// A null path is stored but starts no reload, and fetch returns early for FILE until a
		// real path arrives; setting the same path again also skips the reload.
		if(filePath != null && !filePath.equals(oldFilePath)) {
			this.requestRefetch();
		}
	}
	
	public void setResourceId(int resourceId) {
		int oldResourceId = this.resourceId;
		this.resourceId = resourceId;
		
		if(resourceId != 0 && resourceId != oldResourceId) {
			this.requestRefetch();
		}
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		// Unlike the other setters, this reloads even when the same stream is passed again.
		requestRefetch();
	}
	
	public void fetch(int imgWidth, int imgHeight) {
		if(!imageLoadInitiated) {
			Resources resources = null;
			
			// Each early return below leaves imageLoadInitiated false, so a later fetch tries
			// again once the source for this type is set.
			switch(type) {
				case FILE:
					if(filePath == null)
						return;
					break;
				case STREAM:
					if(inputStream == null) {
						return;
					}
					break;
				case RESOURCE:
					resources = App.getContext().getResources();
					if(resourceId == 0 || resources == null)
						return;
					break;
			}
			
			ImageView imageView = imageViewWR.get();
			
			if(imageView != null) {
				DisplayUtil.ImageViewUpdateThread updateThread = null;
				
				switch(type) {
					case FILE:
						updateThread = new DisplayUtil.ImageViewUpdateThread(imageView, imgWidth, imgHeight, filePath).withLowQuality(lowQuality);
						break;
					case STREAM:
						updateThread = new DisplayUtil.ImageViewUpdateThread(imageView, imgWidth, imgHeight, inputStream).withLowQuality(lowQuality);
						break;
					case RESOURCE:
						updateThread = new DisplayUtil.ImageViewUpdateThread(imageView, imgWidth, imgHeight, resources, resourceId).withLowQuality(lowQuality);
						break;
				}
				
				if(updateThread != null) {
					taskExecutor.setAsyncTask(updateThread);
					taskExecutor.execute();
				}
				
				// Set only when the view was still reachable; if it had been collected, the flag
				// stays false.
				imageLoadInitiated = true;
			}
		}
	}
}
