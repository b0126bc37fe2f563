package com.belrozo.videobox.confapp;

// Stand-in for the engine's SDK settings of a meeting: a watermark text only if the app set one.
public class SDKConfContext {
    public String customizedWaterMarkText;

    public String getCustomizedWaterMarkText() {
        return customizedWaterMarkText;
    }
}
