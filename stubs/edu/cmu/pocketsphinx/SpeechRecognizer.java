// Replacement of pocketsphinx-android's SpeechRecognizer (its served jar needs a native library
// that exists for no host here). startListening records 16 kHz mono 16-bit audio from
// android.media.AudioRecord; stop() decodes the recording with Debian's pocketsphinx_continuous,
// using the acoustic model, the dictionary and the JSGF grammar of the search. Listener calls are
// posted to the main looper, as in the library.
package edu.cmu.pocketsphinx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Maps each search name to a JSGF file; startListening runs a RecorderThread that stores every
 * 16-bit sample low byte first and posts onBeginningOfSpeech at the first sample above
 * SPEECH_LEVEL, and stop joins that thread, then decodes the whole recording on the calling
 * thread.
 */
public class SpeechRecognizer {
    private static final int SAMPLE_RATE = 16000;
    /** A sample louder than this ends the silence before speech. */
    private static final int SPEECH_LEVEL = 1000;

    private final Map<String, String> config;
    private final Map<String, File> grammars = new HashMap<>();
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecorderThread recorder;

    SpeechRecognizer(Map<String, String> config) {
        this.config = config;
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addGrammarSearch(String name, File file) {
        grammars.put(name, file);
    }

    /** Starts recording for the named search; false if already listening. */
    public boolean startListening(String searchName) {
        if (recorder != null) {
            return false;
        }
        recorder = new RecorderThread(grammars.get(searchName));
        recorder.start();
        return true;
    }

    /** Ends the recording and posts onEndOfSpeech and onResult, or onError if decoding fails. */
    public boolean stop() {
        RecorderThread stopped = end();
        if (stopped == null) {
            return false;
        }
        try {
            // Unlike the library, which decodes while recording and posts partial results, this
            // stub decodes only here, blocking the caller, and never calls onPartialResult or
            // onTimeout.
            String words = decode(stopped.pcm.toByteArray(), stopped.grammar);
            // onEndOfSpeech is tied to stop here, not to detected silence as in the library.
            post(l -> l.onEndOfSpeech());
            post(l -> l.onResult(words.isEmpty() ? null : new Hypothesis(words, 0)));
        } catch (IOException | InterruptedException e) {
            post(l -> l.onError(e));
        }
        return true;
    }

    /** Ends the recording without a result. */
    public boolean cancel() {
        return end() != null;
    }

    private RecorderThread end() {
        RecorderThread stopped = recorder;
        recorder = null;
        if (stopped != null) {
            stopped.running = false;
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return stopped;
    }

    private String decode(byte[] pcm, File grammar) throws IOException, InterruptedException {
        File raw = File.createTempFile("utterance", ".raw");
        try {
            Files.write(raw.toPath(), pcm);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(),
                    "-hmm", config.get("-hmm"), "-dict", config.get("-dict"), "-jsgf", grammar.getPath(),
                    "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            StringBuilder words = new StringBuilder();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        words.append(words.length() > 0 ? " " : "").append(line.trim());
                    }
                }
            }
            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("pocketsphinx_continuous exited with " + status);
            }
            return words.toString();
        } finally {
            raw.delete();
        }
    }

    private void post(final Consumer<RecognitionListener> event) {
        mainHandler.post(() -> listeners.forEach(event));
    }

    private class RecorderThread extends Thread {
        final File grammar;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        volatile boolean running = true;

        RecorderThread(File grammar) {
            this.grammar = grammar;
        }

        @Override
        public void run() {
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8192));
            short[] buffer = new short[1600];
            boolean speech = false;
            record.startRecording();
            while (running) {
                int n = record.read(buffer, 0, buffer.length);
                for (int i = 0; i < n; i++) {
                    pcm.write(buffer[i]);
                    pcm.write(buffer[i] >> 8);
                    if (!speech && Math.abs(buffer[i]) > SPEECH_LEVEL) {
                        speech = true;
                        post(l -> l.onBeginningOfSpeech());
                    }
                }
            }
            record.stop();
            record.release();
        }
    }
}
