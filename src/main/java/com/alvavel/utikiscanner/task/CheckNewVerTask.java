/*
 * Checks on a background thread whether the server offers an app build that differs from the
 * installed one. checkVer posts a version request carrying bf_code and the device UUID, parses the
 * reply into UpgradeApk, validates the returned file name and joins its number parts into a digit
 * string. isNeedUpdate compares that string with a number taken from the installed version name.
 * The result and both version strings, stored in fields during the background work, reach the
 * Context on the UI thread.
 */
package com.alvavel.utikiscanner.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvavel.utikiscanner.Model.UpgradeApk;
import com.alvavel.utikiscanner.item.UpgradeApkParser;
import com.alvavel.utikiscanner.utils.gcm.DeviceIdFactory;
import com.library.common.ConnUtils;
import com.library.common.UpdateAPI;
import com.library.common.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class CheckNewVerTask extends AsyncTask<String, String, CheckNewVerTask.TaskResult> {
	public enum TaskResult {
		DO_UPDATE, NO_NEED_TO_UPDATE, FILE_LIST_IS_EMPTY,FILE_LIST_FORMAT_ERR, FILE_LIST_FORMAT_LEN_ERR, FILE_LIST_FORMAT_PRE_ERR, FILE_LIST_FORMAT_POST_ERR, JSONEXCEPTION, TIMEOUT, EXECEXCEPTION
	}

	public interface CheckListener {
		void onCheckVerCompleted(TaskResult result, String strNewVerOrg,
				String strNewVer);
	}

	public static final String strPrefix = "SCAN";
	public static final String strPostfix = "APK";

	private CheckListener callback;
	private Context context;
	private String bf_code = "";
	private String strNewVerOrg = "";
	private String strNewVer = "";

	public CheckNewVerTask(Context context, String bf_code) {
		this.context = context;
		this.bf_code = bf_code;
		try {
			// The context doubles as the callback, so a context that does not implement
			// CheckListener fails at construction.
			callback = (CheckListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("must implement CheckListener");
		}
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected TaskResult doInBackground(String... params) {
		System.gc();
		return checkVer();
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		Log.e("CheckNewVerTask", "" + result);
		if (callback != null) {
			callback.onCheckVerCompleted(result, strNewVerOrg, strNewVer);
		}
	}

	@Override
	protected void onCancelled(TaskResult result) {

	}

	private TaskResult checkVer() {
		try {

			String token = new DeviceIdFactory(context).getDeviceUuid().toString();
			String httpsquery = "?" + Utils.getTxNoKeyPair(context);			
			String httpsres = ConnUtils.getPostWithTimeout(context, UpdateAPI.VERSION.getMethod()+ httpsquery, UpdateAPI.VERSION.getParam(context, bf_code, token)).trim();

			UpgradeApk upgradeApk = UpgradeApkParser.getData(httpsres);
			// The name is upper-cased, so the prefix and suffix checks below ignore the case the
			// server used.
			strNewVerOrg = upgradeApk.getName().toUpperCase();
			
			if (strNewVerOrg.isEmpty()) {
				return TaskResult.FILE_LIST_IS_EMPTY;
			} else {
				if (strNewVerOrg.contains(".")) {
					// split drops trailing empty strings, so a name like "X." yields one part and
					// is reported as a length error. Only the first two dot parts are examined.
					String[] strArr = strNewVerOrg.split("\\.");
					int len = strArr.length;

					if (len < 2) {// format > SCAN_0888_0144_0012.APK
						return TaskResult.FILE_LIST_FORMAT_LEN_ERR;
					} else {
						if (strArr[1].equals(strPostfix)) {
							String[] strNewVersArr = strArr[0].split("_");
							int newVerLen = strNewVersArr.length;
							if (newVerLen < 4) {// format > SCAN_0888_0144_0012
								return TaskResult.FILE_LIST_FORMAT_LEN_ERR;
							} else {
								if (strNewVersArr[0].equals(strPrefix)) {
									// Parts "0888", "0144" and "0012" join to "088801440012"; any
									// parts after the fourth are ignored.
									strNewVer = strNewVersArr[1]
											+ strNewVersArr[2]
											+ strNewVersArr[3];
									Log.e("strNewVerOrg", "" + strNewVerOrg);
									Log.e("strNewVer", "" + strNewVer);
									boolean needUpdate = isNeedUpdate(strNewVer);
									if (needUpdate) {
										return TaskResult.DO_UPDATE;
									} else {
										return TaskResult.NO_NEED_TO_UPDATE;
									}
								} else {
									return TaskResult.FILE_LIST_FORMAT_PRE_ERR;
								}
							}
						} else {
							return TaskResult.FILE_LIST_FORMAT_POST_ERR;
						}
					}
				} else {
					return TaskResult.FILE_LIST_FORMAT_ERR;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return TaskResult.JSONEXCEPTION;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return TaskResult.TIMEOUT;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return TaskResult.EXECEXCEPTION;
		} catch (TimeoutException e) {
			e.printStackTrace();
			return TaskResult.TIMEOUT;
		}
	}

	/**
	 * When the version name contains a space, returns the second space-separated word with its
	 * dots removed, so "v 1.2.3" gives "123". Otherwise returns the name unchanged.
	 */
	private String getPostfixVer(String strVer) {
		if (strVer == null || strVer.isEmpty()) {
			return "";
		}

		if (strVer.contains(" ")) {
			String[] strVerArr = strVer.split(" ");
			strVer = strVerArr[1].replace(".", "");
		}
		return strVer;
	}

	private boolean isNeedUpdate(String strNewVer) {
		if (strNewVer == null || strNewVer.isEmpty()) {
			return false;
		}

		String strCurrtVer = Utils.getVersionName(context).trim();
		strCurrtVer = getPostfixVer(strCurrtVer);

		Log.e("strCurrtVer", "" + strCurrtVer);
		Log.e("strNewVer", "" + strNewVer);
		if (Utils.isNumeric(strCurrtVer) && Utils.isNumeric(strNewVer)) {
			// Parsing as long drops leading zeros, so "088801440012" compares as 88801440012.
			long iCurrt = Long.parseLong(strCurrtVer);
			long iNewVer = Long.parseLong(strNewVer);
			// Any difference triggers an update, including a server build lower than the installed
			// one. If Utils.isNumeric rejects either string, no update is reported.
			if (iCurrt != iNewVer){
				return true;
			}				
		}
		return false;
	}

}
