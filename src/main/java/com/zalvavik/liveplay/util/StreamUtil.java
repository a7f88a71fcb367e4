/*
 * Copies bytes between streams through a buffer of C.connection.setting.maxBufferSize bytes, and
 * reads a whole stream into a byte array or a String. pipeStreamToStream does the copying for both
 * writeFileToStream and readInputStream. writeFileToStream closes only the file stream it opens,
 * while readInputStream closes the stream it was given.
 */
package com.zalvavik.liveplay.util;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {

	/**
	 * The destination stream is flushed by the pipe but left open for the caller.
	 */
	public static void writeFileToStream(final File sourceFile, final OutputStream destinationStream) throws IOException {
		InputStream fileStream = new BufferedInputStream(new FileInputStream(sourceFile));
		try {
			pipeStreamToStream(fileStream, destinationStream);
		} finally {
			fileStream.close();
		}
	}
	
	/**
	 * Closes neither stream. IOExceptions propagate; an EOFException is also reported through
	 * App.resolveException first, and whatever was already written stays in os.
	 */
	public static void pipeStreamToStream(final InputStream is, final OutputStream os) throws IOException {
		final byte[] tempByteArray = new byte[C.connection.setting.maxBufferSize];
		int numBytesRead;
		try{
			// Each read may return fewer bytes than the buffer holds, so only numBytesRead bytes
			// are written; the loop ends when read returns -1.
			while ((numBytesRead = is.read(tempByteArray, 0, C.connection.setting.maxBufferSize)) != -1) {
				os.write(tempByteArray, 0, numBytesRead);
	        }
			os.flush();  //flush all data out
		} catch(EOFException e){
			App.resolveException(GTException.wrapException(e,"Method pipeStreamToStream"));
			throw e;
		}
	}

	public static String readInputStreamToString(final InputStream is) throws IOException {
		return readInputStreamToString(is, null);
	}

	public static String readInputStreamToString(final InputStream is, final String characterEncoding) throws IOException {
		byte[] buff = readInputStream(is);
		// A null encoding decodes with the platform default charset, so results can differ between
		// devices.
		return characterEncoding != null ? new String(buff, characterEncoding) : new String(buff, Charset.defaultCharset().name());
	}

	/**
	 * The input stream is closed in the finally block even when reading fails, so callers must not
	 * use it afterwards.
	 */
	public static byte[] readInputStream(final InputStream is) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = newByteArrayOutputStream();
			pipeStreamToStream(is, baos);
			return baos.toByteArray();
		} finally {
			if (is != null) {
				is.close();
			}
			if (baos != null) {
				baos.close();
			}
		}
	}

	public static ByteArrayOutputStream newByteArrayOutputStream() {
		return newByteArrayOutputStream(C.connection.setting.maxBufferSize);
	}

	public static ByteArrayOutputStream newByteArrayOutputStream(final int rawbound) {
		// A bound of 0 is replaced by maxBufferSize before sizing.
		return newByteArrayOutputStream(rawbound == 0 ? C.connection.setting.maxBufferSize : rawbound, true);
	}

	public static ByteArrayOutputStream newByteArrayOutputStream(final int rawbound, final boolean inflate) {
		// The computed size is only the initial capacity; ByteArrayOutputStream grows as needed.
		return new ByteArrayOutputStream(MathUtil.getSmallestPowerOf2LargerThan(rawbound));
	}
}
