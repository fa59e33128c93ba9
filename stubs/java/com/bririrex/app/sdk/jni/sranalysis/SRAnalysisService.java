// Stand-in for the native sensor-record (SR) analysis library (JNI), which no registry serves.
// It finds no SR data and analyses nothing, so sport playback falls back to the GPS data.
package com.bririrex.app.sdk.jni.sranalysis;

import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;

public class SRAnalysisService {

    public static SR_S_FEATURE_INFO SRAnalysisAllFeature(SR_S_INPUT_INFO inputInfo) {
        return null;
    }

    public static int SRHasIntersectSRDataFile(String videoName, String dirPath) {
        return 0;
    }
}
