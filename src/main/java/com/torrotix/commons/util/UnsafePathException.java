package com.torrotix.commons.util;

/**
 * Thrown for a path that would leave the folder it is meant to stay in.
 */
public class UnsafePathException extends Exception {

    public UnsafePathException(String message) {
        super(message);
    }
}
