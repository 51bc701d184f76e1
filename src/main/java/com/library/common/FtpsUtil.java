/*
 * Wraps an Apache Commons Net client, plain FTP or FTPS, for a connect, transfer, list and
 * disconnect session. Each constructor picks the client and then calls init. init sets command
 * logging to stdout, the trust manager, keep-alive, UTF-8 control encoding, listing configuration
 * and 30-second timeouts, all before any connection. connect logs in and then switches to binary
 * type, passive mode and, for FTPS, a protected data channel. download, upload and the listing
 * methods reuse that session and report failure as false plus a log line rather than a thrown
 * IOException, and ftpDisconn ends the session.
 */
package com.library.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.util.TrustManagerUtils;

public class FtpsUtil {

    /**
     * ftpClient is set by every constructor; ftpsClient is set only by the two FTPS constructors
     * and refers to the same object, so FTPS-only steps test ftpsClient for null.
     */
    private FTPClient ftpClient;
    private FTPSClient ftpsClient;
    /**
     * The three timeouts are 30000 ms each and are read only by init, so changing them after
     * construction has no effect unless init runs again.
     */
    private int defaultTimeoutMillis = 1000*30;
    private int connectTimeoutMillis = 1000*30;
    private int dataTimeoutMillis = 1000*30;
    /**
     * SYST_NT makes the client parse LIST replies in the Windows NT listing format.
     */
    private String serverType = FTPClientConfig.SYST_NT;

    public FtpsUtil(){
        this.ftpClient = new FTPClient();
        init();
    }

    /**
     * isImplicit true starts TLS at connection time (implicit FTPS); false starts in plain text
     * and upgrades the control connection with AUTH (explicit FTPS).
     */
    public FtpsUtil(boolean isImplicit){
        this.ftpsClient = new FTPSClient(isImplicit);
        this.ftpClient = ftpsClient;
        init();
    }

    /**
     * protocol is the SSL/TLS protocol name handed to FTPSClient, such as "TLS".
     */
    public FtpsUtil(String protocol, boolean isImplicit){
        this.ftpsClient = new FTPSClient(protocol, isImplicit);
        this.ftpClient = ftpsClient;
        init();
    }

    /**
     * Each call adds another PrintCommandListener, so calling init again after construction makes
     * every command appear twice on stdout.
     */
    public void init(){
        // Use PrintCommandListener to display communication with server on the console
        ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
        // "none" passes a null trust manager to the FTPS client; for plain FTP the call returns at
        // once.
        setTrustMgr("none"); //all none valid
        setHashDisplay(false);
        // -1 makes both setters skip, leaving the library's keep-alive defaults in place.
        setKeepAliveTimeout(-1); //全局暫停 ms
        setControlKeepAliveReplyTimeout(-1); //全局暫停 ms
        ftpClient.setControlEncoding("UTF-8");
        ftpClient.setListHiddenFiles(false);
        // Applied before connecting, so the parser type and date formats govern every later
        // listing.
        ftpClient.configure(config());

        //The default timeout is set to 30 seconds
        ftpClient.setDefaultTimeout(defaultTimeoutMillis);
        // Connection timeout in milliseconds
        ftpClient.setConnectTimeout(connectTimeoutMillis);
        //Use this to set the timeout in milliseconds for a client socket waiting for
        //data (defaults to 30 seconds). A timeout of zero is interpreted as an infinite
        //timeout.
        ftpClient.setDataTimeout(dataTimeoutMillis);
    }

    /**
     * Recognizes only "all", "valid" and "none"; any other string leaves the trust manager
     * unchanged.
     */
    private void setTrustMgr(String trust) {
        if(ftpsClient==null) return;

        if ("all".equals(trust)) {
            ftpsClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        } else if ("valid".equals(trust)) {
            ftpsClient.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
        } else if ("none".equals(trust)) {
            ftpsClient.setTrustManager(null);
        }
    }

    /**
     * With false no copy listener is installed; with true, transfers print progress marks to
     * stderr.
     */
    private void setHashDisplay(boolean showHash) {
        if (showHash) ftpClient.setCopyStreamListener(createListener());
    }

    /**
     * megsTotal persists across callbacks, so one '#' is printed per whole million bytes. For
     * example, a total rising from 0 to 2,500,000 gives megs 2 and prints two marks; a later total
     * of 3,100,000 prints one more.
     */
    private static CopyStreamListener createListener() {
        return new CopyStreamListener() {
            private long megsTotal = 0L;

            public void bytesTransferred(CopyStreamEvent event) {
                // The event form just unpacks the counters and delegates to the numeric form
                // below.
                bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
            }

            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                long megs = totalBytesTransferred / 1000000;
                for (long l = this.megsTotal; l < megs; l++) {
                    System.err.print("#");
                }
                this.megsTotal = megs;
            }
        };
    }

    /**
     * Applied only when the value is not negative.
     */
    private void setKeepAliveTimeout(long milliseconds) {
        if (milliseconds >= 0) {
            ftpClient.setControlKeepAliveTimeout(milliseconds);
        }
    }

    /**
     * Applied only when the value is not negative.
     */
    private void setControlKeepAliveReplyTimeout(int milliseconds) {
        if (milliseconds >= 0) {
            ftpClient.setControlKeepAliveReplyTimeout(milliseconds);
        }
    }

    /**
     * Lines the parser cannot read are dropped from results, and listing dates are parsed with
     * "yyyy-MM-dd" for older entries and "yyyy-MM-dd HH:mm" for recent ones.
     */
    private FTPClientConfig config() {
        FTPClientConfig config = setServerType(serverType);
        config.setUnparseableEntries(false);
        config.setDefaultDateFormatStr("yyyy-MM-dd");
        config.setRecentDateFormatStr("yyyy-MM-dd HH:mm");
        return config;
    }

    /**
     * A null type falls back to the no-argument FTPClientConfig.
     */
    private FTPClientConfig setServerType(String type){
        if (type != null) {
            return new FTPClientConfig(type);
        }
        return new FTPClientConfig();
    }

    /**
     * user must not be null, because isEmpty is called on it; an empty user becomes "anonymous". A
     * port of zero or less uses the client's default port. Setup runs in two phases, transport
     * with a reply check and then login with session setup. A failure in either phase disconnects
     * and returns false, so the same object can try connect again.
     */
    public boolean connect(String server, int port, String user, String pwd){
        if (user.isEmpty()){
            user = "anonymous";
        }
        try {
            if (port > 0) {
                ftpClient.connect(server, port);
            } else {
                ftpClient.connect(server);
            }

            // After connection attempt, you should check the reply code to verify success.
            Log.e("connect", "Connected to " + server + " on " + (port > 0?port:ftpClient.getDefaultPort()));
            // A TCP connection can open even when the server rejects the session, so only a 2xx
            // reply code counts as success.
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                Log.e("connect", "FTP server refused connection.");
                ftpDisconn();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("connect", "Could not connect to server." + e);
            ftpDisconn();
            return false;
        }

        try {
            // login returns false for rejected credentials rather than throwing, so that path
            // disconnects explicitly.
            if (!ftpClient.login(user, pwd)) {
                ftpDisconn();
                return false;
            }

            Log.e("connect", "Remote system is " + ftpClient.getSystemType());
            // Session settings are applied only after a successful login, and an IOException from
            // them also ends the session.
            configAfterConn();
        } catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("connect", "Server closed connection.");
            ftpDisconn();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("connect",""+e);
            ftpDisconn();
            return false;
        }

        return true;
    }

    /**
     * Does nothing when not connected; a logout failure still reaches disconnect through the
     * finally block.
     */
    public void ftpDisconn(){
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } catch (IOException f) {
                Log.e("ftpDisconn", "" + f);
            } finally {
                try {
                    ftpClient.disconnect();
                } catch (IOException f) {
                    Log.e("ftpDisconn", "" + f);
                }
            }
        }
    }

    /**
     * Binary type keeps file bytes unchanged, passive mode makes the client open each data
     * connection, and with EPSV off for IPv4 the client uses PASV.
     */
    private void configAfterConn() throws IOException {
        setFileType(true);
        setActiveMode(false);
        ftpClient.setUseEPSVwithIPv4(false);
        if (ftpsClient != null) { // FTPS: protect the data channel too
            // PBSZ 0 must be sent before PROT P, which encrypts the data channel with the same TLS
            // protection as the control channel.
            ftpsClient.execPBSZ(0);
            ftpsClient.execPROT("P");
        }
    }

    //isBinary=true, 'BINARY'
    //isBinary=false, 'ASCII'
    private void setFileType(boolean isBinary) throws IOException {
        // Sends TYPE to the server, so it needs a live session and can throw IOException.
        if (isBinary) {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        } else {
            ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
        }
    }

    /**
     * Changes only local state; the mode takes effect at the next data transfer, and no command is
     * sent here.
     */
    private void setActiveMode(boolean activeMode){
        if (activeMode) {
            ftpClient.enterLocalActiveMode();
        } else {
            ftpClient.enterLocalPassiveMode();
        }
    }

    /**
     * pathname is the remote file and fileName the local one; the local file is created or
     * truncated before retrieval, so a failed transfer leaves it empty or partial.
     */
    public boolean download(String pathname, String fileName) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileName);
            if (!ftpClient.retrieveFile(pathname, outputStream)) {
                Log.e("download", "Can't download file '" + pathname + "' from FTP server. Check FTP permissions and path.");
                return false;
            }
            return true;
        } catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("download", "Server closed connection.");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("download", ""+e);
            return false;
        }finally{
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("download", ""+e);
                }
            }
        }
    }

    /**
     * destFile is the remote path and localFile the local source; a missing local file raises
     * FileNotFoundException, which lands in the IOException branch and returns false.
     */
    public boolean upload(String destFile, String localFile) {
        InputStream inputStream = null;
        try {
            File firstLocalFile = new File(localFile);
            inputStream = new FileInputStream(firstLocalFile);
            if (!ftpClient.storeFile(destFile, inputStream)) {
                Log.e("upload", "Can't upload file '" + destFile + "' to FTP server. Check FTP permissions and path.");
                return false;
            }
            return true;
        } catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("upload", "Server closed connection.");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("upload", ""+e);
            return false;
        }finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("upload", ""+e);
                }
            }
        }
    }

    //The MDTM command is used to fetch the modification time of a file on an FTP server. A 213 reply is expected if the file exists, with the time in YYYYMMDDhhmmss format, in UTC (GMT) time zone.
    public boolean mdtm(String pathname){
        // Returns true when the server reports the file, logging the raw reply and a form rendered
        // in the "Asia/Taipei" zone; the FTPFile itself is dropped, so callers learn only whether
        // it exists.
        try {
            FTPFile file = ftpClient.mdtmFile(pathname);
            if(file != null){
                Log.e("mdtm getRawListing", file.getRawListing());
                Log.e("mdtm toFormattedString", file.toFormattedString("Asia/Taipei"));
                return true;
            }else{
                Log.e("mdtm", "File not found");
                return false;
            }
        }catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("mdtm", "Server closed connection.");
            return false;
        }catch (IOException e) {
            e.printStackTrace();
            Log.e("mdtm", ""+e);
            return false;
        }
    }

    //The MLST command returns a description of a single object (file, directory or volume) – specified in the path.
    public boolean mlst(String pathname){
        try {
            // Same pattern as mdtm, but the logged details come from the facts of the MLST reply.
            FTPFile file = ftpClient.mlistFile(pathname);
            if(file != null){
                Log.e("mlst getRawListing", file.getRawListing());
                Log.e("mlst toFormattedString", file.toFormattedString("Asia/Taipei"));
                return true;
            }else{
                Log.e("mlst", "File not found");
                return false;
            }
        }catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("mlst", "Server closed connection.");
            return false;
        }catch (IOException e) {
            e.printStackTrace();
            Log.e("mlst", ""+e);
            return false;
        }
    }

    //The MLSD command is used to list the content of a directory in a standardized way.
    public boolean mlsd(String pathname){
        try {
            // An empty array gives false, so an empty directory and a missing one return the same
            // result.
            FTPFile[] files = ftpClient.mlistDir(pathname);
            if(files.length == 0){
                Log.e("mlsd", "File not found");
                return false;
            }else{
                for (FTPFile ftpFile : files) {
                    Log.e("mlsd getRawListing", ftpFile.getRawListing());
                    Log.e("mlsd toFormattedString", ftpFile.toFormattedString("Asia/Taipei"));
                }
                return true;
            }
        }catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("mlsd", "Server closed connection.");
            return false;
        }catch (IOException e) {
            e.printStackTrace();
            Log.e("mlsd", ""+e);
            return false;
        }
    }

    public boolean listNames(String pathname){
        try {
            // Makes two round trips: MLSD first as an existence check, then NLST for the names.
            // The result is false when MLSD finds nothing or NLST returns null.
            FTPFile[] files = ftpClient.mlistDir(pathname);
            if(files.length == 0){
                Log.e("listNames", "File not found");
                return false;
            }else{
                String[] fileNames = ftpClient.listNames(pathname);
                if (fileNames == null) {
                    Log.e("listNames", "Listing refused");
                    return false;
                }
                for (String name : fileNames) {
                    Log.e("listNames", name);
                }
                return true;
            }
        }catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("mlsd", "Server closed connection.");
            return false;
        }catch (IOException e) {
            e.printStackTrace();
            Log.e("mlsd", ""+e);
            return false;
        }
    }

    public boolean listFiles(String pathname){
        try {
            // LIST output is parsed with the NT parser set in config, and hidden entries are left
            // out because init turned off hidden-file listing.
            FTPFile[] files = ftpClient.listFiles(pathname);
            if(files.length == 0){
                Log.e("listFiles", "File not found");
                return false;
            }else{
                for (FTPFile ftpFile : files) {
                    Log.e("listFiles getRawListing", ftpFile.getRawListing());
                    Log.e("listFiles toFormattedSt", ftpFile.toFormattedString("Asia/Taipei"));
                }
                return true;
            }
        }catch (FTPConnectionClosedException e) {
            e.printStackTrace();
            Log.e("listFiles", "Server closed connection.");
            return false;
        }catch (IOException e) {
            e.printStackTrace();
            Log.e("listFiles", ""+e);
            return false;
        }
    }

}
