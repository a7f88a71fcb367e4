package com.zalvavik.liveplay.ui.exception;

/**
 * Referenced when a parent activity or fragment needs to throw an exception,
 * but it doesn't necessarily need to do anything about it. (Just letting the parent
 * know)
 *
 */
public class NegligentParentException extends Exception
{

}
