// Stand-in for ftp4j's FTPException: the server answered a command with an error reply (code and text).
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The server's reply code, e.g. 550 when a folder does not exist. */
    public int getCode() {
        return code;
    }
}
