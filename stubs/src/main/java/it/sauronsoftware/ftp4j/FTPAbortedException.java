// Stand-in for ftp4j's FTPAbortedException: a data transfer was aborted through abortCurrentDataTransfer.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

    public FTPAbortedException() {
        super("Data transfer aborted");
    }
}
