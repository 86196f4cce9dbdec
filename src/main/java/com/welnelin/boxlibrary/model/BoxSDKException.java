/*
 * Unchecked base for BoxAuthException and BoxErrorException; it declares no message or cause.
 */
package com.welnelin.boxlibrary.model;

public class BoxSDKException extends RuntimeException {
}
