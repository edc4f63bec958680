// Stand-in for ftp4j's FTPClient: a working FTP client that hands each call on to commons-net's FTPClient
// (FTPSClient in explicit mode for FTPES).
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

    /** Explicit TLS: a plain connection on the given port, then AUTH TLS. */
    public static final int SECURITY_FTPES = 2;

    private boolean ftpes;
    private volatile org.apache.commons.net.ftp.FTPClient ftp;
    private volatile boolean connecting;
    private boolean compressionSupported;
    private boolean compressionEnabled;
    private volatile OutputStream dataStream;
    private volatile boolean aborted;

    public void setSecurity(int security) {
        ftpes = security == SECURITY_FTPES;
    }

    public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = ftpes ? new FTPSClient(false) : new org.apache.commons.net.ftp.FTPClient();
        ftp = c;
        connecting = true;
        try {
            // For FTPES commons-net sends AUTH TLS and starts TLS as part of connecting.
            call(() -> {
                c.connect(host, port);
                return null;
            });
        } finally {
            connecting = false;
        }
        if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
            FTPException e = error(c);
            c.disconnect();
            throw e;
        }
    }

    public void login(String user, String password) throws IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        if (!call(() -> c.login(user, password))) {
            throw error(c);
        }
        if (c instanceof FTPSClient ftps) {
            // Protect the data connections too.
            call(() -> {
                ftps.execPBSZ(0);
                ftps.execPROT("P");
                return null;
            });
        }
        call(() -> c.setFileType(FTP.BINARY_FILE_TYPE));
        c.enterLocalPassiveMode();
        // commons-net does not layer MODE Z correctly over a TLS data connection, so FTPES goes uncompressed.
        compressionSupported = !ftpes && call(() -> c.hasFeature("MODE", "Z"));
    }

    public boolean isConnected() {
        org.apache.commons.net.ftp.FTPClient c = ftp;
        return c != null && c.isConnected();
    }

    /** True when the server listed MODE Z in its FEAT reply at login (never with FTPES). */
    public boolean isCompressionSupported() {
        return compressionSupported;
    }

    /** Uploads use MODE Z when this is on and the server supports it. */
    public void setCompressionEnabled(boolean enabled) {
        compressionEnabled = enabled;
    }

    /** Throws FTPException with the server's code (550 when the folder does not exist) if refused. */
    public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        if (!call(() -> c.changeWorkingDirectory(path))) {
            throw error(c);
        }
    }

    public void createDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        if (!call(() -> c.makeDirectory(path))) {
            throw error(c);
        }
    }

    /**
     * Stores the stream's bytes as fileName in the current folder. With restartAt &gt; 0 the server is asked to
     * resume at that offset and the stream supplies the bytes from there on; streamLength is not needed here.
     */
    public void upload(String fileName, InputStream in, long restartAt, long streamLength, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        if (compressionEnabled && compressionSupported && !call(() -> c.setFileTransferMode(FTP.DEFLATE_TRANSFER_MODE))) {
            throw error(c);
        }
        c.setRestartOffset(restartAt);
        aborted = false;
        OutputStream out = call(() -> c.storeFileStream(fileName));
        if (out == null) {
            throw error(c);
        }
        dataStream = out;
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                if (listener != null) {
                    listener.transferred(n);
                }
            }
            out.close();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the transfer failed already
            }
            if (aborted) {
                throw new FTPAbortedException();
            }
            throw new FTPDataTransferException("Data transfer failed: " + e.getMessage(), e);
        } finally {
            dataStream = null;
        }
        if (!call(c::completePendingCommand)) {
            throw error(c);
        }
        if (listener != null) {
            listener.completed();
        }
    }

    /** Breaks off a connect that is still going on (from another thread). */
    public void abortCurrentConnectionAttempt() {
        org.apache.commons.net.ftp.FTPClient c = ftp;
        if (connecting && c != null) {
            try {
                c.disconnect();
            } catch (IOException ignored) {
                // the connect fails with its own exception
            }
        }
    }

    /** Breaks off an upload that is going on (from another thread); it then throws FTPAbortedException. */
    public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException, FTPIllegalReplyException {
        OutputStream out = dataStream;
        org.apache.commons.net.ftp.FTPClient c = ftp;
        if (out != null && c != null) {
            aborted = true;
            out.close();
            if (sendAborCommand) {
                call(c::abort);
            }
        }
    }

    /** Closes the connection, after sending QUIT when sendQuit is true. */
    public void disconnect(boolean sendQuit) throws IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (sendQuit && !call(c::logout)) {
                throw error(c);
            }
        } finally {
            c.disconnect();
        }
    }

    private org.apache.commons.net.ftp.FTPClient connected() throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected to an FTP server");
        }
        return ftp;
    }

    private static FTPException error(org.apache.commons.net.ftp.FTPClient c) {
        String reply = c.getReplyString();
        return new FTPException(c.getReplyCode(), reply == null ? "" : reply.trim());
    }

    private interface FtpCall<T> {
        T call() throws IOException;
    }

    /** Runs a commons-net call, turning a malformed server reply into FTPIllegalReplyException. */
    private static <T> T call(FtpCall<T> call) throws IOException, FTPIllegalReplyException {
        try {
            return call.call();
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }
}
