/*
 * Provider table for StatisticStatusInfo rows at the statisticstatus path under
 * DdpContract.contentUri. The constructor passes null to BaseProvider, and getNewAddColumns
 * returns null rather than an empty list.
 */
package app.statistics;

import android.net.Uri;

import app.param.ParamPair;

import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.List;

public class StatisticStatusTable extends BaseProvider<StatisticStatusInfo> {

    public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("statisticstatus").build();

    protected StatisticStatusTable() {
        super(null);
    }

    public static List<ParamPair> getNewAddColumns() {
        return null;
    }
}
