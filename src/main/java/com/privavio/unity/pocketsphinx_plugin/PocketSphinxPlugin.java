/*
 * Connects a PocketSphinx grammar recognizer to a single Unity object. runRecognizerSetup syncs
 * the bundled assets and builds the recognizer on a background task, then sends OnSetup.
 * startListening, stop and cancel post codes to a dedicated looper thread, which calls the
 * recognizer in arrival order. The recognizer's listener callbacks forward each event to the
 * object set by registerUnity. The expected order is registerUnity, then runRecognizerSetup, then
 * waiting for OnSetup before startListening, because the worker thread uses the recognizer built
 * during setup.
 */
package com.privavio.unity.pocketsphinx_plugin;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class PocketSphinxPlugin implements RecognitionListener {

    private static final String TAG = PocketSphinxPlugin.class.getSimpleName();


    /**
     * Name given to the grammar search in setupRecognizer and activated by MSG_START; the two uses
     * must match.
     */
    private static final String COMMAND_SEARCH = "command";

    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_CANCEL = 2;

    private static PocketSphinxPlugin mPlugin;
    /**
     * Receiver of every UnitySendMessage call in this class; it stays null until registerUnity
     * runs.
     */
    private static String unityObject;
    private static String unityOnBeginningOfSpeech = "OnBeginningOfSpeech";
    private static String unityOnEndOfSpeech = "OnEndOfSpeech";
    private static String unityOnPartialResult = "OnPartialResult";
    private static String unityOnResult = "OnResult";
    private static String unityOnError = "OnError";
    private static String unityOnTimeout = "OnTimeout";
    private static String unityOnSetup = "OnSetup";

    private SpeechRecognizer recognizer;

    RecognizerThread mRecognizerThread = new RecognizerThread();

    /**
     * Gives the recognizer one thread with its own Looper, so start, stop and cancel run one after
     * another there, never on the caller's thread.
     */
    private class RecognizerThread extends Thread {
        public volatile Handler mHandler;

        @Override
        public void run() {
            Log.d(TAG, "开始运行识别线程");
            // The no-argument Handler binds to the current thread's Looper, so prepare must come
            // first.
            Looper.prepare();
            // Assigned only once the thread is running. The constructor waits for it, so that a
            // startListening, stop or cancel call never finds mHandler null.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case MSG_START:
                            recognizer.startListening(COMMAND_SEARCH);
                            break;
                        case MSG_STOP:
                            recognizer.stop();
                            break;
                        case MSG_CANCEL:
                            recognizer.cancel();
                            break;
                        default:
                            break;
                    }
                }
            };
            // Blocks here, handling posted messages for as long as the looper runs.
            Looper.loop();
        }
    }

    /**
     * Starts the worker thread once, when the singleton is first created, and waits for its
     * handler.
     */
    private PocketSphinxPlugin() {
        mRecognizerThread.start();
        // mHandler is volatile, so this spin sees the worker thread's assignment.
        while (mRecognizerThread.mHandler == null) {
            Thread.yield();
        }
    }

    public static PocketSphinxPlugin getInstance() {
        if (mPlugin == null) {
            mPlugin = new PocketSphinxPlugin();
        }
        return mPlugin;
    }

    public void registerUnity(String objectName) {
        Log.d(TAG, "registerUnity " + objectName);
        unityObject = objectName;
    }


    /**
     * syncAssets copies the app's bundled assets to a directory on the device and returns it, and
     * lmDir names the model folder inside it. onPostExecute runs on the main thread; on an
     * IOException only a stack trace is printed and Unity receives no message.
     */
    public void runRecognizerSetup(final String lmDir) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(UnityPlayer.currentActivity);
                    File assetDir = assets.syncAssets();
                    setupRecognizer(assetDir, lmDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    result.printStackTrace();
                } else {
                    Log.d(TAG, "PocketSphinx初始化成功");
                    UnityPlayer.UnitySendMessage(unityObject, unityOnSetup, "");
                }
            }
        }.execute();
    }

    /**
     * modelDir must hold the acoustic model together with command.dic, command.lm and
     * command.gram. addListener(this) routes recognizer events to the callbacks below.
     */
    private void setupRecognizer(File assetsDir, String lmDir) throws IOException {
        File modelDir = new File(assetsDir, lmDir);
        File dict = new File(modelDir, "command.dic");
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(modelDir)
                .setDictionary(dict)
                .setString("-lm", new File(modelDir, "command.lm").getAbsolutePath())
                .setKeywordThreshold(1e-20f)
                .getRecognizer();
        recognizer.addListener(this);

        File commandGrammar = new File(modelDir, "command.gram");
        recognizer.addGrammarSearch(COMMAND_SEARCH, commandGrammar);
    }

    /**
     * Posts asynchronously, so this returns before the recognizer begins listening.
     */
    public void startListening() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_START);
    }


    /**
     * stop ends listening and lets the recognizer deliver a final onResult, while cancel ends it
     * without a result.
     */
    public void stop() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_STOP);
    }

    public void cancel() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_CANCEL);
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
        UnityPlayer.UnitySendMessage(unityObject, unityOnBeginningOfSpeech, "");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "onEndOfSpeech");
        UnityPlayer.UnitySendMessage(unityObject, unityOnEndOfSpeech, "");
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        // A null hypothesis means nothing has been recognized yet and is skipped. Only the text
        // goes to Unity; the probability is only logged.
        if (hypothesis != null) {
            Log.d(TAG, "onPartialResult " + hypothesis.getHypstr() + " " + hypothesis.getProb());
            UnityPlayer.UnitySendMessage(unityObject, unityOnPartialResult, hypothesis.getHypstr());
        }
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            Log.d(TAG, "onResult " + hypothesis.getHypstr());
            UnityPlayer.UnitySendMessage(unityObject, unityOnResult, hypothesis.getHypstr());

        }
    }

    @Override
    public void onError(Exception e) {
        Log.d(TAG, "onError");
        // The exception is not passed on, so Unity receives an empty string.
        UnityPlayer.UnitySendMessage(unityObject, unityOnError, "");
    }

    @Override
    public void onTimeout() {
        Log.d(TAG, "onTimeout");
        UnityPlayer.UnitySendMessage(unityObject, unityOnTimeout, "");
    }
}
