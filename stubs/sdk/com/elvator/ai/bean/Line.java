package com.elvator.ai.bean;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: one line that OCR recognised.
 */
public class Line {
    private String word;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
