/*
 * Helpers that load HTML strings into WebViews, build such HTML, and clear WebView state, cookies
 * and a URL history kept by the caller. The setContent variants and setNoPaddingContent pass or
 * wrap content, then load it with loadDataWithBaseURL using a null base URL and UTF-8. They also
 * make the background transparent and enable JavaScript. getHtml and getTestHtml return the markup
 * instead of loading it. canGoBack and hasHisPage treat the caller's list as a stack of visited
 * URLs whose last entry is the current page.
 */
package com.alvavel.utikiscanner.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.List;

public class WebviewUtil {

	public static void setContent(WebView webView, String Content) {
		// Content is loaded as given, so it must already be complete HTML or a fragment the
		// WebView can render.
		webView.loadDataWithBaseURL(null, Content, "text/html", "utf-8", null);
		// Color value 0 is fully transparent, so the parent layout shows behind the page.
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * LineHeight is a percentage, so 150 gives "line-height:150%".
	 */
	public static void setContent(WebView webView, boolean isLongPadding, String Content, int LineHeight) {
		// Only this overload returns quietly on a null WebView.
		if (webView == null) {
			return;
		}

		StringBuffer data = new StringBuffer();
		data.append("<html>");
		data.append("<head>");
		data.append("</head>");

		// Long padding keeps the browser's default body margin; otherwise margin and padding are
		// set to zero.
		if (isLongPadding) {
			data.append("<body style=\"line-height:" + LineHeight + "%\">");
		} else {
			data.append("<body style=\"margin: 0; padding: 0; line-height:" + LineHeight + "%\">"); //所有留白都改設定為零
		}

		data.append(Content);
		data.append("</body>");
		data.append("</html>");

		webView.loadDataWithBaseURL(null, data.toString(), "text/html", "utf-8", null);
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Behaves the same as the two-argument setContent.
	 */
	public static void setPerforContent(WebView webView, String Content) {
		webView.loadDataWithBaseURL(null, Content, "text/html", "utf-8", null);
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Builds the same body as setContent but returns the markup and wraps the content in a font
	 * tag. html_color is inserted verbatim, for example "#FF0000".
	 */
	public static String getHtml(boolean isLongPadding, String Content, int LineHeight, String html_color) {
		StringBuffer data = new StringBuffer();
		data.append("<html>");
		data.append("<head>");
		data.append("</head>");

		if (isLongPadding) {
			data.append("<body style=\"line-height:" + LineHeight + "%\">");
		} else {
			data.append("<body style=\"margin: 0; padding: 0; line-height:" + LineHeight + "%\">"); //所有留白都改設定為零
		}

		data.append("<font color=\"" + html_color + "\">");
		data.append(Content);
		data.append("</font>");

		data.append("</body>");
		data.append("</html>");

		return data.toString();
	}

	public static String getTestHtml(boolean isLongPadding, String Content, int LineHeight, String html_color) {
		StringBuffer data = new StringBuffer();
		data.append("<html>");
		data.append("<head>");
		data.append("</head>");

		if (isLongPadding) {
			data.append("<body style=\"line-height:" + LineHeight + "%\">");
		} else {
			data.append("<body style=\"margin: 0; padding: 0; line-height:" + LineHeight + "%\">"); //所有留白都改設定為零
		}

		data.append("<font color=\"" + html_color + "\">");
		// The Content argument is overwritten with a fixed iframe, so the caller's content never
		// appears in the result.
		Content = "<iframe style='max-width:100%;height: auto;' width='683' height='319' src='https://www.youtube.com/embed/hLBLsYYJjM4?theme=dark&autohide=1&modestbranding=1&showinfo=0&autoplay=1' frameborder='0' gesture='media' allowfullscreen></iframe>" ;
		data.append(Content);
		data.append("</font>");

		data.append("</body>");
		data.append("</html>");

		return data.toString();
	}


	public static void setNoPaddingContent(WebView webView, String Content) {
		StringBuffer data = new StringBuffer();
		data.append("<html>");
		data.append("<head>");
		data.append("</head>");
		// Unlike setContent, this body sets no line height.
		data.append("<body style=\"margin: 0; padding: 0\">");
		data.append(Content);
		data.append("</body>");
		data.append("</html>");

		webView.loadDataWithBaseURL(null, data.toString(), "text/html", "utf-8", null);
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	public static void setScale(Activity activity, WebView webView) {
		// The initial scale is given in percent, so 80 shows the page at 80 percent of its normal
		// size.
		webView.setInitialScale(80);
	}

	public static void setZoomControl(WebView webView) {
		// Overview mode combined with a wide viewport fits a wide page to the screen width, and
		// built-in zoom lets the user pinch to zoom.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
	}


	/**
	 * 清除webView的緩存
	 */
	public static void clear(Context context, WebView webView) {
		// Cookies are cleared through the app-wide CookieManager, while the cache and history
		// belong only to this WebView.
		clearCookies(context);
		clearCache(webView);
	}

	//清除緩存與歷史紀錄
	public static void clearCache(WebView webView) {
		// Passing true also deletes disk-cached files, not only the in-memory cache.
		webView.clearCache(true);
		webView.clearHistory();
	}

	@TargetApi(22)
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {
		// From API 22 CookieManager removes cookies and flushes them directly. Below that level,
		// CookieSyncManager must wrap the removal and sync it so that it persists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.e("clearCookies", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
			// With a null callback, flush runs without waiting for the removal result.
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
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

	public static void clearWebViewResource(WebView webView) {
		if(webView != null) {
			try {
				// Detaches the view from its parent before destroy so that a WebView still in the
				// view hierarchy is not destroyed.
				webView.removeAllViews();
				ViewGroup parent = (ViewGroup) webView.getParent();
				if(parent != null) {
					parent.removeView(webView);
				}
				webView.setTag(null);
				webView.clearHistory();
				webView.destroy();
			} catch (Exception e) {
				// Failures are logged and swallowed, so teardown never throws to the caller.
				Log.e("clearWebViewResource", "" + e);
			}
		}
	}

	public static boolean canGoBack(WebView webView, List<String> searchHistory) {
		Log.e("canGoBack", "!!!!!!!!");
		boolean canGo = false;
		// The last entry is the current page, so at least two entries are needed to go back.
		if (searchHistory != null && searchHistory.size() > 0) {
			if (searchHistory.size() == 1) {
				Log.e("canGoBack", "searchHistory.size() == 1");
			} else {
				canGo = true;
				Log.e("canGoBack", searchHistory.get(searchHistory.size() - 2));
				// For example, [a, b, c] loads b and removes c, leaving [a, b] with b current
				// again.
				webView.loadUrl(searchHistory.get(searchHistory.size() - 2));
				searchHistory.remove(searchHistory.size() - 1);
			}
		}
		return canGo;
	}

	/**
	 * Performs the same test as canGoBack but neither loads a page nor changes the list.
	 */
	public static boolean hasHisPage(WebView webView, List<String> searchHistory) {
		Log.e("canGoBack", "!!!!!!!!");
		boolean canGo = false;
		if (searchHistory != null && searchHistory.size() > 0) {
			if (searchHistory.size() == 1) {
				Log.e("canGoBack", "searchHistory.size() == 1");
			} else {
				canGo = true;
				Log.e("canGoBack", searchHistory.get(searchHistory.size() - 2));
			}
		}
		return canGo;
	}

}
