// Stand-in for ftp4j's FTPClient, written from this app's callers (UserRegister, CloudSky, CloudPrivate, MainActivity).
// It hands the work to commons-net's FTPClient. Data transfers are passive unless setPassive(false).
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean passive = true;
    private int type = TYPE_BINARY;
    private volatile boolean aborted;

    public void connect(String host) throws IOException, FTPIllegalReplyException, FTPException {
        ftp.connect(host, 21);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FTPException e = negative();
            ftp.disconnect();
            throw e;
        }
    }

    public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.login(username, password)) throw negative();
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.changeWorkingDirectory(path)) throw negative();
    }

    public void createDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.makeDirectory(path)) throw negative();
    }

    /** Bare names in the current directory; an empty directory gives an empty array. */
    public String[] listNames() throws IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {
        prepareData();
        String[] names = ftp.listNames();
        if (names == null) {
            int code = ftp.getReplyCode();
            if (code == 450 || code == 550) return new String[0];
            throw negative();
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].substring(names[i].lastIndexOf('/') + 1);
        }
        return names;
    }

    /** Uploads into the current directory under the file's name. */
    public void upload(File file, FTPDataTransferListener listener) throws IOException, FTPIllegalReplyException,
            FTPException, FTPDataTransferException, FTPAbortedException {
        InputStream in = new FileInputStream(file);
        try {
            aborted = false;
            prepareData();
            if (listener != null) listener.started();
            if (aborted) throw aborted(listener);
            OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                if (listener != null) listener.failed();
                throw negative();
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!aborted && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (listener != null) listener.transferred(n);
                }
                out.close();
            } catch (IOException e) {
                if (listener != null) listener.failed();
                throw new FTPDataTransferException(e);
            }
            boolean done = ftp.completePendingCommand();
            if (aborted) throw aborted(listener);
            if (!done) {
                if (listener != null) listener.failed();
                throw negative();
            }
            if (listener != null) listener.completed();
        } finally {
            in.close();
        }
    }

    /** Stops the running upload (also when called from its listener's started()). */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
        // This stub only raises the flag that upload reads between 8192-byte blocks and after
        // started() or the final reply, and it ignores sendAbortCommand. ftp4j's client instead
        // sends the FTP ABOR command to the server when that argument is true.
        aborted = true;
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            if (sendQuitCommand) ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    private void prepareData() throws IOException, FTPException {
        if (passive) ftp.enterLocalPassiveMode();
        else ftp.enterLocalActiveMode();
        if (!ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) throw negative();
    }

    private FTPAbortedException aborted(FTPDataTransferListener listener) {
        if (listener != null) listener.aborted();
        return new FTPAbortedException();
    }

    private FTPException negative() {
        return new FTPException(ftp.getReplyCode(), ftp.getReplyString() == null ? "" : ftp.getReplyString().trim());
    }
}
