// Stand-in for ftp4j's FTPAbortedException, written from this app's callers: a transfer stopped by abortCurrentDataTransfer.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
}
