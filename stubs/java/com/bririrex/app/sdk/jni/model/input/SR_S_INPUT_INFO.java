// Stand-in: input of the native SR analysis (see jni.sranalysis.SRAnalysisService).
package com.bririrex.app.sdk.jni.model.input;

public class SR_S_INPUT_INFO {
    public String videoName;
    public String srFilePath;
    public int dataRate;
    public String dataSavePath;
}
