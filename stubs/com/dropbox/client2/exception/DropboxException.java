// Stand-in for the Dropbox client2 SDK's DropboxException (not served by any registry): the checked
// error of every DropboxAPI call of the local-folder replacement.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
