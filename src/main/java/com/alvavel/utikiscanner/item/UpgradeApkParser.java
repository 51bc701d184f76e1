/*
 * Builds an UpgradeApk from a JSON object string by reading five keys through JsonDecode, one
 * setter per key. Text that is not a valid JSON object makes the JSONObject constructor throw
 * JSONException, which propagates to the caller.
 */
package com.alvavel.utikiscanner.item;

import com.alvavel.utikiscanner.Model.UpgradeApk;
import com.library.decode.item.JsonDecode;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeApkParser {

	/**
	 * Key names looked up in the JSON response.
	 */
	public static final String status="status"; 
	public static final String message="message";
	public static final String name="name";
	public static final String registration_ids="registration_ids";
	public static final String ip="ip";
	
	public static UpgradeApk getData(String jsonData) throws JSONException{
		UpgradeApk upgradeApk=new UpgradeApk();
		JSONObject jsonObject = new JSONObject(jsonData);
		upgradeApk.setStatus(JsonDecode.decode(jsonObject,status));
		upgradeApk.setMessage(JsonDecode.decode(jsonObject,message));
		upgradeApk.setName(JsonDecode.decode(jsonObject,name));
		upgradeApk.setRegistration_ids(JsonDecode.decode(jsonObject,registration_ids));
		upgradeApk.setIp(JsonDecode.decode(jsonObject,ip));
		return upgradeApk;
	}
	
}
