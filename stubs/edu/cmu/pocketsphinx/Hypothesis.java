// Replacement of pocketsphinx-android's Hypothesis: the words recognized. pocketsphinx_continuous
// prints no probability, so SpeechRecognizer gives 0.
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;
    private final int prob;

    public Hypothesis(String hypstr, int prob) {
        this.hypstr = hypstr;
        this.prob = prob;
    }

    public String getHypstr() {
        return hypstr;
    }

    public int getProb() {
        return prob;
    }
}
