/*
 * Exception type for API failures built on GTException. Its constructors only pass their arguments
 * up, and its overrides take the debug and user-facing messages from C.exception.api.msg.
 */
package com.zalvavik.liveplay.api.exception;

import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

public class APIException extends GTException
{
    public APIException()
    {
        super();
    }

    public APIException(String detailMessage)
    {
        super(detailMessage);
    }

    public APIException(Throwable throwable)
    {
        super(throwable);
    }

    public APIException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    @Override
    public String getTypeMessage()
    {
        return C.exception.api.msg.debug;
    }

    @Override
    public String getUserFriendlyMessage()
    {
        return C.exception.api.msg.userfriendly;
    }

    @Override
    public void initializeFlags()
    {
        // All four flags are read from C.exception.api, so changing those constants changes how
        // this exception type is flagged.
        setSilent(C.exception.api.silent);
        setShouldSendErrorReport(C.exception.api.sendErrorReport);
        setShouldSurface(C.exception.api.surface);
        setNoDetail(C.exception.api.noDetail);
    }
}
