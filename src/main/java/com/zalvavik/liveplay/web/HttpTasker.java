package com.zalvavik.liveplay.web;

import android.os.AsyncTask;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.Progress;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.thread.AsyncTaskExecutor;
import com.zalvavik.liveplay.thread.SerialExecutor;
import com.zalvavik.liveplay.web.exception.ConnectionException;
import com.zalvavik.liveplay.web.exception.HttpException;
import com.zalvavik.liveplay.web.model.HttpOutputMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Sends one HTTP request off the main thread and hands the reply to the listener on the main
 * thread. A GET is sent when there is no output (the query is already in the URL), a POST
 * otherwise, url-encoded or multipart as the output says. The reply is the content, the content
 * type and the content encoding joined by C.connection.delimiter.boundaryPart. On failure the
 * listener gets null and the exception.
 */
public class HttpTasker {
	public interface HttpResponseListener {
		void onHttpResponse(String result, Exception e);
	}

	// Queued requests from every tasker wait in this one queue.
	private static final Executor QUEUE = new SerialExecutor();

	private final String url;
	private final HttpResponseListener listener;
	private final HttpOutputMap output;
	private Progress progress;
	private boolean enforceQueue;

	public HttpTasker(String url, HttpResponseListener listener, HttpOutputMap output) {
		this.url = url;
		this.listener = listener;
		this.output = output;
	}

	/**
	 * The progress gets the upload progress of a POST body, in percent of the body.
	 */
	public HttpTasker with(Progress progress) {
		this.progress = progress;
		return this;
	}

	/**
	 * True runs the request after the queued ones before it, one at a time; false runs it in
	 * parallel.
	 */
	public HttpTasker enforceQueue(boolean enforceQueue) {
		this.enforceQueue = enforceQueue;
		return this;
	}

	public void execute() {
		new AsyncTaskExecutor<Void>(new RequestTask(), enforceQueue ? QUEUE : AsyncTask.THREAD_POOL_EXECUTOR).execute();
	}

	private class RequestTask extends AsyncTask<Void, Long, String> {
		private Exception exception;
		private int lastPercent = -1;

		@Override
		protected String doInBackground(Void... params) {
			try {
				return request(this);
			} catch (IOException e) {
				exception = new ConnectionException(e);
			} catch (HttpException e) {
				exception = e;
			}
			return null;
		}

		private void publish(long written, long total) {
			if (progress != null && total > 0) {
				int percent = (int) (written * 100 / total);
				if (percent != lastPercent) {
					lastPercent = percent;
					publishProgress(written, total);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			progress.setRawPhaseTargetValue(values[1]);
			progress.setPhaseProgress((int) (values[0] * 100 / values[1]));
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null)
				listener.onHttpResponse(result, exception);
		}
	}

	private String request(RequestTask task) throws IOException, HttpException {
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(C.connection.setting.connectTimeout);
			connection.setReadTimeout(C.connection.setting.readTimeout);
			connection.setUseCaches(C.connection.setting.useCaches);
			connection.setDoInput(true);

			if (output == null) {
				connection.setRequestMethod("GET");
				setHeaders(connection, C.connection.httpHeader.get);
			} else {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				setHeaders(connection, C.connection.httpHeader.post);

				List<Object> body;
				if (output.isMultipart()) {
					// Replaces the url-encoded Content-Type of the POST headers
					connection.setRequestProperty(C.connection.postComponent.header.contentType,
							C.connection.httpHeader.multipart + C.connection.delimiter.boundary);
					body = buildMultipartBody();
				} else {
					body = buildFormBody();
				}

				long length = 0;
				for (Object segment : body)
					length += segment instanceof File ? ((File) segment).length() : ((byte[]) segment).length;

				// A fixed length streams the body instead of buffering it, so the progress follows the upload
				connection.setFixedLengthStreamingMode((int) length);
				writeBody(connection, body, length, task);
			}

			int status = connection.getResponseCode();
			if (status < 200 || status > 299)
				throw new HttpException(status + " " + connection.getResponseMessage());

			String contentType = connection.getContentType();
			String encoding = connection.getContentEncoding();
			String content = readContent(connection, charsetOf(contentType));

			return content + C.connection.delimiter.boundaryPart
					+ (contentType == null ? "" : contentType) + C.connection.delimiter.boundaryPart
					+ (encoding == null ? "" : encoding);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Each item is "Name: Value".
	 */
	private static void setHeaders(HttpURLConnection connection, String[] headers) {
		if (headers == null)
			return;

		for (String header : headers) {
			int split = header.indexOf(C.connection.delimiter.header.def);
			if (split > 0)
				connection.setRequestProperty(header.substring(0, split).trim(),
						header.substring(split + C.connection.delimiter.header.def.length()).trim());
		}
	}

	/**
	 * key=value pairs joined by '&', values as the callers give them (a caller that needs it encodes
	 * its value, as HeaderListCommentFragment does). A null value is sent empty.
	 */
	private List<Object> buildFormBody() throws UnsupportedEncodingException {
		String charset = C.connection.setting.characterEncoding;
		StringBuilder form = new StringBuilder();

		for (Map.Entry<String, String> field : output.getStrings().entrySet()) {
			if (form.length() > 0)
				form.append(C.connection.delimiter.field.and);
			form.append(field.getKey());
			form.append(C.connection.delimiter.field.def);
			form.append(field.getValue() == null ? "" : field.getValue());
		}

		List<Object> body = new ArrayList<Object>();
		body.add(form.toString().getBytes(charset));
		return body;
	}

	/**
	 * The string fields as text parts, then the file parts, then the closing boundary. Files are
	 * left as File segments so writeBody streams them.
	 */
	private List<Object> buildMultipartBody() throws UnsupportedEncodingException {
		String charset = C.connection.setting.characterEncoding;
		List<Object> body = new ArrayList<Object>();

		for (Map.Entry<String, String> field : output.getStrings().entrySet()) {
			StringBuilder part = new StringBuilder(C.connection.delimiter.multipart);
			part.append(header(C.connection.postComponent.header.contentDisposition, disposition(field.getKey(), null)));
			part.append(header(C.connection.postComponent.header.contentType,
					C.connection.postComponent.value.plainType + C.connection.delimiter.field.end + " "
							+ C.connection.postComponent.value.field.charset + C.connection.delimiter.field.def + charset));
			part.append(C.connection.delimiter.lineEnd);
			part.append(field.getValue() == null ? "" : field.getValue());
			body.add(part.toString().getBytes(charset));
		}

		for (Map.Entry<String, HttpOutputMap.FilePart> filePart : output.getFiles().entrySet()) {
			HttpOutputMap.FilePart file = filePart.getValue();
			StringBuilder part = new StringBuilder(C.connection.delimiter.multipart);
			part.append(header(C.connection.postComponent.header.contentDisposition, disposition(filePart.getKey(), file.getFileName())));
			if (file.getContentType() != null)
				part.append(header(C.connection.postComponent.header.contentType, file.getContentType()));
			part.append(C.connection.delimiter.lineEnd);
			body.add(part.toString().getBytes(charset));
			body.add(file.getFile());
		}

		body.add(C.connection.delimiter.endRequest.getBytes(charset));
		return body;
	}

	private static String header(String name, String value) {
		return name + C.connection.delimiter.header.def + " " + value + C.connection.delimiter.header.end;
	}

	/**
	 * form-data; name="key" and, for a file, ; filename="name"
	 */
	private static String disposition(String name, String fileName) {
		StringBuilder disposition = new StringBuilder(C.connection.postComponent.value.formData);
		disposition.append(C.connection.delimiter.field.end).append(' ');
		disposition.append(C.connection.postComponent.value.field.name).append(C.connection.delimiter.field.def);
		disposition.append(C.connection.delimiter.field.string).append(name).append(C.connection.delimiter.field.string);

		if (fileName != null) {
			disposition.append(C.connection.delimiter.field.end).append(' ');
			disposition.append(C.connection.postComponent.value.field.filename).append(C.connection.delimiter.field.def);
			disposition.append(C.connection.delimiter.field.string).append(fileName).append(C.connection.delimiter.field.string);
		}

		return disposition.toString();
	}

	private void writeBody(HttpURLConnection connection, List<Object> body, long length, RequestTask task) throws IOException {
		OutputStream out = null;
		long written = 0;

		try {
			out = connection.getOutputStream();
			task.publish(written, length);

			for (Object segment : body) {
				if (segment instanceof File) {
					InputStream in = null;
					try {
						in = new FileInputStream((File) segment);
						byte[] buffer = new byte[C.connection.setting.maxBufferSize];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							written += read;
							task.publish(written, length);
						}
					} finally {
						close(in, C.exception.connection.msg.detail.closingInputStream);
					}
				} else {
					byte[] bytes = (byte[]) segment;
					out.write(bytes);
					written += bytes.length;
					task.publish(written, length);
				}
			}

			out.flush();
		} finally {
			close(out, C.exception.connection.msg.detail.closingOutputStream);
		}
	}

	private static String readContent(HttpURLConnection connection, String charset) throws IOException {
		Reader reader = null;

		try {
			reader = new InputStreamReader(connection.getInputStream(), charset);
			StringBuilder content = new StringBuilder();
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1)
				content.append(buffer, 0, read);
			return content.toString();
		} finally {
			close(reader, C.exception.connection.msg.detail.closingInputStream);
		}
	}

	/**
	 * The charset of the content type, e.g. "application/json; charset=utf-8", else the default.
	 */
	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String parameter : contentType.split(";")) {
				parameter = parameter.trim();
				String prefix = C.connection.postComponent.value.field.charset + C.connection.delimiter.field.def;
				if (parameter.regionMatches(true, 0, prefix, 0, prefix.length()) && parameter.length() > prefix.length())
					return parameter.substring(prefix.length()).replace(C.connection.delimiter.field.string, "");
			}
		}

		return C.connection.setting.characterEncoding;
	}

	/**
	 * A failure to close is only logged.
	 */
	private static void close(Closeable closeable, String detail) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				App.resolveException(new ConnectionException(detail, e).silence());
			}
		}
	}
}
