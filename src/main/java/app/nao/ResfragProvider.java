/*
 * Declares the content URI for story records and lists the columns getNewAddColumns reports for
 * Resfrag, each as a name, SQL type and value.
 */
package app.nao;

import android.net.Uri;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.provider.DdpContract;
import com.bririrex.app.sdk.provider.BaseProvider;

import java.util.ArrayList;
import java.util.List;

import app.param.ParamPair;

public class ResfragProvider extends BaseProvider<Resfrag>{

    public static final Uri storyUri = DdpContract.contentUri.buildUpon().appendPath("story").build();
    
    /**
     * Passes BaseProvider a null Context instead of one supplied by a caller.
     */
    protected ResfragProvider() {
        super(null);
    }
    
    public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> paramList = new ArrayList<>();
        paramList.add(new ParamPair("is_deleted", "TINYINT", 0));
        paramList.add(new ParamPair("track_file_size", "BIGINT", 0));
        return paramList;
    }

}
