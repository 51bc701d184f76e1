/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns each response body as one
 * string, or hands back the raw stream for downloads. Every URL first passes through toServer, so
 * the utiki.server system property can send all traffic to another host while keeping paths and
 * queries. The WithTimeout entry points run the blocking request on a new thread pool, wait a
 * fixed number of seconds for it, and shut the pool down on return. The static connect and read
 * limits apply inside each request. SSLSocketFactoryEx limits the TLS sockets it creates to a
 * preferred list of protocols and cipher suites.
 */
package com.library.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 網路連線工具
 */

public class ConnUtils {

    /** 連線路的合法字元 */
    public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    /**
     * Milliseconds allowed to open the connection; this limit and the read limit apply separately,
     * so one request can take longer than 10 seconds in total.
     */
    private static int conn_timeout = 10000;    //連線逾期
    /**
     * Milliseconds allowed for each blocking read, not for the whole response.
     */
    private static int read_timeout = 10 * 1000;    //讀取逾時
    /**
     * Seconds the WithTimeout methods wait on the worker's Future; because the connect and read
     * limits add up, this overall limit can fire first and surfaces as TimeoutException.
     */
    private static int forced_timeout = 10;    //強制逾時 (10秒)

    /**
     * 系統屬性 utiki.server (例如 http://127.0.0.1:8080) 有設定時，連結的 scheme 與 host 換成它，保留路徑與參數
     */
    public static String toServer(String url) {
        String server = System.getProperty("utiki.server");
        if (server == null || server.isEmpty()) return url;
        // Searches for the first '/' after the "://" separator, which marks the start of the path;
        // with no path, only the server value is returned.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path == -1 ? "" : url.substring(path));
    }

    /**
     * utiki.server 的主機，未設定時為 null
     */
    public static String getServerHost() {
        String server = System.getProperty("utiki.server");
        // URI.create throws IllegalArgumentException on a malformed value, and getHost returns
        // null when the value has no authority part.
        return (server == null || server.isEmpty()) ? null : java.net.URI.create(server).getHost();
    }

    /**
     * 使用 GET (超出設定時間，強制終止)
     *
     * @param strUrl         連結
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public static String getUrlWithTimeout(String strUrl) throws InterruptedException, ExecutionException, TimeoutException {
        // A new pool per call gives each request its own thread; the finally block below stops it.
        ExecutorService executors = Executors.newCachedThreadPool(Executors
                .defaultThreadFactory());
        Log.e("getUrlWithTimeout", strUrl + "");
        Future<String> task = executors.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Anything doGet throws reaches the caller wrapped in ExecutionException.
                return doGet(strUrl);
            }
        });
        try {
            return task.get(forced_timeout, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts the worker, but plain socket I/O does not necessarily stop on
            // interruption, so the request may run on until its own connect or read limit ends it.
            executors.shutdownNow();
        }
    }

    /**
     * 取得輸入源 (時間到，強制終止)
     *
     * @param strUrl        連結
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public static InputStream getInputStreamWithTimeout(String strUrl) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executors = Executors.newCachedThreadPool(Executors
                .defaultThreadFactory());
        Future<InputStream> task = executors.submit(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                // This returns null for HTTP error statuses, so callers must check for null.
                return getInputStream(strUrl);
            }
        });
        try {
            return task.get(forced_timeout, TimeUnit.SECONDS);
        } finally {
            // The returned stream stays usable after shutdown because its connection is not
            // disconnected; the caller must close it.
            executors.shutdownNow();
        }
    }

    /**
     * 取得輸入源
     *
     * @param _url
     * @return
     * @throws Exception
     * @throws ConnectTimeoutException
     * @throws SocketTimeoutException
     */
    public static InputStream getInputStream(String _url) throws Exception, ConnectTimeoutException, SocketTimeoutException {
        Log.e("Dwn getInputStream", _url + "");
        // On success the connection is left open and the caller owns the returned stream; only the
        // error path disconnects here.
        HttpURLConnection conn = (HttpURLConnection) new URL(toServer(_url)).openConnection();
        conn.setReadTimeout(read_timeout); 	//讀取資料逾時
        conn.setConnectTimeout(conn_timeout);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        // Blocks until the status line arrives; connection failures and timeouts are thrown from
        // here as IOExceptions.
        int responseCode = conn.getResponseCode();
        Log.e("doGet getInputStream", _url + "");
        Log.e("doGet responseCode", responseCode + "");
        // Any status of 400 or above collapses to null, so the caller cannot see which error
        // occurred.
        if (responseCode >= 400) {  //有錯誤
            conn.disconnect();
            return null;
        } else {
            return conn.getInputStream();
        }
    }

    /**
     * 使用 HttpUrlConnection 執行 Get 取得資料
     *
     * @param _url 連結
     * @return
     * @throws Exception
     */
    private static String doGet(String _url) throws Exception, ConnectTimeoutException, SocketTimeoutException {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(toServer(_url)).openConnection();
            conn.setReadTimeout(read_timeout); 	//讀取資料逾時
            conn.setConnectTimeout(conn_timeout); //連線逾時
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.e("doGet responseCode", responseCode + "");
            // The error body is read as well, so doGet returns a body for success and failure
            // alike and the status code never reaches the caller.
            if (responseCode < 400) {  //無錯誤
                is = conn.getInputStream();
            } else if (responseCode >= 400){    //錯誤
                is = conn.getErrorStream();
            }
            // getErrorStream can return null when there is no body, which readStreamByLine turns
            // into "". Reading finishes before the finally block disconnects.
            return readStreamByLine(is);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 使用 POST (超出設定時間，強制終止)
     *
     * @param context        內容
     * @param strApi         連結
     * @param strParam       參數
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public static String getPostWithTimeout(final Context context, final String strApi, final String strParam) throws InterruptedException, ExecutionException, TimeoutException {
        // Uses the default overall limit of forced_timeout seconds.
        return getPostWithTimeout(context, strApi, strParam, forced_timeout);
    }

    /**
     * 使用 POST (超出指定秒數，強制終止)
     */
    public static String getPostWithTimeout(final Context context, final String strApi, final String strParam, int timeoutSeconds) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executors = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        Future<String> task = executors.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String api = toServer(strApi);
                return api.startsWith("https://") ? doHttpsPost(context, api, strParam) : doHttpPost(api, strParam);
            }
        });
        try {
            return task.get(timeoutSeconds, TimeUnit.SECONDS);
        } finally {
            executors.shutdownNow();
        }
    }

    /**
     * 傳送資料 POST
     *
     * @param api  連結
     * @param data 內容
     * @return
     * @throws Exception
     */
    private static String doHttpPost(String api, String data) throws Exception, ConnectTimeoutException, SocketTimeoutException {
        String response;
        HttpURLConnection conn = null;
        InputStream is = null;
        // Logs the full URL together with the request body.
        Log.e("doPost api", api + "&" + data);
        try {
            conn = (HttpURLConnection) new URL(api).openConnection();
            conn.setReadTimeout(read_timeout); 	//讀取資料逾時
            conn.setConnectTimeout(conn_timeout); //連線逾時
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Asking for the output stream opens the connection, and the body must be fully
            // written before getResponseCode sends the request.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            // Closing the writer flushes the UTF-8 bytes through to the connection's stream.
            writer.close();
            os.close();
            // The connection is already open after getOutputStream, and URLConnection ignores
            // connect on an open connection.
            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.e("doPost responseCode", responseCode + "");
            if (responseCode < 400) {  //無錯誤
                is = conn.getInputStream();
            } else if (responseCode >= 400){    //錯誤
                is = conn.getErrorStream();
            }
            // As in doGet, the error body is returned in place of the success body, and the status
            // code is only logged.
            response = readStreamByLine(is);
            Log.e("doPost result", response + "<<");
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    /**
     * 傳送資料 POST (https)
     *
     * @param context 內容
     * @param api     連結
     * @param data    內容
     * @return
     * @throws Exception
     */
    private static String doHttpsPost(Context context, String api, String data) throws Exception, ConnectTimeoutException, SocketTimeoutException {
        String response;
        HttpsURLConnection conn = null;
        InputStream is = null;
        // Delegates to the default verifier looked up on each call, so it follows whatever default
        // is in place when the handshake runs.
        HostnameVerifier hnv = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        try {
            conn = (HttpsURLConnection) new URL(api).openConnection();
            // The verifier must be set before the output stream opens the connection.
            conn.setHostnameVerifier(hnv);
            conn.setReadTimeout(read_timeout); 	//讀取資料逾時
            conn.setConnectTimeout(conn_timeout); //連線逾時
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Success and error bodies are handled the same way as in doHttpPost.
            if (responseCode < 400) {  //無錯誤
                is = conn.getInputStream();
            } else if (responseCode >= 400){    //錯誤
                is = conn.getErrorStream();
            }
            response = readStreamByLine(is);
            Log.e("doPost result", response + "<<");
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    /**
     * 讀取網路資料
     *
     * @param inputStream 輸入源
     * @return 文字內容
     * @throws IOException
     */
    public static String readStreamByLine(InputStream inputStream) throws IOException {
        // A null stream, for example from a bodiless error response, yields an empty string.
        if (inputStream == null) return "";
        // No charset is given, so bytes are decoded with the platform default.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer sbBuffer = new StringBuffer();
        String line;
        // readLine strips line terminators, so lines are joined with no separator: "a\nb\n"
        // becomes "ab".
        while ((line = bufferedReader.readLine()) != null) {
            sbBuffer.append(line);
        }
        if (inputStream != null) {
            inputStream.close();
        }
        bufferedReader.close();
        return sbBuffer.toString();
    }

    /**
     * 使用自行 SSL 產生器 (限定可用的安全連線協定與加密套件)
     */
    private static class SSLSocketFactoryEx extends SSLSocketFactory {

        /** SSL SOCKET 產生器 */
        private SSLContext m_ctx;

        /** SSL 安全連線協定 */
        private String[] m_protocols;
        /** SSL 安全連線碼 */
        private String[] m_ciphers;

        /** 建構子 (使用系統預設的憑證驗證) */
        public SSLSocketFactoryEx() throws NoSuchAlgorithmException, KeyManagementException {
            // Null key and trust managers make SSLContext.init use the platform defaults.
            initSSLSocketFactoryEx(null, null, new SecureRandom());
        }

        /** 建構子 */
        public SSLSocketFactoryEx(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws NoSuchAlgorithmException, KeyManagementException {
            initSSLSocketFactoryEx(km, tm, random);
        }

        /** 建構子 */
        public SSLSocketFactoryEx(SSLContext context) throws NoSuchAlgorithmException, KeyManagementException {
            // The given context must already be initialized, otherwise the getSocketFactory call
            // in GetCipherList throws.
            initSSLSocketFactoryEx(context);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Default and supported cipher suites are the same filtered list, so clients never see
            // suites outside the preferred set.
            return m_ciphers;
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return m_ciphers;
        }

        public String[] getDefaultProtocols() {
            return m_protocols;
        }

        public String[] getSupportedProtocols() {
            return m_protocols;
        }

        @Override
        public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
            // Every createSocket overload builds the socket from the context's own factory and
            // then applies both filtered lists, so any new overload must do the same.
            SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(socket, s, i, flag);
            ss.setEnabledProtocols(m_protocols);
            ss.setEnabledCipherSuites(m_ciphers);
            return ss;
        }

        @Override
        public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1, int j) throws IOException {
            SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(inaddr, i, inaddr1, j);
            ss.setEnabledProtocols(m_protocols);
            ss.setEnabledCipherSuites(m_ciphers);
            return ss;
        }

        @Override
        public Socket createSocket(String s, int i, InetAddress inaddr, int j) throws IOException {
            SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(s, i, inaddr, j);
            ss.setEnabledProtocols(m_protocols);
            ss.setEnabledCipherSuites(m_ciphers);
            return ss;
        }

        @Override
        public Socket createSocket(InetAddress inaddr, int i) throws IOException {
            SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(inaddr, i);
            ss.setEnabledProtocols(m_protocols);
            ss.setEnabledCipherSuites(m_ciphers);
            return ss;
        }

        @Override
        public Socket createSocket(String s, int i) throws IOException {
            SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(s, i);
            ss.setEnabledProtocols(m_protocols);
            ss.setEnabledCipherSuites(m_ciphers);
            return ss;
        }

        /** SSL 初始化動作 */
        private void initSSLSocketFactoryEx(KeyManager[] km, TrustManager[] tm,
                                            SecureRandom random) throws NoSuchAlgorithmException,
                KeyManagementException {
            // m_ctx must be set before the two list builders run, because both query its socket
            // factory.
            m_ctx = SSLContext.getInstance("TLS");
            m_ctx.init(km, tm, random);
            m_protocols = GetProtocolList();
            m_ciphers = GetCipherList();
        }

        /** SSL 初始化動作 */
        private void initSSLSocketFactoryEx(SSLContext context) throws NoSuchAlgorithmException, KeyManagementException {
            m_ctx = context;
            m_protocols = GetProtocolList();
            m_ciphers = GetCipherList();
        }

        protected String[] GetProtocolList() {
            // The result keeps this order, filtered to what the platform supports.
            String[] preferredProtocols = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
            String[] availableProtocols = null;
            SSLSocket socket = null;
            try {
                // An unconnected socket is enough to ask for the supported protocols; it is closed
                // in the finally block.
                socket = (SSLSocket) m_ctx.getSocketFactory().createSocket();
                availableProtocols = socket.getSupportedProtocols();
                // Sorting is required for the binary searches below.
                Arrays.sort(availableProtocols);
            } catch (Exception e) {
                // If the query fails, the list falls back to TLSv1 alone.
                return new String[]{"TLSv1"};
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            List aa = new ArrayList();
            // Example: if the platform supports only TLSv1.2 and TLSv1.3, the result is
            // {"TLSv1.2", "TLSv1.3"}; if nothing matches, the array is empty.
            for (int i = 0; i < preferredProtocols.length; i++) {
                int idx = Arrays.binarySearch(availableProtocols, preferredProtocols[i]);
                if (idx >= 0) aa.add(preferredProtocols[i]);
            }
            return (String[]) aa.toArray(new String[0]);
        }

        protected String[] GetCipherList() {
            // Listed in order of preference; only suites the context supports are kept, in this
            // order.
            String[] preferredCiphers = {
                    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",  /* 0xC0 0x28 */
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",  /* 0xC0 0x27 */
                    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",     /* 0xC0 0x14 */
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",     /* 0xC0 0x13 */
                    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",/* 0xC0 0x24 */
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",/* 0xC0 0x23 */
                    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",   /* 0xC0 0x0A */
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",   /* 0xC0 0x09 */
                    "TLS_RSA_WITH_AES_256_GCM_SHA384",        /* 0x00 0x9D */
                    "TLS_RSA_WITH_AES_128_GCM_SHA256",        /* 0x00 0x9C */
                    "TLS_RSA_WITH_AES_256_CBC_SHA256",        /* 0x00 0x3D */
                    "TLS_RSA_WITH_AES_128_CBC_SHA256",        /* 0x00 0x3C */
                    "TLS_RSA_WITH_AES_256_CBC_SHA",           /* 0x00 0x35 */
                    "TLS_RSA_WITH_AES_128_CBC_SHA",           /* 0x00 0x2F */
                    "TLS_RSA_WITH_3DES_EDE_CBC_SHA",          /* 0x00 0x0A */
            };
            String[] availableCiphers = m_ctx.getSocketFactory().getSupportedCipherSuites();
            // Sorted so that binarySearch gives correct answers.
            Arrays.sort(availableCiphers);
            List aa = new ArrayList();
            for (int i = 0; i < preferredCiphers.length; i++) {
                int idx = Arrays.binarySearch(availableCiphers, preferredCiphers[i]);
                if (idx >= 0) aa.add(preferredCiphers[i]);
            }
            // The filtered array is what the sockets get through setEnabledCipherSuites and what
            // both cipher-suite getters return.
            return (String[]) aa.toArray(new String[0]);
        }

    }

}
