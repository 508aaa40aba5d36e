/*
 * Connects a Unity scene to a camera device through the `CommandHub` command channel and the
 * `AVPlayer` real-time stream, and reports every event to Unity by `UnitySendMessage` on the
 * object named in `init`. Incoming video frames are queued by the stream listener and turned into
 * bitmaps by `RTPlayThread`. `createTexture`, called from the GL thread, uploads one bitmap to a
 * texture and takes a pending photo from that frame. Audio packets go to an `AudioThread` for
 * playback, and while recording both streams are also fed to an `AVIStreamer` whose finished
 * segments are renamed and given a preview image. All state is static, so `init` must run before
 * any other call, and `setRTPlayOn(true)` after `createClient`.
 */
package com.privavio.unity.jlvideoplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBridge implements ICommon {

    private static final String TAG = AndroidBridge.class.getSimpleName();

    private static AVPlayer mAVPlayer;
    private static CommandHub mCommandHub;
    private static AndroidBridge androidBridge;
    private static boolean mInited;
    /**
     * Name of the Unity GameObject that receives every `UnitySendMessage`; it is set once by the
     * first `init`.
     */
    private static String unityObject;

    /**
     * These strings are names of Unity methods called on `unityObject`.
     */
    private static String unityConnected = "OnConnected";
    private static String unityOnError = "OnError";
    private static String unityOnReceive = "OnReceive";
    
    /**
     * Size of the texture now allocated; a frame of another size makes `createTexture` build a new
     * texture.
     */
    private static int imageWidth, imageHeight;
    /**
     * GL texture name, 0 until the first frame is uploaded.
     */
    private static int mTextureID;
    private static boolean mUpdated;
    private static long updateTime;
    
    /**
     * Set by `takePhoto` and cleared by the next `createTexture` call that has a frame.
     */
    private static boolean mIsTakePhoto;
    private static String mPhotoSavePath;
    private static String unityOnTakePhotoSuccess = "OnTakePhotoSuccess";
    private static String unityOnTakePhotoFail = "OnTakePhotoFail";
    
    private static boolean mIsRecording;
    private static AVIStreamer mAVIStreamer;
    private static String unityOnRecordStart = "OnRecordStart";
    private static String unityOnRecordCompletion = "OnRecordCompletion";
    private static String unityOnRecordError = "OnRecordError";
    /**
     * `startNoCardRecord` sets `mVideoSavePath` and `mVideoFolder` to the same value; the folder
     * is used to rename segments, the save path for previews and scanning.
     */
    private static String mVideoSavePath, mVideoName, mVideoFolder;
    private static int mVideoSegment;
    /**
     * `perFrameTime` is 1/frameRate seconds, and `recordingTime` grows by it for each video frame
     * received while recording.
     */
    private static float perFrameTime, recordingTime;
    
    /**
     * Encoded frames from `onVideo` waiting for `RTPlayThread`, guarded by their own monitor;
     * `onVideo` keeps at most `bufferSize` + 1 entries.
     */
    private static final List<byte[]> rtVideoDatas = new ArrayList<byte[]>(5);
    private static boolean canPlay;
    /**
     * Decoded bitmaps waiting for `createTexture`; `decode` stops adding once two are waiting.
     */
    private static final List<Bitmap> images = new ArrayList<Bitmap>(3);
    private static final List<Bitmap> reuseImages = new ArrayList<Bitmap>(3);
    private static int currentResolutionType;
    private static BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
    /**
     * Both values are in seconds; `createClient` turns them into a heartbeat period in
     * milliseconds and a count of heartbeats.
     */
    private static int heartTime = 5;
    private static int heartTimeout = 60;
    
    private static long receiveDataCount;   //接收到的数据总长度
    private static int packageCount; //接收接来的包的总数
    /**
     * Guards the read-modify-write of both counters in `onVideo` and their setters; the getters
     * read without it.
     */
    private static final Object receiveDataCountLock = new Object();
    
    private static String unityOnConnectionBroken = "OnConnectionBroken";
    
    //缓冲策略
    private static int bufferSize = 2;
    /**
     * With `openBuffering` on, decoding waits until this many encoded frames are queued.
     */
    private static int minBufferFrames;
    private static boolean openBuffering = false;

    private static int interval = 25;
    private static AudioThread mAudioThread;

    /**
     * First frame of a recording, decoded by `onVideo` and written as a JPEG by `onCompletion`.
     */
    private static Bitmap mPreview;
    private static boolean mIsTakePreview;

    /**
     * Builds an object with "name" set to `msgName` and "args" an array of the strings in order,
     * printed with an indent of 4. For example, ("", "a.avi") gives name "" and args ["a.avi"]. If
     * a `JSONException` occurs, it is printed and an empty string is returned.
     */
    private static String getJsonString(String msgName, String... args) {
        JSONObject jsonObject = new JSONObject();
        String jsonStr = "";

        try {
            jsonObject.put("name", msgName);
            JSONArray array = new JSONArray();
            for (String arg : args) {
                array.put(arg);
            }
            jsonObject.put("args", array);

            jsonStr = jsonObject.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Only the first call takes effect; later calls, even with another object name, only log. It
     * must precede every other call, since they use `mCommandHub` or `mAVPlayer`.
     */
    public static void init(String objName) {
        Log.d(TAG, "Android Bridge init");
        if (!mInited) {
            mInited = true;
            unityObject = objName;
            androidBridge = new AndroidBridge();

            mCommandHub = CommandHub.getInstance();
            mCommandHub.setOnDeviceListener(mDeviceListener);
            mAVPlayer = new AVPlayer();
        }
    }

    /**
     * Takes effect at the next `createClient`. `heart` must not be 0, because `createClient`
     * divides by it.
     */
    public static void setHeartTime(int heart, int timeout) {
        Log.d(TAG, "setHeartTime " + heart + " timeout " + timeout);
        heartTime = heart;
        heartTimeout = timeout;
    }

    /**
     * With the defaults, the heartbeat is 5000 ms and the timeout is 60/5 = 12 beats; integer
     * division drops remainders, so 7 and 2 give 3 beats. A new `AVPlayer` replaces the old one,
     * so a stream listener set earlier by `setRTPlayOn` stays on the old instance.
     */
    public static void createClient() {
        Log.d(TAG, "Android createClient");
        Log.d(TAG, "timeout " + (heartTimeout / heartTime));
        mCommandHub.createClient();
        mCommandHub.setHeartbeat(heartTime * 1000);
        mCommandHub.setHeartbeatTimeout(heartTimeout / heartTime);
        mAVPlayer = new AVPlayer();
    }

    public static void closeClient() {
        Log.d(TAG, "Android closeClient");
        mCommandHub.closeClient();
    }

    //设置流字 true 是开启，否则是关闭
    public static void setRTPlayOn(boolean isOn) {
        if (isOn) {
            // Threads from an earlier switch-on are stopped before new ones replace them.
            if (mRTPlayThread != null) mRTPlayThread.running = false;
            if (mAudioThread != null) mAudioThread.running = false;
            // Routes video into `rtVideoDatas` and audio into the new `AudioThread`.
            mAVPlayer.setOnRTStreamListener(mOnRTStreamListener);
            mRTPlayThread = new RTPlayThread();
            mRTPlayThread.start();
            Log.d(TAG, "before new AudioThread");
            mAudioThread = new AudioThread();
            mAudioThread.start();
            Log.d(TAG, "after new AudioThread");
            // The player cache is cleared after the threads start; a failure is only printed.
            if (mAVPlayer != null) {
                try {
                    mAVPlayer.clearCache();
                } catch (AVPlayerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Threads stop by their flag: each ends after its current loop pass, and the audio
            // thread releases its own track.
            if (mRTPlayThread != null) {
                mRTPlayThread.running = false;
            }
            mAVPlayer.setOnRTStreamListener(null);
            //清空数据
            synchronized (rtVideoDatas) {
                rtVideoDatas.clear();
            }
            //清空图片
            synchronized (images) {
                images.clear();
            }
            synchronized (reuseImages) {
                reuseImages.clear();
            }
            mRTPlayThread = null;
            if (mAudioThread != null) {
                mAudioThread.running = false;
                mAudioThread = null;
            }
        }
    }

    public static long getReceiveDataCount() {
        return receiveDataCount;
    }

    /**
     * Writes under the same lock `onVideo` uses to add, so a reset cannot land in the middle of an
     * update.
     */
    public static void setReceiveDataCount(long receiveDataCount) {
        synchronized (receiveDataCountLock) {
            AndroidBridge.receiveDataCount = receiveDataCount;
        }
    }

    public static int getPackageCount() {
        return packageCount;
    }

    public static void setPackageCount(int packageCount) {
        synchronized (receiveDataCountLock) {
            AndroidBridge.packageCount = packageCount;
        }
    }

    public static boolean isOpenBuffering() {
        return openBuffering;
    }

    /**
     * Read by `onVideo` and `decode` with no lock of its own.
     */
    public static void setOpenBuffering(boolean openBuffering) {
        AndroidBridge.openBuffering = openBuffering;
    }

    public static int getMinBufferFrames() {
        return minBufferFrames;
    }

    public static void setMinBufferFrames(int minBufferFrames) {
        AndroidBridge.minBufferFrames = minBufferFrames;
    }

    public static int getInterval() {
        return interval;
    }

    public static void setInterval(int interval) {
        AndroidBridge.interval = interval;
    }

    /**
     * Callbacks from the command channel, each forwarded to Unity.
     */
    private static CommandHub.OnDeviceListener mDeviceListener = new CommandHub.OnDeviceListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
            // Opens the stream socket on port 2224 and starts listening. Unity gets `OnConnected`
            // even when the socket fails, which is only logged.
            boolean isSuccess = mAVPlayer.createSocket(2224, -1, "", 2);
            if (isSuccess) {
                try {
                    mAVPlayer.startListening();
                } catch (AVPlayerException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "AVPlayer createSocket failed.");
            }
            UnityPlayer.UnitySendMessage(unityObject, unityConnected, "");
        }

        @Override
        public void onError(int code) {
            // The code reaches Unity as a decimal string. Code 2 also sends `OnConnectionBroken`,
            // after `OnError`.
            Log.e(TAG, "onError: " + code);
            UnityPlayer.UnitySendMessage(unityObject, unityOnError, "" + code);
            //连接断开
            if (code == 2) {
                UnityPlayer.UnitySendMessage(unityObject, unityOnConnectionBroken, "");
            }
        }

        @Override
        public void onReceive(StateInfo stateInfo) {
            // The command number becomes "name" and the parameters become "args".
            String jsonStr = getJsonString(stateInfo.getCmdNumber(), stateInfo.getParam());
            UnityPlayer.UnitySendMessage(unityObject, unityOnReceive, jsonStr);
        }
    };

    private static RTPlayThread mRTPlayThread;

    private static OnRTStreamListener mOnRTStreamListener = new OnRTStreamListener() {
        @Override
        public void onVideo(byte[] videoData, int type, int code) {
            // The oldest frame is dropped while the list holds more than `bufferSize`. With
            // `bufferSize` 2, a fourth frame removes the first, so 3 stay queued. Without
            // buffering, every frame allows play; with it, play is allowed only once
            // `minBufferFrames` are queued.
            synchronized (rtVideoDatas) {
                if (rtVideoDatas.size() > bufferSize) {
                    rtVideoDatas.remove(0);
                }
                rtVideoDatas.add(videoData);
                if (openBuffering) {
                    if (rtVideoDatas.size() >= minBufferFrames) {
                        canPlay = true;
                    }
                } else {
                    canPlay = true;
                }
            }

        	synchronized (receiveDataCountLock) {
                receiveDataCount += videoData.length;
                ++packageCount;
            }

            // The video path passes 2 to `addData`, and `onAudio` passes 1.
            if (isRecording() && mAVIStreamer != null)
            {//录像模式 需要数据流
            	//----------------------------------- 保存预览图---------------------------------		
            	if(!mIsTakePreview)
            	{
            		// Only the first frame after `startNoCardRecord` becomes the preview, since
            		// only that method resets the flag.
            		mIsTakePreview = true;
            		mPreview = BitmapFactory.decodeByteArray(videoData, 0, videoData.length);
            	}
            	//---------------------------------------------------------------------------------            	
            	recordingTime += perFrameTime;
        		 mAVIStreamer.addData(2, videoData, videoData.length);
            }
        }

        // PNG is lossless, so the quality value 100 has no effect.
        public byte[] Bitmap2Bytes(Bitmap bm) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        }

        // The angle is in degrees; null input gives null. The source is recycled only when
        // `createBitmap` returned a new bitmap, so a returned source stays usable.
        public Bitmap rotateBitmap(int angle, Bitmap bitmap) {
            Bitmap rotatedBitmap;
            if (bitmap == null) {
                rotatedBitmap = null;
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                //旋转后的图片与原图不同时回收原图
                if (rotatedBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            return rotatedBitmap;
        }

        @Override
        public void onAudio(byte[] audioData) {
        	Log.e(TAG, "onAudio");
            // Audio reaches the player only while an `AudioThread` exists, that is, between
            // `setRTPlayOn(true)` and `setRTPlayOn(false)`.
            if (mAudioThread != null)
                mAudioThread.addData(audioData);
            
            if(isRecording() && mAVIStreamer != null){
           		 mAVIStreamer.addData(1, audioData, audioData.length);
            }
        }

        @Override
        public void onPhoto(byte[] photoData) {
        }
    };

    /**
     * Calls `decode` until `running` is cleared by `setRTPlayOn`.
     */
    private static class RTPlayThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            while (running) {
                decode();
            }
        }

        public void decode () {
            synchronized (rtVideoDatas) {
                // Decodes only when a frame is queued, fewer than two bitmaps wait, and playback
                // is allowed. With buffering, emptying the queue clears `canPlay`, so decoding
                // pauses until `onVideo` again counts `minBufferFrames`. Decoding holds the
                // `rtVideoDatas` lock, so `onVideo` waits for it.
                if (rtVideoDatas.size() > 0 && images.size() < 2 && (!openBuffering || canPlay)) {
                    byte[] data = rtVideoDatas.remove(0);
                    if (openBuffering && rtVideoDatas.size() == 0) {
                        canPlay = false;
                    }

                    mBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // A frame that cannot be decoded gives null, which is queued; `createTexture`
                    // then removes it and returns 0.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mBitmapOptions);

                    synchronized (images) {
                        images.add(bitmap);
                    }
                }
            }
        }
    }

    public static void requestStatus(String id, String state) {
        mCommandHub.requestStatus(id, state);
    }

    public static void sendCommand(String cmdNumber, String id, String[] params) {
        mCommandHub.sendCommand(cmdNumber, id, params);
    }

    /**
     * True while a decoded bitmap is waiting; the size is read without the lock.
     */
    public static boolean hasFrameUpdated() {
        return images.size() > 0;
    }

    /**
     * Must run on a thread with a current GL context. It takes the oldest bitmap: for example,
     * 640x480 followed by 1280x720 deletes the old texture, creates one and fills it with
     * `texImage2D`; a second 1280x720 frame is copied into place with `texSubImage2D`. Returns the
     * texture name, or 0 when no frame waits.
     */
    public static int createTexture() {
        Bitmap bitmap = null;
        synchronized (images) {
            if (images.size() > 0)
                bitmap = images.remove(0);
        }

        if (bitmap != null) {
            // One-element array, because the GL calls take arrays.
            final int[] textures = new int[]{mTextureID};
            boolean isNewTexture = false;
            if (bitmap.getWidth() != imageWidth ||
                    bitmap.getHeight() != imageHeight ||
                    textures[0] == 0) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                if (textures[0] != 0) {
                    GLES20.glDeleteTextures(1, textures, 0);
                }

                GLES20.glGenTextures(1, textures, 0);
                mTextureID = textures[0];
                isNewTexture = true;
            }
            //更新纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);  //最近点采样
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE); //边缘拉伸
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            if (isNewTexture) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }else{
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0 , bitmap);
            }

            mUpdated = false;
            mTextureID = textures[0];

        	//拍照逻辑
            if(mIsTakePhoto && mPhotoSavePath != null)
            {//已经点击拍照
            	try
            	{
            		FileOutputStream fos = new FileOutputStream(mPhotoSavePath);           		
            		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            		fos.flush();
            		fos.close();  
            		
            		 //保存到系统相册
            		String savePathSplit[] = mPhotoSavePath.split("/");
            		MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), bitmap,savePathSplit[savePathSplit.length-1],"");     
            		UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mPhotoSavePath))));
            		
            		mIsTakePhoto = false;
            		mPhotoSavePath = null;
            		UnityPlayer.UnitySendMessage(unityObject, unityOnTakePhotoSuccess, "");
            	}
            	catch(FileNotFoundException ex)
            	{
            		ex.printStackTrace();
            		mIsTakePhoto = false;
            		mPhotoSavePath = null;
            		UnityPlayer.UnitySendMessage(unityObject, unityOnTakePhotoFail, "");
            	} 
            	catch(IOException  fex)
            	{
            		fex.printStackTrace();
            		mIsTakePhoto = false;
            		mPhotoSavePath = null;
            		UnityPlayer.UnitySendMessage(unityObject, unityOnTakePhotoFail, "");
            	}
            }
        } else {
            mUpdated = false;
            //没有新帧时返回 0，保留当前纹理
            return 0;
        }
        return mTextureID;
    }

    /**
     * Only records the request; the photo is taken from the next frame `createTexture` uploads,
     * and nothing happens while no frames arrive.
     */
    public static void takePhoto(String fileFullPath)
    {
    	mIsTakePhoto = true;
    	mPhotoSavePath = fileFullPath;
    }

    /**
     * One `AVIStreamer` is created and reused across recordings. Audio is set to 8000 Hz, 16-bit,
     * 1 channel, the same format `AudioThread` plays. `intervalTime` goes to `setDuration`, and
     * `fileName` is used only when segments are renamed.
     */
    public static void startNoCardRecord(String savePath, String fileName, int frameRate, int videoWidth, int videoHeight, int intervalTime)
    {
    	Log.d(TAG, "startNoCardRecord " + intervalTime);
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(mOnRecordListener);
        }

        mAVIStreamer.setFilePath(savePath);
        mAVIStreamer.setDuration(intervalTime);
        mAVIStreamer.configureAudio(8000, 16, 1);
        mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
        mAVIStreamer.startRecording();

        //设置全局参数
        mIsRecording = true;
        mIsTakePreview = false;
        
        mVideoSavePath = savePath;
        mVideoName = fileName;
        mVideoFolder = savePath;
        mVideoSegment = 0;
        
        // At 25 fps a frame adds 0.04 s, so 50 frames give a `recordingTime` of 1 + 50 × 0.04 =
        // 3.0.
        perFrameTime = 1f/frameRate;
        recordingTime = 1.f;
    }

    public static void stopNoCardRecord()
    {
    	// Needs an earlier `startNoCardRecord`, since `mAVIStreamer` is dereferenced here.
    	mAVIStreamer.stopRecording();
    	mIsRecording = false;

        new ScanFilesHelper(UnityPlayer.currentActivity).scanFiles(mVideoSavePath);
    }

    private static OnRecordListener mOnRecordListener = new OnRecordListener() {

        @Override
        public void onStart(String filePath) {
            Log.d(TAG, "Record onStart: " + filePath);
            String jsonString = getJsonString("", filePath);
            UnityPlayer.UnitySendMessage(unityObject, unityOnRecordStart, jsonString);
        }

        @Override
        public void onCompletion(String filePath, boolean isSuccess, boolean isContinue) {
            Log.d(TAG, "Record onCompletion: " + isSuccess + " " + isContinue);
            File renameFolder = new File(mVideoFolder);
            // Later segments of one recording get their number in front of the name, so none
            // overwrites another.
            mVideoSegment++;
            // For the name "v.avi", segments 1, 2 and 3 become "v.avi", "2_v.avi" and "3_v.avi" in
            // `mVideoFolder`.
            File newFile = new File(renameFolder, (mVideoSegment == 1 ? "" : mVideoSegment + "_") + mVideoName);
            File saveVideo = new File(filePath);
            saveVideo.renameTo(newFile);
            // 把文件插入到系统图库
            UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
            
            File videoFolder = new File(mVideoSavePath);
            // The preview is written to <savePath>/preview/<fileName>.jpg. `mPreview` is cleared
            // after each segment, and only the first frame of a recording is decoded, so within
            // one recording only the first finished segment finds a preview.
            File previewFolder = new File(videoFolder, "preview");
            if(!previewFolder.exists()) previewFolder.mkdir();
            File previewFile = new File(previewFolder, mVideoName + ".jpg");
            FileOutputStream out;
			try {
				if (mPreview != null
						&& mPreview.compress(Bitmap.CompressFormat.JPEG, 100,
								out = new FileOutputStream(previewFile))) {
					Log.d(TAG, "预览保存成功! " + previewFile.getAbsolutePath());
					out.close();
				} else {
					Log.e(TAG, "mPreview == null");
				}
				mPreview = null;
			} catch (IOException e) {
				e.printStackTrace();
			}   
            
            // args are the new path, then success and continue as "True" or "False".
            String jsonString = getJsonString("", newFile.getAbsolutePath(), (isSuccess ? "True" : "False"), (isContinue ? "True" : "False"));
            UnityPlayer.UnitySendMessage(unityObject, unityOnRecordCompletion, jsonString);
        }

        @Override
        public void onError(int code, String message) {
            Log.d(TAG, "Record onError " + code + " text: " + message);
            String jsonString = getJsonString("", "" + code, message);

            //清空数据
            synchronized (rtVideoDatas) {
                rtVideoDatas.clear();
            }
            //清空图片
            synchronized (images) {
                images.clear();
            }
            //清空复用图片
            synchronized (reuseImages) {
                reuseImages.clear();
            }
            UnityPlayer.UnitySendMessage(unityObject, unityOnRecordError, jsonString);
            //需要清空AVPlayer中的缓存
            if (mAVPlayer != null) {
                try {
                    mAVPlayer.clearCache();
                } catch (AVPlayerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Throws a `RuntimeException` on the first pending GL error, with the error prefixed by `op`.
     */
    private static void checkGlError(String op)
    {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
        {
            String msg = op + ": glError " + error;
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    public static boolean isRecording() {
        return mIsRecording;
    }
    
    public static int getImageWidth()
    {
    	return imageWidth;
    }
    
    public static int getImageHeight()
    {
    	return imageHeight;
    }
    
    public static float getRecordingTime() {
    	return recordingTime;
    }
    
    /**
     * These sizes are read without the list locks.
     */
    public static int getRTDataCaches() {
    	return rtVideoDatas.size();
    }
    
    public static int getImageCaches() {
    	return images.size();
    }
    
    public static int getReuseImageCaches() {
    	return reuseImages.size();
    }

    /**
     * `onVideo` keeps at most this value plus one encoded frames.
     */
    public static void setBufferSize(int bufferSize) {
        AndroidBridge.bufferSize = bufferSize;
    }

    public static int getBufferSize() {
        return bufferSize;
    }

    /**
     * Plays 8 kHz, 16-bit mono PCM. Each thread plays and releases its own track.
     */
    private static class AudioThread extends Thread {
        private AudioTrack mAudioTrack;
        public boolean running = true;
        private final List<byte[]> audioData = new ArrayList<byte[]>();

        /**
         * The buffer is the minimum for 8 kHz mono 16-bit output; playback starts at once, so
         * `run` can write straight away.
         */
        public AudioThread() {
            int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,minBufferSize, AudioTrack.MODE_STREAM);
            if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                mAudioTrack.play();
        }

        /**
         * At most five packets are kept: a sixth removes the oldest first.
         */
        public void addData(byte[] data) {
            synchronized (audioData) {
                if (audioData.size() > 4) {
                    audioData.remove(0);
                }
                audioData.add(data);
            }
        }

        @Override
        public void run() {
            // Every 16 ms at most one packet is written, and only while the track is initialized
            // and playing.
            while (running) {
                byte[] data = null;
                if (audioData.size() > 0) {
                    synchronized (audioData) {
                        Log.d(TAG, "play audio");
                        data = audioData.remove(0);
                    }
                    //写入音轨
                    if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                        mAudioTrack.write(data, 0, data.length);
                }

                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After `running` is cleared, queued audio is dropped and the track is stopped and
            // released, so each thread frees its own track.
            audioData.clear();
            
            //释放音频资源
            if(mAudioTrack != null)
            	Log.i(TAG, "stopRunning: getState=" + mAudioTrack.getState() + ", getPlayState=" + mAudioTrack.getPlayState());
            
            if(mAudioTrack!=null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
        	{
        		mAudioTrack.stop();
        		mAudioTrack.release(); //释放资源
        		Log.i(TAG, "stopRunning: release----getState=" + mAudioTrack.getState() + ", getPlayState=" + mAudioTrack.getPlayState());
        		mAudioTrack = null;
        	}
        }
    }
}
