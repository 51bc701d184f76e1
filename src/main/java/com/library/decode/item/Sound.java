/*
 * Plays a short cue for a correct or failed scan through one MediaPlayer on the ring stream. start
 * picks a numbered file from the sound folder on external storage when one matches, otherwise a
 * built-in media URI, and sets the volume from the ring volume. The completion listener replays
 * the sound once, then stops and resets the player through closeNotiSound so the next start can
 * set a new data source. getFileName turns a numeric base name into the real file name.
 */
package com.library.decode.item;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.library.common.FileUtil;
import com.library.common.Utils;

import java.io.File;
import java.util.List;

public class Sound {
    public static String Folder = "ScanSysSound";
    private MediaPlayer mp;
    private int  playTimes;
    private Uri uri;
    private boolean isTest = false;
    private Context context;

    public Sound(Context c) {
        mp = new MediaPlayer();
        context = c;
    }

    /**
     * correct only chooses the fallback URI; soundId names the custom file by its number, without
     * extension.
     */
    public void start(boolean correct, String soundId) {

        if (correct)
        {
            playTimes = 1;
            uri = Uri.parse("content://media/internal/audio/media/55");

        }
        else
        {
            playTimes = 1;
            uri = Uri.parse("content://media/internal/audio/media/76");
        }
            try {
                // setDataSource is only allowed on a reset player, so a playing one is stopped and
                // reset first; otherwise the call throws and the catch logs it.
                if (isPlaying()) closeNotiSound();
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The ring-stream volume index divided by 7 becomes the player level for both
                // channels.
                double volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                volume = volume / 7;
                float level = (float) volume;

                mp.setAudioStreamType(AudioManager.STREAM_RING);
                if (!isTest && FileUtil.isExternalStoragePresent() && !getFileName(FileUtil.soundSDCardPath, soundId).isEmpty()) {
                    String path = FileUtil.soundSDCardPath + getFileName(FileUtil.soundSDCardPath,soundId);
                    mp.setDataSource(path);

                } else mp.setDataSource(context, uri);
                mp.setVolume(level, level);
                mp.setLooping(false);
                mp.prepare();
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // c counts replays. With playTimes 1, the first completion finds c 0, raises
                    // it to 1 and replays; the second completion closes, so the cue is heard
                    // twice.
                    int c = 0;

                    @Override
                    public void onCompletion(MediaPlayer player) {
                        Log.e("Sound onCompletion", "onCompletion " + c);
                        if (c < playTimes) {
                            c++;
                            reStart();
                        } else {
                            closeNotiSound();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Sound Exception", ">>>>" + e);
            }

    }

    public void reStart() {
        mp.seekTo(0);
        mp.start();

    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    /**
     * Exceptions are ignored so the call is harmless in any player state.
     */
    public void closeNotiSound() {
        try
        {
            if (mp != null) {
                Log.e("Sound closeNotiSound","closeNotiSound");
                mp.stop();
                mp.reset();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the full name of the file whose base name passes Utils.isNumeric and equals
     * fileNameWithoutExt, e.g. "3.mp3" for "3". Returns "" for an empty folder or no match.
     */
    public static String getFileName(String folderPath,String fileNameWithoutExt){
        List<File> files = FileUtil.getFileList(folderPath);
        if(files.size()==0) return "";
        for(File oneFile:files){
            String fileName = oneFile.getName();
            String nameNoExt = Utils.removeExtension(fileName);
            if(Utils.isNumeric(nameNoExt)){
                if(nameNoExt.equals(fileNameWithoutExt)){
                    return fileName;
                }
            }
        }
        return "";
    }
}
