/*
 * Downloads each sound URL in turn on a worker thread into FileUtil.soundSDCardPath, pausing that
 * thread while dialogs on the UI thread wait for the user. pauseLock and isPaused form a gate:
 * onPause closes it, onResume opens it and wakes waiters, and onLock blocks while it is closed.
 * UI-thread click handlers write dwnSta and then open the gate, and the worker reads dwnSta once
 * it wakes. After the loop, one alert lists the saved file names. The context must be an Activity,
 * because all UI work goes through runOnUiThread.
 */
package com.alvavel.utikiscanner.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;

import com.alvavel.utikiscanner.R;
import com.library.common.ConnUtils;
import com.library.common.FileUtil;
import com.library.common.Utils;
import com.library.decode.item.MyAlertMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class DwnSoundRunnable implements Runnable{
	public enum DwnSta{
		OK,FAIL,RETRY,SKIP,CANCEL
	}

	private Context context;
	private ProgressDialog progDialog;
	private MyAlertMessage alert;
	private DwnSta dwnSta=DwnSta.OK;
	private ArrayList<String> soundList;
	private String curr_dwn_url="",fName="";
    /**
     * Zero-length array used only as the monitor object.
     */
    private byte[] pauseLock = new byte[0];
    /**
     * Read and written only while holding pauseLock.
     */
    private boolean isPaused = false;

	public DwnSoundRunnable(Context context,ProgressDialog progDialog,MyAlertMessage alert,ArrayList<String> soundList) {	
		this.context = context;
		this.progDialog = progDialog;
		this.alert=alert;
		this.soundList=soundList;
	}

    public void onPause(){
        synchronized (pauseLock){
            isPaused = true;
        }
    }

    public void onResume(){
        synchronized (pauseLock){
            isPaused = false;
            pauseLock.notifyAll();
        }
    }

    // blocks the download thread until onResume is called
    public void onLock(){
        synchronized (pauseLock){
            while (isPaused){
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

	@Override
	public void run() {
		if(soundList==null){
			return;
		}
		ArrayList<String> selectedName=new ArrayList<>();
		for (String url: soundList) {
            Log.e("DwnSoundRunnable",""+url);
			// The gate is closed before each download. doDwnSound reopens it on success; otherwise
			// a dialog click reopens it.
			onPause();
			showProgDialog(context);
			curr_dwn_url=url;
			// Stored in a field because doDwnSound and both alerts read it.
			fName = Utils.getLastPathSegment(url);
			DwnSta sta = doDwnSound(curr_dwn_url);
			dismissProgDialog();
			if (sta == DwnSta.OK) {
				selectedName.add(fName);
			}
			
			if (sta == DwnSta.CANCEL) {
				break;
			}
			
			// After a write failure, waits here until the alert is dismissed. After a success or
			// skip, the gate is already open and this returns at once.
			onLock();
		}
		String message = context.getString(R.string.dwnload_sound_finish_no);
		if (selectedName.size() > 0) {
			int size = selectedName.size();
			// Arrays.toString gives "[a.mp3, b.mp3]"; removing the brackets leaves "a.mp3, b.mp3".
			String names = Arrays.toString(selectedName.toArray(new String[size])).replaceAll("\\[|\\]", "");
			message = context.getString(R.string.dwnload_sound_finish) + ":\n" + names;
		}
		showAlert(context.getString(R.string.dwnload_sound), message, new OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	private DwnSta doDwnSound(String uri){
        InputStream in = null;
		
		try {
			// Each exception is only logged, leaving in null so the user is offered retry, skip or
			// cancel.
			in= ConnUtils.getInputStreamWithTimeout(uri);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		
		if(in == null){			
			dwnSta=showAlert();
			switch (dwnSta) {
			case RETRY:
				Log.e("doDwnSound","RETRY");
				onPause();
				// Closes the gate again before the nested attempt. Its result is not assigned, but
				// it reaches the caller through the dwnSta field returned below.
				doDwnSound(uri);
				break;
			case SKIP:
				Log.e("doDwnSound","SKIP");
				break;
			case CANCEL:
				Log.e("doDwnSound","CANCEL");
				break;
			default:
				break;
			}
		}else{
			// Checked before writing, so an older file with the same base name but another
			// extension is found, then deleted only after the new file is written successfully.
			FileUtil.FileInfo info = FileUtil.hasSameFileNameButDiffExtension(FileUtil.soundSDCardPath, fName);
			boolean isOk;
			
			isOk = FileUtil.isWriteStreamToFile(in, FileUtil.soundSDCardPath+fName);
				if(isOk){
					if(info.hasSameFileNameButDiffExtension){
						boolean isDeleted = FileUtil.isDeleted(FileUtil.soundSDCardPath+info.existFname);
						Log.e("DwnIsDeleted",""+isDeleted);
					}
					// Opens the gate so the onLock at the end of run's loop passes immediately.
					onResume();
					dwnSta=DwnSta.OK;
				}else{
					// Closes the gate and returns FAIL at once; run then blocks in onLock until
					// the alert's click reopens the gate.
					onPause();
					dwnSta=DwnSta.FAIL;
					showAlert(context.getString(R.string.dwnload_sound), fName + ": " + context.getString(R.string.write_sound_fail), new OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dwnSta=DwnSta.FAIL;
							onResume();
						}
					});	
				}
			}
		return dwnSta;
	}
	
	/**
	 * Posts a one-button alert to the UI thread and returns without waiting for it.
	 */
	private void showAlert(final String title,final String msg,final OnClickListener oMsg){
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.showalert(title,msg,oMsg,null,null,R.string.confirm,0,0);			
			}
		});
	}
	
	// asks the user to retry, skip or cancel and waits for the answer
	private DwnSta showAlert(){
		final String msg = fName + ": " + context.getString(R.string.upgrade_fail);

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.showalert(R.string.dwnload_sound, msg, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dwnSta=DwnSta.RETRY;
						onResume();
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dwnSta=DwnSta.SKIP;
						onResume();
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dwnSta=DwnSta.CANCEL;
						onResume();
					}
				},R.string.retry,R.string.skip,R.string.cancel);			
			}
		});
        // The caller must close the gate before calling this. Otherwise onLock returns at once and
        // a stale dwnSta is returned.
        onLock();

		return dwnSta;
	}

	
	private void showProgDialog(final Context context){
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created on demand because dismissProgDialog sets the field to null after each
				// download.
				if (progDialog == null) {
					progDialog = new ProgressDialog(context);
				}
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setMessage(context.getString(R.string.download_sound));
				if (!progDialog.isShowing()) {
					progDialog.show();
				}
				progDialog.setCanceledOnTouchOutside(false);		
			}
		});
	}
	
	private void dismissProgDialog(){
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progDialog != null) {
					progDialog.dismiss();
					progDialog = null;
				}	
			}
		});
	}

	
}
