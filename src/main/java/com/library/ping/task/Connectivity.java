/*
 * Tells whether a network is active, rates the active connection, and makes the raw network calls
 * PingTask uses. Rating first picks a five-level ConnQuality from the Wi-Fi link speed or the
 * mobile subtype, then getQuality folds it into the three-state Quality that callers see. execPing
 * runs a single system ping on a worker thread and times it. The doGet overloads send an HTTP GET
 * and pass the body or error body to readStreamByLine. All of Connectivity's own methods are
 * static and share no state.
 */
package com.library.ping.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import com.library.common.ConnUtils;

import org.apache.http.conn.ConnectTimeoutException;

public class Connectivity {

	// from android.telephony.TelephonyManager
	public static final int NETWORK_TYPE_IDEN = 11;
	
	public static final int NETWORK_TYPE_EVDO_B = 12;
	
	public static final int NETWORK_TYPE_LTE = 13;
	
	public static final int NETWORK_TYPE_EHRPD = 14;
	
	public static final int NETWORK_TYPE_HSPAP = 15;
	
	/**
	 * True only when a network is active and fully connected; one still connecting gives false.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
	
	/**
	 * Looser than isConnected: an active network in the CONNECTING state also counts, so this can
	 * be true while the link is still being set up.
	 */
	public static boolean isInternetOn(Context context) {
		
		ConnectivityManager connec =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// ARE WE CONNECTED TO THE NET
		NetworkInfo info = connec.getActiveNetworkInfo(); 
		if (info == null)
			return false;
		
		if (info.getState() == NetworkInfo.State.CONNECTED
				|| info.getState() == NetworkInfo.State.CONNECTING) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * POOR and MODERATE become BUSY, GOOD and EXCELLENT become OK, and UNKNOWN becomes NONE.
	 */
	private static Quality getQuality(ConnQuality connQuality) {
		Quality retQlt = Quality.NONE;
		switch (connQuality) {
			case POOR:
				retQlt = Quality.BUSY;
				break;
			case MODERATE:
				retQlt = Quality.BUSY;
				break;
			case GOOD:
				retQlt = Quality.OK;
				break;
			case EXCELLENT:
				retQlt = Quality.OK;
				break;
			case UNKNOWN:
				retQlt = Quality.NONE;
				break;
			default:
				retQlt = Quality.NONE;
				break;
		}
		
		return retQlt;
	}

	/**
	 * Bands are half-open, so 150 is MODERATE and 2000 or more is EXCELLENT. A negative rate
	 * matches no band and gives NONE: a 54 Mbps link arrives as 54000 and gives OK, while a link
	 * speed of -1 arrives as -1000 and gives NONE.
	 */
	private static Quality getConnQualityByKbps(double kbps) {
		
		if (kbps >= Double.parseDouble("0")		&& kbps < Double.parseDouble("150"))
			return getQuality(ConnQuality.POOR);
		if (kbps >= Double.parseDouble("150")	&& kbps < Double.parseDouble("550"))
			return getQuality(ConnQuality.MODERATE);
		if (kbps >= Double.parseDouble("550")	&& kbps < Double.parseDouble("2000"))
			return getQuality(ConnQuality.GOOD);
		if (kbps >= Double.parseDouble("2000"))
			return getQuality(ConnQuality.EXCELLENT);
		
		return getQuality(ConnQuality.UNKNOWN);
	}
	
	/**
	 * Rates a mobile link by its radio subtype alone: GPRS, iDEN, EDGE, CDMA and 1xRTT give BUSY,
	 * the other listed types give OK, and unknown or unlisted codes give NONE.
	 */
	@SuppressWarnings("deprecation")
	private static Quality getConnQualityByNetworkType(int networkType) {
		
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return getQuality(ConnQuality.UNKNOWN);
					
			// group 1
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return getQuality(ConnQuality.POOR);
			case NETWORK_TYPE_IDEN:
				return getQuality(ConnQuality.POOR);
					
			// group 2
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return getQuality(ConnQuality.POOR);
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return getQuality(ConnQuality.POOR);
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return getQuality(ConnQuality.POOR);		
		
			// group 3
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return getQuality(ConnQuality.EXCELLENT);
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return getQuality(ConnQuality.GOOD);
			case NETWORK_TYPE_EHRPD:
				return getQuality(ConnQuality.EXCELLENT);
					
			// group 4 
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return getQuality(ConnQuality.GOOD);
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return getQuality(ConnQuality.EXCELLENT);
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return getQuality(ConnQuality.EXCELLENT);
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return getQuality(ConnQuality.GOOD);
			case NETWORK_TYPE_EVDO_B:
				return getQuality(ConnQuality.EXCELLENT);
			case NETWORK_TYPE_HSPAP:
				return getQuality(ConnQuality.EXCELLENT);
			case NETWORK_TYPE_LTE: // 13
				return getQuality(ConnQuality.EXCELLENT);
							
			default:
				return getQuality(ConnQuality.UNKNOWN);
		}
	}

	/**
	 * Gives NONE when no network is active, when Wi-Fi info is missing, or when the network is
	 * neither Wi-Fi nor mobile. For Wi-Fi, an 11 Mbps link becomes 11000 kbps and rates OK.
	 */
	public static Quality getConnQuality(Context context) {
		Quality quality = Quality.NONE;

		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
			return getQuality(ConnQuality.UNKNOWN);

		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null)
				return getQuality(ConnQuality.UNKNOWN);
			
			// link speed is in Mbps
			quality = getConnQualityByKbps(wifiInfo.getLinkSpeed()*1000);
		} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			quality = getConnQualityByNetworkType(netInfo.getSubtype());
		} else {
			quality = getQuality(ConnQuality.UNKNOWN);
		}

		return quality;
	}
	
	/**
	 * Returns the elapsed milliseconds of one ping, timed from before the process starts, or -1 on
	 * a failed ping, a timeout, an interrupt, or a command that cannot run. The worker thread
	 * blocks on the process so this thread can bound the wait with join.
	 */
	public static long execPing(final Context ctx, final String targetIp) {
		long timePings = System.currentTimeMillis();
		long timePingf = -1;
		try {
			final Process process = Runtime.getRuntime().exec("ping -c 1 " + targetIp);
			WorkerThread thread = new WorkerThread(process);
			
			thread.start();
			try {
				thread.join(3000); // ping 3s
				// exit stays null while the process is still running after the wait; a non-zero
				// code means the ping failed.
				if (thread.exit != null){
					if (thread.exit.intValue() == 0) {
						timePingf = System.currentTimeMillis() - timePings;
						Log.e("time of ping", "伺服器正常");
					} else {
						Log.e("time of ping", "伺服器異常");
					}
				} else {
					Log.e("time of ping", "伺服器異常");
				}
			} catch (InterruptedException e) {
				// Stops the worker and restores this thread's interrupt flag for callers.
				thread.interrupt();
				Thread.currentThread().interrupt();
				Log.e("time of ping", "伺服器異常");
			} finally {
				// Runs on every path, ending a ping still running after the wait.
				process.destroy();
			}
		} catch (Exception e) {
			Log.e("time of ping", "系統異常");
		}
		return timePingf;
	}
	
	/**
	 * Blocks on the ping process and records its exit code; if interrupted first, exit stays null.
	 */
	private static class WorkerThread extends Thread {
		private final Process process;
		private Integer exit;

		private WorkerThread(Process process) {
			this.process = process;
		}

		public void run() {
			try {
				exit = process.waitFor();
			} catch (InterruptedException ignore) {
				return;
			}
		}
	}
	
	/**
	 * GET with a 10 s read and 15 s connect timeout. Codes below 400 read the input stream and the
	 * rest read the error stream, so an error response still returns its text, or an empty string
	 * if there is none. Exceptions reach the caller, and the connection is disconnected on every
	 * path.
	 */
	public static String doGet(String url)
		throws Exception, ConnectTimeoutException, SocketTimeoutException {

		HttpURLConnection con = null;
		InputStream is = null;

	    try {
	        con = (HttpURLConnection) new URL(ConnUtils.toServer(url)).openConnection();
	        con.setReadTimeout(10000 /*milliseconds*/);
	        con.setConnectTimeout(15000 /* milliseconds */);
	        con.setRequestMethod("GET");
	        con.setDoInput(true);

	        // Starts the query
	        con.connect();
	        int responseCode = con.getResponseCode();
	        Log.e("doGet responseCode", responseCode + "");
	        if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
	        	is = con.getInputStream();
	        } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
	        	is = con.getErrorStream();
	        }
	        String contentAsString = readStreamByLine(is);
	        return contentAsString;
	        
	    } finally {
	        if (con != null)
	            con.disconnect();
	    }
	}
	
	/**
	 * Like the one-argument doGet, but the caller supplies both timeouts in milliseconds; under
	 * HttpURLConnection, zero means no limit.
	 */
	public static String doGet(String url, int readTimeout, int connTimeout)
			throws Exception, ConnectTimeoutException, SocketTimeoutException {

			HttpURLConnection con = null;
			InputStream is = null;

		    try {
		        con = (HttpURLConnection) new URL(ConnUtils.toServer(url)).openConnection();
		        con.setReadTimeout(readTimeout /*milliseconds*/);
		        con.setConnectTimeout(connTimeout /* milliseconds */);
		        con.setRequestMethod("GET");
		        con.setDoInput(true);

		        // Starts the query
		        con.connect();
		        int responseCode = con.getResponseCode();
		        Log.e("doGet responseCode", responseCode + "");
		        if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
		        	is = con.getInputStream();
		        } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
		        	is = con.getErrorStream();
		        }
		        String contentAsString = readStreamByLine(is);
		        return contentAsString;
		        
		    } finally {
		        if (con != null)
		            con.disconnect();
		    }
	}

	/**
	 * A null stream gives an empty string. Lines are joined without their terminators, so
	 * "ok\nlive" becomes "oklive"; bytes are decoded with the platform default charset.
	 */
	public static String readStreamByLine(InputStream is) throws IOException {
		
        if (is == null)
        	return "";

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line;

        while ((line = br.readLine()) != null) {
            buffer.append(line);
        }
        
		if (is != null)
			is.close();
		
		br.close();
   
        return buffer.toString();
	}
}
