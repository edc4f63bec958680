// Stand-in for ftp4j's FTPDataTransferListener: told how an upload goes on.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    /** Some bytes were sent. */
    void transferred(int length);

    /** The upload finished. */
    void completed();
}
