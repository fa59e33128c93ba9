// Stand-in: one driving event found by the native SR analysis (see
// jni.sranalysis.SRAnalysisService). type: 1 speed up, 2 speed down, 3 turn right, 4 turn left,
// 7 shift right, 8 shift left; start is a frame index.
package com.bririrex.app.sdk.jni.model.output;

public class SR_S_RES_INFO {
    public int type;
    public int start;
    public int length;
    public long startTime;
    public float pitch;
    public float sx;
    public float sy;
}
