// Stand-in for ftp4j's FTPListParseException, written from this app's callers (declared where they catch it).
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {
}
