package com.zalvavik.liveplay.web.exception;

import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

/**
 * A reply whose HTTP status is not 2xx. Messages and flags come from C.exception.http.
 */
public class HttpException extends GTException {
	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getTypeMessage() {
		return C.exception.http.msg.debug;
	}

	@Override
	public String getUserFriendlyMessage() {
		return C.exception.http.msg.userfriendly;
	}

	@Override
	public void initializeFlags() {
		setSilent(C.exception.http.silent);
		setShouldSendErrorReport(C.exception.http.sendErrorReport);
		setShouldSurface(C.exception.http.surface);
	}
}
