// Stand-in for ftp4j's FTPDataTransferException, written from this app's callers: the data connection broke.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {
    public FTPDataTransferException(Throwable cause) {
        super(cause);
    }
}
