/*
 * Exception raised when JSON translation fails. Its debug and user-facing messages, and its
 * silent, error-report and surface flags, come from fixed constants in C rather than from each
 * instance, so messages passed to the constructors are only the detail text.
 */
package com.zalvavik.liveplay.translation.exception;

import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

public class TranslateException extends GTException {

    public TranslateException() {
        super();
    }

    public TranslateException(String detailMessage) {
        super(detailMessage);
    }

    public TranslateException(Throwable throwable) {
        super(throwable);
    }

    public TranslateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    @Override
    public String getTypeMessage() {
        return C.exception.translate.msg.debug;
    }

    @Override
    public String getUserFriendlyMessage() {
        return C.exception.translate.msg.userfriendly;
    }

    @Override
    public void initializeFlags() {
        // Reads all three flags from C, so every instance whose flags are set here behaves the
        // same way.
        setSilent(C.exception.translate.silent);
        setShouldSendErrorReport(C.exception.translate.sendErrorReport);
        setShouldSurface(C.exception.translate.surface);
    }
}
