package com.elvator.ai.bean;

import java.util.List;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: the OCR service's answer,
 * {"content":[{"word":"..."}]}, one Line for each recognised line, top to bottom.
 */
public class OcrResponse {
    private List<Line> content;

    public List<Line> getContent() {
        return content;
    }

    public void setContent(List<Line> content) {
        this.content = content;
    }
}
