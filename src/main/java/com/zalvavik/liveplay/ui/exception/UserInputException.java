/*
 * Marks errors caused by invalid user input as a GTException subclass. Each constructor passes
 * straight to the superclass, and the overrides supply the debug text, user-facing text and the
 * silent, error-report and surface flags from the C.exception.userinput constants.
 */
package com.zalvavik.liveplay.ui.exception;

import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

/**
 * Used whenever the exception is caused by invalid user input
 *
 */
public class UserInputException extends GTException
{
	public UserInputException()
	{
		super();
	}
	
	public UserInputException(String detailMessage)
	{
		super(detailMessage);
	}

	public UserInputException(Throwable throwable)
	{
		super(throwable);
	}

	public UserInputException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	@Override
	public String getTypeMessage()
	{
		return C.exception.userinput.msg.debug;
	}

	@Override
	public String getUserFriendlyMessage()
	{
		return C.exception.userinput.msg.userfriendly;
	}

	/**
	 * Same steps as in UIException, but reading the userinput constants, so the two types can be
	 * handled differently.
	 */
	@Override
	public void initializeFlags()
	{
		this.setSilent(C.exception.userinput.silent);
		this.setShouldSendErrorReport(C.exception.userinput.sendErrorReport);
		this.setShouldSurface(C.exception.userinput.surface);
	}
}
