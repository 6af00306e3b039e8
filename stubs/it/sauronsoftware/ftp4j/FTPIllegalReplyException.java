// Stand-in for ftp4j's FTPIllegalReplyException, written from this app's callers (declared where they catch it).
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
}
