package com.zalvavik.liveplay.web.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of a POST request: string fields, and file parts when sent as multipart. Fields keep
 * the order they were put in.
 */
public class HttpOutputMap {
	private boolean multipart;
	private Map<String, String> strings = new LinkedHashMap<String, String>();
	private Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();

	public HttpOutputMap(boolean multipart) {
		this.multipart = multipart;
	}

	public HttpOutputMap(boolean multipart, Map<String, String> strings) {
		this(multipart);

		if (strings != null)
			this.strings.putAll(strings);
	}

	public boolean isMultipart() {
		return multipart;
	}

	public void putString(String key, String value) {
		strings.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		strings.put(key, String.valueOf(value));
	}

	/**
	 * File parts are only sent in a multipart body. A null content type leaves the part without
	 * a Content-Type header.
	 */
	public void putFile(String key, File file, String fileName, String contentType) {
		files.put(key, new FilePart(file, fileName, contentType));
	}

	public Map<String, String> getStrings() {
		return strings;
	}

	public Map<String, FilePart> getFiles() {
		return files;
	}

	public static class FilePart {
		private final File file;
		private final String fileName;
		private final String contentType;

		public FilePart(File file, String fileName, String contentType) {
			this.file = file;
			this.fileName = fileName;
			this.contentType = contentType;
		}

		public File getFile() {
			return file;
		}

		/**
		 * Falls back on the file's own name.
		 */
		public String getFileName() {
			return fileName != null ? fileName : file.getName();
		}

		public String getContentType() {
			return contentType;
		}
	}
}
