/*
 * Wraps UI-side failures as a GTException subclass. Each constructor passes straight to the
 * superclass, and the overrides supply debug text, user-facing text and flags from the
 * C.exception.ui constants. The dialog fragments wrap a failed listener cast in one and hand it to
 * App.resolveException.
 */
package com.zalvavik.liveplay.ui.exception;

import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

/**
 * An exception that occurs in the UI. (This is most common with the Android framework)
 *
 */
public class UIException extends GTException
{
	public UIException()
	{
		super();
	}

	public UIException(String detailMessage)
	{
		super(detailMessage);
	}

	public UIException(Throwable throwable)
	{
		super(throwable);
	}

	public UIException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	@Override
	public String getTypeMessage()
	{
		return C.exception.ui.msg.debug;
	}

	@Override
	public String getUserFriendlyMessage()
	{
		return C.exception.ui.msg.userfriendly;
	}

	/**
	 * Copies the three ui flags from C onto this exception, so changing how UI errors are handled
	 * means editing those constants, not this class.
	 */
	@Override
	public void initializeFlags()
	{
		this.setSilent(C.exception.ui.silent);
		this.setShouldSendErrorReport(C.exception.ui.sendErrorReport);
		this.setShouldSurface(C.exception.ui.surface);
	}
}
