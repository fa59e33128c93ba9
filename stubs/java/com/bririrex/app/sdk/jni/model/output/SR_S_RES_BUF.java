// Stand-in: a list of driving events found by the native SR analysis (see
// jni.sranalysis.SRAnalysisService).
package com.bririrex.app.sdk.jni.model.output;

import java.util.List;

public class SR_S_RES_BUF {
    public List<SR_S_RES_INFO> infoList;
}
