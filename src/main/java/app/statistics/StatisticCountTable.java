/*
 * Provider table for StatisticCountInfo rows, addressed by the statisticcount path appended to
 * DdpContract.contentUri. It passes null to its base constructor and reports no added columns.
 */
package app.statistics;

import android.net.Uri;

import app.param.ParamPair;

import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.List;

public class StatisticCountTable extends BaseProvider<StatisticCountInfo> {

	public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("statisticcount").build();

	protected StatisticCountTable() {
		super(null);
	}

	public static List<ParamPair> getNewAddColumns() {
		return null;
	}
}
