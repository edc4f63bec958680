// Stand-in for ftp4j's FTPDataTransferException: a data transfer failed (not an FTPException).
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

    public FTPDataTransferException(String message) {
        super(message);
    }

    public FTPDataTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
