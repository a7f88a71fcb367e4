/*
 * Locates the app's files and reads and writes them: per-user private directories, cache files,
 * shared media folders with a private fallback, path-string helpers, and JSON or raw-byte file
 * I/O. The File, name and path overloads open a stream and pass it to the stream-taking variant,
 * which does the work. writeToJSONFile closes its stream in every case. ExternalStorageState turns
 * a storage state string into two flags, and getMediaDirectory uses them to choose where media
 * goes. MediaType supplies the folder name, file name parts, MIME prefix and mismatch message for
 * images and videos.
 */
package com.zalvavik.liveplay.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.translation.JSONTranslator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;

public class FileUtil {
	/**
	 * accessFileDirectory calls doWithDirectory for each subdirectory and doWithFile for every
	 * other entry; it does not recurse, so to walk deeper a callback must call accessFileDirectory
	 * again on the directory it receives.
	 */
	public static interface FileDirectoryAccessCallback {
		void doWithDirectory(File dir);

		void doWithFile(File file);
	}
	
	/**
	 * The flags describe the state string given at construction; calling checkExternalStorageState
	 * again rechecks that same string, not the current storage state.
	 */
	public static class ExternalStorageState {
		private String state;
		private boolean externalStorageAvailable = false;
		private boolean externalStorageWriteable = false;

		public ExternalStorageState(String state) {
			this.state = state;
			checkExternalStorageState();
		}

		public ExternalStorageState() {
			this(Environment.getExternalStorageState());
		}

		/**
		 * MEDIA_MOUNTED sets both flags, MEDIA_MOUNTED_READ_ONLY sets only the available flag, and
		 * any other value, including null, clears both; equals is called on the constant, so a
		 * null state can't throw here.
		 */
		public void checkExternalStorageState() {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				externalStorageAvailable = externalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				externalStorageAvailable = true;
				externalStorageWriteable = false;
			} else {
				externalStorageAvailable = externalStorageWriteable = false;
			}
		}

		public boolean isExternalStorageAvailable() {
			return externalStorageAvailable;
		}

		public boolean isExternalStorageWriteable() {
			return externalStorageWriteable;
		}
	};

	public static void accessFileDirectory(FileDirectoryAccessCallback accessCallback, File directory) {
		accessFileDirectory(accessCallback, directory, null);
	}

	/**
	 * Nothing happens when directory is not a directory; a null filter lists every entry, and
	 * entries arrive in the order listFiles returns them, which File does not define.
	 */
	public static void accessFileDirectory(FileDirectoryAccessCallback accessCallback, File directory,
											FilenameFilter filter) {
		if (directory.isDirectory()) {
			File[] dirList;
			if (filter != null) {
				dirList = directory.listFiles(filter);
			} else {
				dirList = directory.listFiles();
			}
			for (File file : dirList) {
				if (file.isDirectory()) {
					accessCallback.doWithDirectory(file);
				} else {
					accessCallback.doWithFile(file);
				}
			}
		}
	}
	
	public static enum MediaType {
		IMAGE("Pictures", "IMG", "jpg", "image", "image/jpeg", R.string.txt_failure_userinput_filepick_typemismatch_image),
		VIDEO("Movies", "VID", "mp4", "video", "video/mp4", R.string.txt_failure_userinput_filepick_typemismatch_video);

		/**
		 * The image and video constants fill these fields; dirName is used only when getDirName
		 * falls through to it.
		 */
		private String dirName;
		private String fileNamePrefix;
		private String fileExtension;
		private String mimeTypePrefix;
		private String sampleMimeType;
		private int mismatchErrorMessageResId;

		private MediaType(String dirName, String fileNamePrefix, String fileExtension, String mimeTypePrefix,
								String sampleMimeType, int mismatchErrorMessageResId) {
			this.dirName = dirName;
			this.fileNamePrefix = fileNamePrefix;
			this.fileExtension = fileExtension;
			this.mimeTypePrefix = mimeTypePrefix;
			this.sampleMimeType = sampleMimeType;
			this.mismatchErrorMessageResId = mismatchErrorMessageResId;
		}

		/**
		 * From FROYO on, the Environment constants are returned and both enum values are handled
		 * by the switch, so the stored dirName is reached only on older releases.
		 */
		public String getDirName() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				switch (this) {
					case IMAGE:
						return Environment.DIRECTORY_PICTURES;
					case VIDEO:
						return Environment.DIRECTORY_MOVIES;
				}
			}
			return dirName;
		}

		public String getFileNamePrefix() {
			return fileNamePrefix;
		}

		public String getFileExtension() {
			return fileExtension;
		}
		
		public String getMimeTypePrefix() {
			return mimeTypePrefix;
		}
		
		public String getSampleMimeType() {
			return sampleMimeType;
		}
		
		public int getMismatchErrorMessageResId() {
			return mismatchErrorMessageResId;
		}
	};
	
	public static File getFileFromDir(File dir, String fileName) {
		return new File(dir, fileName);
	}

	/**
	 * These overloads default the user to AppSession.curUserId() and the mode to MODE_PRIVATE;
	 * Context.getDir creates the per-user directory if it does not exist yet.
	 */
	public static File getUserDir() {
		return getUserDir(Context.MODE_PRIVATE);
	}

	public static File getUserDir(int mode) {
		return getUserDir(AppSession.curUserId(), mode);
	}

	public static File getUserDir(String userId) {
		return getUserDir(userId, Context.MODE_PRIVATE);
	}

	public static File getUserDir(String userId, int mode) {
		return App.getContext().getDir(userId, mode);
	}

	public static File getUserFile(String fileName) {
		return getFileFromDir(getUserDir(), fileName);
	}

	public static File getUserFile(String fileName, int mode) {
		return getFileFromDir(getUserDir(mode), fileName);
	}

	public static File getUserFile(String userId, String fileName) {
		return getFileFromDir(getUserDir(userId), fileName);
	}

	public static File getUserFile(String userId, String fileName, int mode) {
		return getFileFromDir(getUserDir(userId, mode), fileName);
	}

	public static File getCacheFile(String filename) {
		return new File(App.getContext().getCacheDir(), filename);
	}

	public static File getMediaDirectory(MediaType type) {
		return getMediaDirectory(type, false);
	}

	/**
	 * External storage is used only if it is available and also writable, or if requireReadOnly is
	 * true. Mounted writable gives external in both cases; mounted read-only gives external only
	 * with requireReadOnly true, otherwise a private getDir folder; unmounted always gives
	 * private. On FROYO+ the folder is the public media directory plus the app-name subfolder;
	 * earlier, storage root plus dirName with no app subfolder.
	 */
	public static File getMediaDirectory(MediaType type, boolean requireReadOnly) {
		File mediaStorageDir;
		String folderName = App.getContext().getString(R.string.myappname);
		ExternalStorageState storageState = new ExternalStorageState();
		if (!storageState.isExternalStorageAvailable() ||
				!(requireReadOnly || storageState.isExternalStorageWriteable())) {
			// Fall back to an app-internal directory when external storage can't be used
			mediaStorageDir = App.getContext().getDir(type.getDirName(), Context.MODE_PRIVATE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mediaStorageDir = new File(
							Environment.getExternalStoragePublicDirectory(type.getDirName()),
							folderName);
		} else {
			mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator
							+ type.getDirName());
		}

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()){
			// Both toasts appear on the first call for a location; when mkdirs fails the method
			// returns null, so callers must check for it.
			App.toastMsg("Please wait while directory for camera pictures is created for the first time");
			if (!mediaStorageDir.mkdirs()){
				App.toastMsg("Error creating media storage directory for camera output");
				mediaStorageDir = null;
			}
		}
		return mediaStorageDir;
	}

	public static String getMimeTypeFromFilePath(String filePath) {
		return getMimeTypeFromFilePath(filePath, null);
	}

	/**
	 * The default extension is used only when the path yields none: "clip.mp4" looks up "mp4",
	 * while "README" with default "jpg" looks up "jpg" instead; a null default with no extension
	 * makes the lookup get null.
	 */
	public static String getMimeTypeFromFilePath(String filePath, String defaultExtension) {
		String result = getExtensionFromFilePath(filePath);
		String extension = (result == null) ? defaultExtension : result;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	public static String getFileNameFromFilePath(String filePath) {
		String result = filePath;
		if (filePath == null) {
			result = null;
		} else {
			// Backslashes are turned into slashes only to find the last separator; because the
			// swap is one character for one, that index is valid in the original string.
			// "C:\dir\a.png" gives "a.png", a path ending in "/" gives "", and a path with no
			// separator is returned whole.
			int fileSepIdx = filePath.replaceAll("\\\\", "/").lastIndexOf("/");
			if (fileSepIdx >= 0) {
				result = filePath.substring(fileSepIdx + 1);
			}
		}
		return result;
	}

	public static String getExtensionFromFilePath(String filePath) {
		if (filePath != null) {
			// The last dot is searched for in the whole path, so "dir.v2/file" yields "v2/file";
			// extIdx > 0 makes a name starting with its only dot, such as ".nomedia", yield null,
			// as does a path with no dot.
			int extIdx = filePath.lastIndexOf(".");
			if (extIdx > 0) {
				return filePath.substring(extIdx + 1);
			}
		}
		return null;
	}
	
	/**
	 * A plain prefix test: "image" matches "image/png", while a null MIME type never matches.
	 */
	public static boolean hasMediaTypeOf(String mimeType, MediaType mediaType) {
		return (mimeType != null && mimeType.startsWith(mediaType.getMimeTypePrefix()));
	}

	/**
	 * The name takes the form prefix_yyyyMMdd_HHmmss.extension, for example IMG_ followed by the
	 * timestamp and .jpg; two calls in the same second give the same name. Only a File path is
	 * returned, and nothing is created on disk.
	 */
	public static File makeOutputMediaFile(MediaType type) {
		// Create a media file name
		String fileTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		File mediaStorageDir = getMediaDirectory(type);
		if (mediaStorageDir == null) {
			return null;
		}
		return(new File(getMediaDirectory(type), (type.getFileNamePrefix() + "_" + fileTimestamp + "." + type.getFileExtension())));
	}

	public static void writeToJSONFile(MultiMap map, File file) throws IOException, JSONException {
		// The stream is opened before the try in the stream overload, so a file that can't be
		// opened throws here with nothing left to close.
		writeToJSONFile(map, new FileOutputStream(file));
	}

	public static void writeToJSONFile(MultiMap map, String filename) throws IOException, JSONException {
		writeToJSONFile(map, filename, Context.MODE_PRIVATE);
	}

	public static void writeToJSONFile(MultiMap map, String filename, int mode) throws IOException, JSONException {
		// openFileOutput resolves the name inside the app's private files directory; with
		// MODE_PRIVATE an existing file is overwritten.
		writeToJSONFile(map, App.getContext().openFileOutput(filename, mode));
	}

	/**
	 * The JSON text is encoded with the platform default charset; the finally block closes fos
	 * even if translation or writing throws.
	 */
	public static void writeToJSONFile(MultiMap map, FileOutputStream fos) throws IOException, JSONException {
		try {
			String jsonString = JSONTranslator.writeJSON(map);
			fos.write(jsonString.getBytes());
			fos.flush();
		} finally {
			fos.close();
		}
	}

	public static MultiMap readJSONFile(String[] projections, File file) throws IOException, JSONException {
		return readJSONFile(projections, new FileInputStream(file));
	}

	public static MultiMap readJSONFile(String[] projections, String filename) throws IOException, JSONException {
		return readJSONFile(projections, App.getContext().openFileInput(filename));
	}

	/**
	 * A null string from StreamUtil gives a null map, not an exception; projections are passed to
	 * JSONTranslator, which builds the MultiMap.
	 */
	public static MultiMap readJSONFile(String[] projections, FileInputStream fis) throws IOException, JSONException {
		String fileString = StreamUtil.readInputStreamToString(new BufferedInputStream(fis));
		if (fileString != null) {
			return new JSONTranslator(projections).parseJSONString(fileString);
		} else {
			return null;
		}
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		return readFileToByteArray(new FileInputStream(file));
	}

	public static byte[] readFileToByteArray(String filePath) throws IOException {
		return readFileToByteArray(new FileInputStream(filePath));
	}

	/**
	 * With fromContext true the name is opened from the app's private files directory, where
	 * openFileInput rejects names with path separators; with false it is treated as an ordinary
	 * file path.
	 */
	public static byte[] readFileToByteArray(String filename, boolean fromContext) throws IOException {
		if (fromContext) {
			return readFileToByteArray(App.getContext().openFileInput(filename));
		} else {
			return readFileToByteArray(filename);
		}
	}

	public static byte[] readFileToByteArray(FileInputStream fis) throws IOException {
		return StreamUtil.readInputStream(new BufferedInputStream(fis));
	}
}
