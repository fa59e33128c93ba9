// Stand-in: output of the native SR analysis (see jni.sranalysis.SRAnalysisService), one entry a
// frame in each array.
package com.bririrex.app.sdk.jni.model.output;

public class SR_S_FEATURE_INFO {
    public int length;
    public float[] sx;
    public float[] sy;
    public float[] pitch;
    public float[] bend;
    public float[] gx;
    public float[] gy;
    public SR_S_RES_BUF turnBuf;
    public SR_S_RES_BUF changeLaneBuf;
    public SR_S_RES_BUF accXBuf;
}
