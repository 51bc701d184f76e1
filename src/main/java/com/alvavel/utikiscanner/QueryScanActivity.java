/*
 * Shows a web page in a WebView, with the caller's "url" extra extended by a query carrying the
 * stored login's bf_code and authentication token. Each page start opens a spinner dialog and arms
 * a timeout of timeoutMillis; page finish, onStop or the next page start disarms it. Links whose
 * URL contains either of two host strings stay in the WebView, and all others go to an external
 * viewer. Back either closes the activity or reloads the first URL. On destroy the dialog is
 * dismissed and cookies, cache and history are cleared.
 */
package com.alvavel.utikiscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.library.decode.item.LoginData;
import com.library.ping.task.Connectivity;

public class QueryScanActivity extends AppCompatActivity {

    private ProgressDialog alert;
    private Context context;
    /**
     * Sampled once in onCreate; it is not refreshed if connectivity changes while the page is
     * open.
     */
    private boolean isConnected;
    private WebView webView;
    private String orgUrl;
    private ImageView left;

    /**
     * 20 * 1000 = 20000 ms, so a page that is still under 100% progress 20 seconds after it
     * started is stopped.
     */
    public static int timeoutMillis = 20 * 1000;//20 second
    /**
     * Bound to the main thread's looper because it is created with the activity, so the timeout
     * runnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the latest timeout, which is why removeTimeout runs before a new one is created;
     * otherwise an older timeout could fire against a later load.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        context = this;
        isConnected = Connectivity.isInternetOn(this);
        webView = findViewById(R.id.webview);
        // getuser returns either an empty string or a query beginning with "?", so the caller's
        // url is expected to carry no query of its own.
        orgUrl = getIntent().getStringExtra("url") + getuser() ;
        // Log only the base url; the query carries the authentication token
        Log.e("orgUrl", getIntent().getStringExtra("url") + "");
        WebSettings setting = webView.getSettings();
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        setting.setJavaScriptEnabled(true);               //設定是否支援JavaScript
        setting.setSavePassword(false);                   //設定是否儲存密碼
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(mWebviewclient);
        webView.loadUrl(orgUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
    }

    private WebViewClient mWebviewclient = new WebViewClient() {

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            show(getString(R.string.data_lodding));
            // Stop loading and report a timeout if the page is still incomplete; an earlier
            // load's pending timeout is dropped first
            removeTimeout();
            runnable = new Runnable() {
                public void run() {
                    if (view.getProgress() < 100) {
                        view.stopLoading();
                        close();
                        myToast(getResources().getString(R.string.timeout));
                    }
                }
            };
            handler.postDelayed(runnable, timeoutMillis);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
            removeTimeout();
            close();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
            handler.cancel();// Reject invalid SSL certificates
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // While offline, every resource request replaces the page content with the no-network
            // HTML string from resources.
            if (!isConnected) {
                myToast(getResources().getString(R.string.no_network_connection));
                view.loadDataWithBaseURL(null, getResources().getString(R.string.nonet), "text/html", "utf-8", null);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("web onReceivedError", errorCode + " " + description + " " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("web shouldOverrideUrl", "" + url);
            if(url.contains("203.0.113.10") || url.contains("portal.example")){
                webView.loadUrl(url);
            }else{
                outweb(url);
            }
            // Returning true stops the WebView from loading the URL on its own. Matching URLs are
            // loaded explicitly in the same WebView, and the rest open through an ACTION_VIEW
            // intent.
            return true;
        }
    };

    /**
     * Builds the query from the stored user, for example bf_code "A1" and token "t9" give
     * "?bf_code=A1&authentication=t9"; with no stored user it returns "" and the URL is loaded
     * unchanged.
     */
    private String getuser(){
        LoginData user = new LoginData(context);
        if (user.getUser() == null) return "";
        String bf_code = user.getUser().getBf_code();
        String token_id = user.getUser().getInterface_token_id();
        String uri = "?"
                +"bf_code="+ bf_code
                +"&authentication="+ token_id;
        return uri;
    }

    /**
     * The match ignores case. On that page back closes the activity; anywhere else, including a
     * null URL, it reloads orgUrl instead of stepping back through history.
     */
    private void goback() {
        if (webView.getUrl() != null && webView.getUrl().toUpperCase().trim().contains("UTK_APP6160_.aspx".toUpperCase())) {
            finish();
        }else{
            webView.loadUrl(orgUrl);
        }
    }

    private void myToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void clearCache(){
        webView.clearCache(true);
        webView.clearHistory();
    }

    /**
     * On API 22 and later cookies are removed asynchronously and then flushed to storage. Older
     * versions go through the CookieSyncManager start, remove, stop and sync sequence.
     */
    public static void clearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Log.e("clearCookies", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            Log.e("clearCookies", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Leaves the choice of handling app to the system.
     */
    private void outweb(String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the activity is finishing, close() returns at once, so the dialog is dismissed here.
        if (alert != null)
            alert.dismiss();
        close();
        clearCookies(this);
        clearCache();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goback();
        }
        // Back is routed to goback, and false is returned for every key, back included.
        return false;
    }

    /**
     * A dialog is created only when none is open, so a second page start during a load keeps the
     * first dialog and its message.
     */
    private void show(String message){
        if (isFinishing()) return;
        if(alert==null){
            alert = new ProgressDialog(this);
            alert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            alert.setMessage(message);
            alert.show();
            alert.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Setting alert to null lets the next show create a fresh dialog.
     */
    private void close(){
        if (isFinishing()) return;
        if(alert!=null){
            alert.dismiss();
            alert=null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the timeout here means a load still running when the activity leaves the screen
        // is not stopped by it.
        removeTimeout();
    }

    private void removeTimeout(){
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

}
