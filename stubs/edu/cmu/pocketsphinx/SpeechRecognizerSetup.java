// Replacement of pocketsphinx-android's SpeechRecognizerSetup: keeps the decoder settings under
// their pocketsphinx option names and hands them to the recognizer.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores string options; the recognizer reads only -hmm and -dict, so -kws_threshold, unlike in
 * the library, does nothing.
 */
public class SpeechRecognizerSetup {
    private final Map<String, String> config = new HashMap<>();

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        return setString("-hmm", model.getPath());
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        return setString("-dict", dictionary.getPath());
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return setString("-kws_threshold", String.valueOf(threshold));
    }

    public SpeechRecognizerSetup setString(String key, String value) {
        config.put(key, value);
        return this;
    }

    public SpeechRecognizer getRecognizer() {
        return new SpeechRecognizer(config);
    }
}
