/*
 * Posted by AddItemTask when the target already has that child; carries no cause or message.
 */
package com.welnelin.unclouded.auth;

public final class FolderDuplicateException extends CloudException {

    private static final long serialVersionUID = 6436496549269910118L;

    public FolderDuplicateException() {
        super((Throwable) null);
    }

}
