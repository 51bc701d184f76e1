/*
 * Runs one connectivity check on its own looper thread and reports the result to the UI. It rates
 * the local network through Connectivity, times a GET whose body must contain "live", and maps
 * that time to a Quality. Both results are folded (BUSY counts as OK) into integers kept in
 * SysPrefer. A log line is written on the first run, which a blank log file marks, or when either
 * stored value changes. The listener is then called on the UI thread, so the context must be an
 * Activity.
 */
package com.library.ping.task;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.library.common.SysPrefer;
import com.library.common.Utils;
import com.library.log.LogSta;
import com.library.log.SaveLog;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class PingTask extends HandlerThread {

	public static final String NET_RESULT = "net_result";
	public static final String SERVER_RESULT = "server_result";
	
	private Context ctx;
	
	private String strActivity;
	
	// request is abandoned after this timeout
	private int forceTimeout = 10; // 10s
	
	/**
	 * Used for both the read and the connect timeout, in milliseconds, so each phase may take it
	 * in full.
	 */
	private int timeout = 10000; // 10s
	
	/**
	 * Successful responses faster than this many milliseconds rate OK; slower ones rate BUSY.
	 */
	private int pingBusyTimout = 3000; // 3s
	
	private PingTaskListener callback;
	
	public PingTask(String name, Context context) {
		super(name);
		
		this.ctx = context;
		strActivity = name;
	}
	
	public void setCallback(PingTaskListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Runs once on this thread after start(), which keeps the blocking network calls off the UI
	 * thread. saveLog reads the preferences back, so they must be written before it runs.
	 */
	@Override
	public void onLooperPrepared() {
		System.gc();
		
		final Quality netQuality = Connectivity.getConnQuality(ctx);
		
		long pingMillis = getUrlWithTimeout("https://status.example/detect.aspx?" + Utils.getTxNoKeyPair(ctx));
		final Quality pingQuality = getPingQuality(pingMillis);

		if (SaveLog.isFileBlank(SaveLog.getFileName())) {
			// first time app start but not change status
			int currNetQlt = netQuality == Quality.BUSY ? Quality.OK.getVal()	// network busy take it as network ok
												: netQuality.getVal();
			SysPrefer.setCurrNetQuality(ctx, currNetQlt);
			
			int currPingQlt = pingQuality == Quality.BUSY ? Quality.OK.getVal()	// server busy take it as server ok
													: pingQuality.getVal();
			SysPrefer.setCurrPingQuality(ctx, currPingQlt);
			
			saveLog(true);
		} else if (isStatusChange(netQuality, pingQuality)) {
			saveLog(false);
		}
		
		((Activity)ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener gets the unfolded qualities, so it can still show BUSY even though
				// stored and logged values treat BUSY as OK.
				if (callback != null) {
					callback.onPingTaskFinished(netQuality, pingQuality);
				}
			}
		});
		
	}
	
	
	/**
	 * Stores the new folded pair and returns true only when either value differs. A stored net 0
	 * (OK) with a current BUSY folds to 0 and is no change; a stored ping 0 with a current NONE
	 * (2) is a change.
	 */
	private boolean isStatusChange(Quality netQuality, Quality pingQuality) {
		
		int currNetQualityInPrefer	= SysPrefer.getCurrNetQuality(ctx);
		int currPingQualityInPrefer = SysPrefer.getCurrPingQuality(ctx);
		
		// network busy take it as network ok
		int currentNetQuality 		= netQuality == Quality.BUSY ? Quality.OK.getVal() : netQuality.getVal();
		int currentPingQuality		= pingQuality == Quality.BUSY ? Quality.OK.getVal() : pingQuality.getVal();
		
		if (currNetQualityInPrefer == currentNetQuality &&
			currPingQualityInPrefer == currentPingQuality)
			return false;
		
		// write to sharedpreference
		SysPrefer.setCurrNetQuality(ctx, currentNetQuality);
		SysPrefer.setCurrPingQuality(ctx, currentPingQuality);
		
		return true;
	}

	/**
	 * Logs the stored values, not the latest measurements. A stored int that matches no Quality
	 * gives UNKNOW and keeps the NONE defaults. With isFirst, a UUID and colon-free MAC line comes
	 * first.
	 */
	public void saveLog(boolean isFirst) {
		
		int currNetQualityInPrefer	= SysPrefer.getCurrNetQuality(ctx);
		int currPingQualityInPrefer = SysPrefer.getCurrPingQuality(ctx);
		
		LogSta NetLogSts = LogSta.NET_NONE;
		LogSta PingLogSts = LogSta.SERVER_NONE;
		
		switch (Quality.getQuality(currNetQualityInPrefer)) {
        case OK:
        	NetLogSts = LogSta.NET_OK;
            break;
        case BUSY: // network busy take it as network ok
        	NetLogSts = LogSta.NET_OK;
            break;
        case NONE:
        	NetLogSts = LogSta.NET_NONE;
            break;
        default:
            break;
		}
        
		switch (Quality.getQuality(currPingQualityInPrefer)) {
	        case OK:
	        	PingLogSts = LogSta.SERVER_OK;
	            break;
	        case BUSY:
	        	PingLogSts = LogSta.SERVER_OK; // server busy take it as server ok
	            break;
	        case NONE:
	        	PingLogSts = LogSta.SERVER_NONE;
	            break;
	        default:
	            break;
		}
	        
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		SaveLog.write((isFirst ? "UUID:" + Utils.getUUID(ctx) + ", MAC:" + Utils.getMacAddress(ctx).replace(":", "") + "\n" : "") + 
				df.format(new Date()) + " net " + NetLogSts.getVal() + ", server " + PingLogSts.getVal(), false);
	}
	
	/**
	 * Like getUrlWithTimeout, but with fixed 5 s timeouts and no outer limit.
	 */
	private long detectServer(String serverUrl) {
		String retStr = "";
		long timePings = System.currentTimeMillis();
		long pingMillis = -1;

		try {
			retStr = Connectivity.doGet(serverUrl, 5000, 5000);
			if (retStr.toLowerCase().contains("live")) {
				pingMillis = System.currentTimeMillis()-timePings;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Log.e("ConnectTimeoutException", "ConnectTimeoutException");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Log.e("SocketTimeoutException", "SocketTimeoutException");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "Exception");
		}
		
		return pingMillis;
	}
	
	/**
	 * future.get gives up after forceTimeout seconds even if the connection timeouts have not
	 * fired, and shutdownNow interrupts the worker. The clock starts after submit, so an 800 ms
	 * reply gives 800; any failure or a body without "live" gives -1.
	 */
	private long getUrlWithTimeout(final String strUrl) {
		ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
		Callable<String> task = new Callable<String>() {
			String strPrivUrl = strUrl;
			
		   public String call() throws Exception {
			   return Connectivity.doGet(strPrivUrl, timeout, timeout).toLowerCase();
		   }
		};
		Future<String> future = executor.submit(task);
		
		long timePings = System.currentTimeMillis();
		long pingMillis = -1;
		try { 
			String retStr = future.get(forceTimeout, TimeUnit.SECONDS);
			if (retStr.contains("live")) {
				pingMillis = System.currentTimeMillis()-timePings;
			}
		} catch (InterruptedException e) { 
			e.printStackTrace();
		} catch (ExecutionException e) { 
			e.printStackTrace();
		} catch (TimeoutException e) { 
			e.printStackTrace();
		} finally {
			executor.shutdownNow();
		}
		
		return pingMillis;
	}

	/**
	 * With the 3000 ms limit, 2999 gives OK and 3000 gives BUSY.
	 */
	private Quality getPingQuality(long pingMillis) {
		if (pingMillis == -1) {
			return Quality.NONE;
		} else if (pingMillis < pingBusyTimout) {
			return Quality.OK;
		} else {
			return Quality.BUSY;
		}
	}
	
	/**
	 * getIdentifier returns 0 when no drawable has that name; UNKNOW also gives 0.
	 */
	public static int getResId(Context context, Quality.TYPE type, Quality quality) {

		switch (quality) {
			case OK:	
						if (type == Quality.TYPE.NET)
							return context.getResources().getIdentifier("wifi_ok", "drawable", "com.alvavel.utikiscanner");
						else if (type == Quality.TYPE.SERVER)
							return context.getResources().getIdentifier("server_ok", "drawable", "com.alvavel.utikiscanner");
			case BUSY:	
			{	
						if (type == Quality.TYPE.NET)
							return context.getResources().getIdentifier("wifi_busy", "drawable", "com.alvavel.utikiscanner");
						else if (type == Quality.TYPE.SERVER)
							return context.getResources().getIdentifier("server_busy", "drawable", "com.alvavel.utikiscanner");
			}
			case NONE:	
			{
						if (type == Quality.TYPE.NET)
							return context.getResources().getIdentifier("wifi_none", "drawable", "com.alvavel.utikiscanner");
						else if (type == Quality.TYPE.SERVER)
							return context.getResources().getIdentifier("server_none", "drawable", "com.alvavel.utikiscanner");
			}
			default:	
			{		
						return 0;
			}
		}
	} 

	public interface PingTaskListener {
		void onPingTaskFinished(Quality netQuality, Quality serverQuality);
	} 
}
