// Stand-in for the app's native H.264 decoder library (com.bririrex.app.sdk.utils.decoder): the
// picture size a decoder reports.
package com.bririrex.app.sdk.utils.decoder;

public class VMediaVideoFormater {
    public int width;
    public int height;
}
