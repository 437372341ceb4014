/*
 * Plays the live video of one recorder channel. onResume registers this fragment as the SDK
 * callback and opens the stream on a worker thread; onPause unregisters it, stops the stream and
 * clears sdk. The SDK thread feeds onVideoData, which starts the decoder at the first key frame,
 * decodes each frame and asks the GL surface to redraw, and onDrawFrame then draws the decoded
 * picture. The decoder, the started and decoded flags and the view size are read and written by
 * the UI, SDK and GL threads only inside synchronized (this). Each view gets a new decoder,
 * destroyed in onDestroyView, after which late callbacks find it null and drop their frames.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.interfance.PlayerCallback;
import com.sdk.interfance.model.AlarmAVD;
import com.sdk.interfance.model.AlarmFaceMatch;
import com.sdk.interfance.model.AlarmFaceMatchIPC;
import com.sdk.interfance.model.AlarmVFD;
import com.sdk.interfance.nvrsdk;
import com.sdk.mediacodec.H264Decode;
import com.syvoria.almaroma.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Live view of one recorder channel (argument "curr_camera", 0-based) on the recorder that
 * CamerasFragment logged in to. Frames come from the SDK through PlayerCallback, are decoded by
 * H264Decode and drawn by it on a GLSurfaceView.
 */
public class CameraLiveFragment extends Fragment implements PlayerCallback, GLSurfaceView.Renderer {

    public interface OnCameraLiveListener {
        void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
        void hideProgress();
    }

    private OnCameraLiveListener listener;

    private int camera = 0;
    /**
     * Non-null from startLive until stopLive; the posted LivePlay result compares it with the
     * instance captured at start to decide whether to keep or stop the new handle.
     */
    private nvrsdk sdk;
    /**
     * 0 means no open stream; set only on the UI thread, from a positive LivePlay result.
     */
    private long playHandle = 0;

    /**
     * Guarded by this fragment: the SDK thread decodes, the GL thread draws, the UI thread
     * creates and destroys it.
     */
    private H264Decode decoder;
    private boolean decoderStarted;
    private boolean frameDecoded;
    private int videoFormat = 0;
    private int viewWidth, viewHeight;

    private GLSurfaceView surfaceView;
    private Context appContext;
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnCameraLiveListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCameraLiveListener");
            }
        }
        // The application context goes to the decoder and the Toast, which are reached from the
        // SDK and worker threads.
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_live, container, false);

        Bundle args = getArguments();
        if (args != null)
            camera = args.getInt("curr_camera", 0);

        TextView title = view.findViewById(R.id.cameraLiveTitle);
        // Channels are shown 1-based: camera 0 is titled with 1.
        title.setText(getString(R.string.camera_live_title) + " " + (camera + 1));

        // One decoder per view: the GL thread sets up its drawing whenever the surface is
        // (re)created, the stream is restarted on every resume.
        synchronized (this) {
            decoder = new H264Decode();
            decoderStarted = false;
        }

        surfaceView = view.findViewById(R.id.cameraLiveSurface);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
        // With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only after requestRender, which onVideoData
        // calls once per decoded frame.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionTaskFragment.dataHolder = Screen.CAMERA_LIVE;
        // The GL thread is resumed before the stream opens, so it is running when the first frames
        // arrive.
        surfaceView.onResume();
        startLive();
    }

    @Override
    public void onPause() {
        // The stream and callback are stopped first, then the GL thread is paused.
        stopLive();
        surfaceView.onPause();
        super.onPause();
    }

    /**
     * Opens the main stream of the channel; the progress stays up until the first picture is
     * decoded. LivePlay talks to the recorder, so it runs off the UI thread.
     */
    private void startLive() {
        sdk = AppController.getInstance().getNvrSdk();
        if (sdk == null)
            return;

        synchronized (this) {
            // Cleared so the progress hides again at this stream's first picture and onDrawFrame
            // draws nothing until then.
            frameDecoded = false;
        }

        listener.showProgress(getString(R.string.waitingConnection), 0, false, 0, 0);
        sdk.SetCallback(this);

        // The worker uses the SDK and login id as they are now; liveSdk is what the posted check
        // compares with the field.
        final nvrsdk liveSdk = sdk;
        final int loginId = AppController.getInstance().getLoginId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long handle = liveSdk.LivePlay(loginId, camera, 0);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A handle of 0 or less is a failure: the progress is closed and the SDK's
                        // last error code is shown.
                        if (handle <= 0) {
                            listener.hideProgress();
                            Toast.makeText(appContext, "live play fail,errorcode = " + liveSdk.GetLastError(), Toast.LENGTH_SHORT).show();
                        } else if (sdk == liveSdk) {
                            playHandle = handle;
                        } else {
                            // The screen was left while the stream was being opened.
                            liveSdk.StopLivePlay(handle);
                        }
                    }
                });
            }
        }).start();
    }

    private void stopLive() {
        // Nothing was started, because there was no SDK at startLive, or stopLive already ran.
        if (sdk == null)
            return;

        sdk.SetCallback(null);
        // If LivePlay has not returned yet, playHandle is still 0; the posted result then finds
        // sdk changed and stops the handle itself.
        if (playHandle != 0)
            sdk.StopLivePlay(playHandle);
        playHandle = 0;
        sdk = null;
        listener.hideProgress();
    }

    @Override
    public void onDestroyView() {
        synchronized (this) {
            // Destroyed under the lock, so the SDK and GL threads never use it afterwards; null
            // makes them skip their work.
            if (decoder != null)
                decoder.destroy();
            decoder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onVideoDataFormatHead(long channelHandle, int videoFormat) {
        // 0 = H.264, 1 = H.265
        this.videoFormat = videoFormat;
    }

    @Override
    public void onVideoData(long channelHandle, int channel, byte[] data, int size, long timeStamp, boolean bIFrame, int width, int height, int frameIndex, int videoEncodeType, int frameType) {
        synchronized (this) {
            if (decoder == null)
                return;

            // Decoding starts at a key frame, which carries the stream parameters.
            if (!decoderStarted) {
                if (!bIFrame)
                    return;
                // Success means a return of 1; otherwise decoderStarted stays false and the next
                // key frame tries again.
                decoderStarted = decoder.startDecoder(videoFormat, width, height, appContext, false) == 1;
                if (!decoderStarted)
                    return;
            }

            // The drawing size from onSurfaceChanged is passed as height then width; a result of 0
            // or less yields no picture and no redraw.
            if (decoder.decodeFrame(data, 0, size, 0, "", false, viewHeight, viewWidth) <= 0)
                return;

            // Only the first decoded picture of a stream posts hideProgress to the UI thread.
            if (!frameDecoded) {
                frameDecoded = true;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.hideProgress();
                    }
                });
            }
        }
        // Called outside the lock; it only schedules onDrawFrame on the GL thread.
        surfaceView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs on the GL thread each time the surface is created or resized: the size is kept for
        // decodeFrame and the decoder's drawing is set up for it.
        synchronized (this) {
            viewWidth = width;
            viewHeight = height;
            if (decoder != null)
                decoder.initGraphics(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            if (decoder != null && frameDecoded)
                decoder.onDrawFrame(true);
        }
    }

    /**
     * Audio, playback, talk, alarm and exception callbacks are ignored by this screen.
     */
    @Override
    public void onAudioData(long channelHandle, int channel, byte[] data, int size, long timeStamp, int sampleRate, int bits, int channels, int encodeMode) {
    }

    @Override
    public void onPlaybackEnd() {
    }

    @Override
    public void onTalkData(int handle, int dataLength, byte[] data) {
    }

    @Override
    public void onAlarmTypeAVD(AlarmAVD alarmAVD) {
    }

    @Override
    public void onAlarmTypeVFD(AlarmVFD alarmVFD) {
    }

    @Override
    public void onAlarmTypeFaceMatch(AlarmFaceMatch alarmFaceMatch) {
    }

    @Override
    public void onAlarmTypeFaceMatchForIPC(AlarmFaceMatchIPC alarmFaceMatchIPC) {
    }

    @Override
    public void ExceptionCallback(int type, int res1, int res2) {
    }
}
