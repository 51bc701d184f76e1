/*
 * Turns a JSON response string into a DwnSound. It reads the top-level status and message, then,
 * if a sound value is present, reads each element of that array into a SoundEntity with ten URL
 * fields. The nested RST interfaces hold the JSON key names that the parser reads. Malformed JSON
 * makes the method throw JSONException to the caller.
 */
package com.alvavel.utikiscanner.item;

import android.util.Log;

import com.alvavel.utikiscanner.Model.DwnSound;
import com.library.decode.item.JsonDecode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DwnSoundParser {

    /**
     * Example: {"status":"1","message":"ok","sound":[{"url_1":"a"}]} yields status "1", message
     * "ok" and one entity whose url_1 is "a".
     */
    public static DwnSound getData(String json) throws JSONException {
        List<DwnSound.SoundEntity> list = new ArrayList<>();
        DwnSound dwnsound = new DwnSound();
        JSONObject jobj = new JSONObject(json);
        Log.e("DwnSoundParser json", "" + jobj);
        String Status       = JsonDecode.decode(jobj, DwnSoundParser.RST.STATUS);
        String Message      = JsonDecode.decode(jobj, DwnSoundParser.RST.MESSAGE);
        dwnsound.setStatus(Status);
        dwnsound.setMessage(Message);
        // isNull is true both for a missing key and for JSON null. In either case the sound list
        // is never set and stays null.
        if(jobj.isNull(RST.SOUND))return dwnsound;
        // The array value is read back as a string through JsonDecode.decode and parsed again.
        // This throws JSONException if that string is not a JSON array.
        JSONArray jarray = new JSONArray(JsonDecode.decode(jobj, RST.SOUND));
        Log.e("parser length", "" + jarray.length());
        for (int i = 0; i < jarray.length(); i++) {
            // Throws JSONException if an element is not a JSON object.
            JSONObject sub = jarray.getJSONObject(i);
            String url_1 = JsonDecode.decode(sub, RST.SOUND_URL.URL_1);
            String url_2 = JsonDecode.decode(sub, RST.SOUND_URL.URL_2);
            String url_3 = JsonDecode.decode(sub, RST.SOUND_URL.URL_3);
            String url_4 = JsonDecode.decode(sub, RST.SOUND_URL.URL_4);
            String url_5 = JsonDecode.decode(sub, RST.SOUND_URL.URL_5);
            String url_6 = JsonDecode.decode(sub, RST.SOUND_URL.URL_6);
            String url_7 = JsonDecode.decode(sub, RST.SOUND_URL.URL_7);
            String url_8 = JsonDecode.decode(sub, RST.SOUND_URL.URL_8);
            String url_9 = JsonDecode.decode(sub, RST.SOUND_URL.URL_9);
            String url_10 = JsonDecode.decode(sub, RST.SOUND_URL.URL_10);
            DwnSound.SoundEntity soundEntity = new DwnSound.SoundEntity();
            soundEntity.setUrl_1(url_1);
            soundEntity.setUrl_2(url_2);
            soundEntity.setUrl_3(url_3);
            soundEntity.setUrl_4(url_4);
            soundEntity.setUrl_5(url_5);
            soundEntity.setUrl_6(url_6);
            soundEntity.setUrl_7(url_7);
            soundEntity.setUrl_8(url_8);
            soundEntity.setUrl_9(url_9);
            soundEntity.setUrl_10(url_10);
            list.add(soundEntity);
        }
        dwnsound.setSound(list);
        return dwnsound;
    }

    /**
     * Key names of the response: the top level uses status, message and sound, and each sound
     * element uses url_1 to url_10.
     */
    public interface RST {
        String STATUS = "status";
        String MESSAGE = "message";
        String SOUND = "sound";
        interface SOUND_URL {
            String URL_1 = "url_1";
            String URL_2 = "url_2";
            String URL_3 = "url_3";
            String URL_4 = "url_4";
            String URL_5 = "url_5";
            String URL_6 = "url_6";
            String URL_7 = "url_7";
            String URL_8 = "url_8";
            String URL_9 = "url_9";
            String URL_10 = "url_10";
        }
    }

}
