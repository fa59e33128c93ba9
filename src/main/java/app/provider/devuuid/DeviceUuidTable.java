/*
 * Builds the devuuid content URI under the contract's base URI; the provider passes null to its
 * base and getNewAddColumns returns null, so callers get no column list.
 */
package app.provider.devuuid;

import android.net.Uri;

import app.param.ParamPair;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.List;

public class DeviceUuidTable extends BaseProvider<Object> {
    public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("devuuid").build();

    protected DeviceUuidTable() {
        super(null);
    }

    public static List<ParamPair> getNewAddColumns() {
        return null;
    }
}
