/*
 * Runs an audible and optional visual alarm off the UI thread. It raises the alarm stream to full
 * volume and plays a chosen ringtone on that stream. The ringtone is switched on and off in blocks
 * of onTime steps, and the camera torch blinks during the on blocks. The loop runs at most
 * maxPlaytime steps of about 800 ms and stops early once App.deviceinuse turns false. onPreExecute
 * opens the camera first, both torch helpers share camera and params, and onPostExecute clears
 * App.deviceinuse and releases the camera and preview texture.
 */
package com.sellario.resQ.alarm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sellario.resQ.app.App;

public class FlashSilentAsyncTask extends AsyncTask<String, String, String>
{
    private boolean isFlashOn;
    private boolean hasFlash;
    Camera.Parameters params;

    private Ringtone ringtone;

    private boolean silentmodechecker = false;
    private Context context;
    private boolean silentmode = false;
    private boolean cameraflash = false;
    private AudioManager audio;
    private Camera camera;
    private SurfaceTexture surfaceTexture;

    private int maxPlaytime = 0;
    private int onTime = 0;
    private int ringtoneType = 1;


    public FlashSilentAsyncTask(Context context, boolean cameraflash, boolean silentmode, int maxPlaytime, int onTime, int ringtoneType) {

        this.context = context;
        this.cameraflash = cameraflash;
        this.silentmode = silentmode;
        this.maxPlaytime =maxPlaytime;
        this.ringtoneType = ringtoneType;
        this.onTime = onTime;

        // Checked by both torch helpers, which do nothing on a device without a flash.
        hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    protected String doInBackground(String... arg0)
    {

        //Alarm Stream Settings
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // Changes STREAM_ALARM only, so ringer and media volumes stay as they were. The flag
        // suppresses the feedback sound and vibration of a volume change.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        //Ringtone Setup

        Uri pathDefaultRingtone = null;

        // Type 1 picks the default notification sound, unless a stored NOTIFICATION_URI preference
        // exists, which then wins. Type 2 picks the default phone ringtone. Any other value leaves
        // the URI null.
        if (ringtoneType==1){
            pathDefaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_NOTIFICATION);

            if (App.getPref().getString("NOTIFICATION_URI")!=null){
                pathDefaultRingtone = Uri.parse(App.getPref().getString("NOTIFICATION_URI"));
            }

        }
        else if (ringtoneType==2){
            pathDefaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        }


        // If no Ringtone comes back, the whole loop is skipped and the task just returns.
        ringtone = RingtoneManager.getRingtone(context, pathDefaultRingtone);

        if (ringtone!=null){
            ringtone.setStreamType(AudioManager.STREAM_ALARM);

            ringtone.play();

            if(cameraflash)
                turnOffFlash();

            boolean ringtoneOn = false;
            // Each step sleeps 100 ms plus 700 ms, so a maxPlaytime of 10 lasts about 8 seconds. A
            // value of zero or less skips the loop, and the ringtone is stopped right after it
            // starts.
            for (int i = 0; i < maxPlaytime; i++) {

                // The flag is checked once per step, so clearing it ends the alarm within about
                // one step. onTime must be positive, since i % 0 throws. Worked example with
                // onTime 3: ringtoneOn starts false, so step 0 plays again and sets it true, step
                // 3 stops, and step 6 plays. The sound is on for steps 0 to 2 and off for steps 3
                // to 5.
                if (App.deviceinuse) {

                    // Toggle the ringtone every onTime steps
                    if (i % onTime == 0) {

                        //stop the ringtone
                        if (ringtoneOn) {
                            ringtone.stop();
                            ringtoneOn = false;
                        } else {
                            if (!ringtoneOn) {
                                ringtone.play();
                                ringtoneOn = true;
                            }
                        }
                    }

                    //If flash is enabled turn on flash
                    if (cameraflash && ringtoneOn) {
                        // The torch is lit for 100 ms of each step while the ringtone is on.
                        // Otherwise the same 100 ms is slept, so every step keeps the same length.
                        turnOnFlash();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        turnOffFlash();
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }

                    // An interrupt only cuts a sleep short. The loop still ends only when
                    // deviceinuse turns false or maxPlaytime runs out.
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                    }


                } else {
                    break;
                }
            }

            // Stops the sound whichever way the loop ended.
            if (ringtone.isPlaying())
                ringtone.stop();

            if (cameraflash)
                turnOffFlash();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result){

        // Resets the shared flag so a later alarm can run. With no ringtone there is nothing to
        // stop, and the camera is still released.
        App.deviceinuse = false;

        // The torch is switched off before camera.release because turnOffFlash needs an open
        // camera. An exception skips the remaining steps and is ignored.
        try
        {
            if (isFlashOn)
                turnOffFlash();

            if (ringtone!=null && ringtone.isPlaying())
                ringtone.stop();

            if (camera!=null)
                camera.release();
            if (surfaceTexture!=null)
                surfaceTexture.release();

        }
        catch(Exception e)
        {

        }
    }

    @Override
    protected void onPreExecute()
    {
        // Get the camera
        getCamera();

        // onPreExecute runs on the UI thread before doInBackground, so the camera is already open
        // when the loop starts.
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            silentmodechecker = true;
    }

    private void getCamera()
    {
        // Opens the camera only once. After a failed open, camera and params stay null and the
        // next turnOnFlash tries again.
        if (camera == null)
        {
            try
            {
                camera =  Camera.open();
                params = camera.getParameters();
            }
            catch (RuntimeException e)
            {
                Log.e("Camera Error", e.getMessage());
            }
        }
    }

    // Turning Off flash
    private void turnOffFlash()
    {
        if (hasFlash)
        {
            // Unlike turnOnFlash, this never opens the camera; with nothing open there is no torch
            // to turn off.
            if (camera == null || params == null)
            {
                return;
            }
            try {
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    // On API 23+, a texture, made once per task, gives the preview a target before
                    // it is stopped or started.
                    if (surfaceTexture == null)
                        surfaceTexture = new SurfaceTexture(1);

                    camera.setPreviewTexture(surfaceTexture);
                }
                camera.setParameters(params);
                // FLASH_MODE_OFF together with stopping the preview turns the LED off.
                camera.stopPreview();

                // Reached only when every camera call succeeded; after an exception isFlashOn
                // keeps its earlier value.
                isFlashOn = false;

            }
            catch(Exception e)
            {

            }
        }
    }

    // Turning On flash
    private void turnOnFlash()
    {
        if (hasFlash)
        {
            if (camera == null || params == null)
            {
                getCamera();
                if (camera == null || params == null)
                {
                    return;
                }
            }
            try {
                params = camera.getParameters();
                // FLASH_MODE_TORCH keeps the LED lit continuously once the preview below is
                // running.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                camera.setParameters(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    if (surfaceTexture == null)
                        surfaceTexture = new SurfaceTexture(1);

                    camera.setPreviewTexture(surfaceTexture);
                }
                camera.startPreview();

                // onPostExecute reads this to decide whether the torch still needs turning off.
                isFlashOn = true;

            }
            catch(Exception e)
            {

            }
        }
    }
}
