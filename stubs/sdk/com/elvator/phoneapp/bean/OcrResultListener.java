package com.elvator.phoneapp.bean;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: gets the OCR service's answer.
 */
public interface OcrResultListener {
    void onResult(String result);
}
