// Stand-in for the simple-crop-image library's eu.janmuller.android.simplecropimage.CropImage
// activity (the library is not served here). It shows no crop frame: it crops the image at
// IMAGE_PATH around its centre to the ASPECT_X:ASPECT_Y ratio, saves it as JPEG to the
// "save-image-uri" file (IMAGE_PATH itself when none is given) and returns RESULT_OK with the
// saved path as "save-image-path"; RESULT_CANCELED when the image cannot be read or written.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	private static final String SAVE_IMAGE_URI = "save-image-uri";
	private static final String SAVE_IMAGE_PATH = "save-image-path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String imagePath = intent.getStringExtra(IMAGE_PATH);
		Uri saveUri = intent.getParcelableExtra(SAVE_IMAGE_URI);
		String savePath = saveUri != null ? saveUri.getPath() : imagePath;

		Bitmap image = imagePath != null ? BitmapFactory.decodeFile(imagePath) : null;
		if (image == null || savePath == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Bitmap cropped = cropToAspect(image, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0));

		if (save(cropped, new File(savePath))) {
			setResult(RESULT_OK, new Intent().putExtra(SAVE_IMAGE_PATH, savePath));
		} else {
			setResult(RESULT_CANCELED);
		}

		if (cropped != image)
			cropped.recycle();
		image.recycle();

		finish();
	}

	/**
	 * The largest centred part of the image with the ratio aspectX:aspectY; the whole image when
	 * either is not positive.
	 */
	private static Bitmap cropToAspect(Bitmap image, int aspectX, int aspectY) {
		int width = image.getWidth();
		int height = image.getHeight();

		if (aspectX <= 0 || aspectY <= 0)
			return image;

		int cropWidth = width;
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}

		if (cropWidth == width && cropHeight == height)
			return image;

		return Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
	}

	private static boolean save(Bitmap image, File file) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the image is written or not by now
				}
			}
		}
	}
}
