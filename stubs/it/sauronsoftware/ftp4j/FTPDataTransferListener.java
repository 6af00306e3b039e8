// Stand-in for ftp4j's FTPDataTransferListener, written from this app's callers: the events of one upload.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
