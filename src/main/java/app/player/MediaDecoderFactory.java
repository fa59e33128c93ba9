/*
 * Chooses an H.264 decoder for a stream. Realtime streams reuse one shared MdCodecH264 when the
 * platform's MediaCodec class exists and PlayerConfig allows it, and all other requests get a new
 * H264Decoder on each call. The decoder returned last is also kept in the static decoder field.
 */
package app.player;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;
import com.bririrex.app.sdk.utils.decoder.H264Decoder;
import com.bririrex.app.sdk.utils.decoder.MdCodecH264;

public class MediaDecoderFactory {
    
    public static String supportStatusAction = "mdcode_suport_status";
    
    public static String supportExtraKey = "mdcode_is_suport";
    
    public static MdCodecH264 mdCodec;
    
    public static AbsH264Decoder decoder;

    private static String logTag = "MediaDecoderFactory";
    /**
     * Synchronized, so the shared MdCodecH264 is created only once. Support is checked only for
     * realtime requests, so the status broadcast goes out only then; a realtime fallback shows a
     * long toast when PlayerConfig.logInit is set, and any error from showing it is ignored.
     */
    public synchronized static AbsH264Decoder createDecoder(Context context,boolean realtime) {
        if(realtime && isMediaCodecSupported(context )){
            if(mdCodec == null){
                mdCodec = new MdCodecH264();
            }
            decoder =  mdCodec;
        } else {
            if(PlayerConfig.logInit && realtime){
                try
                {
                    Toast.makeText(context, "此机器不支持预览硬解，需定位！！！", Toast.LENGTH_LONG).show();
                }catch(Exception e)
                {
                }
            }
            decoder = new H264Decoder();
        }
        return decoder;
    }

    private static boolean isMediaCodecSupported(Context context) {
        boolean supported = false;
        boolean classFound;
        try {
            Class.forName("android.media.MediaCodec");
            classFound = true;
        } catch (ClassNotFoundException e) {
            VLog.v(logTag, "isSupportMediaCodec:ClassNotFoundException");
            classFound = false;
        }

        // The broadcast carries whether the class was found and is sent on every check, even when
        // the config then rules hardware decoding out.
        Intent intent = new Intent(supportStatusAction);
        intent.putExtra(supportExtraKey, classFound);
        context.sendBroadcast(intent);

        // hardware decoding is only used when the config value is 1
        if (classFound && PlayerConfig.decodeErrorCode == 1) {
            supported = true;
        }
        VLog.v(logTag, "isSupportMediaCodec=" + supported);
        return supported;
    }
}
