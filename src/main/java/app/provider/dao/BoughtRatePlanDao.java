/*
 * Writes bought rate plans through the ContentResolver at a URI made by appending "BoughtRatePlan"
 * to the shared contract URI. insert flattens the plan's SIM ICCID, its effective and expiry
 * dates, and the nested rate-plan flow, price and type into columns. queryByIccid reads the rows
 * for one card back through cursorToPlans, which rebuilds each plan column by column.
 */
package app.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.param.ParamPair;

import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 套餐表操作类
 */
public class BoughtRatePlanDao extends BaseProvider<BoughtRatePlan> {
	public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("BoughtRatePlan").build();
	
	public BoughtRatePlanDao(Context context) {
		super(context);
	}

	@Override
	public void insert(BoughtRatePlan info) {
		ContentValues values = new ContentValues();
        // The plan's getSimInfo() and getSimRatePlan() must be non-null, or this throws
        // NullPointerException.
        values.put("rateplan_simcard_iccid", info.getSimInfo().simCcid);
        values.put("rateplan_effective_date", info.getEffectiveDate());
        values.put("rateplan_expiry_date", info.getExpiryDate());
        values.put("rateplan_flow", info.getSimRatePlan().getRatePlanFlow());
        values.put("rateplan_price", info.getSimRatePlan().getRatePlanPrice());
        values.put("rateplan_type", info.getSimRatePlan().getRatePlanType());
        
        mContext.getContentResolver().insert(CONTENT_URI, values);
	}

	@Override
	public int update(BoughtRatePlan info) {
		return 1;
	}

	@Override
	public List<BoughtRatePlan> queryAll() {
		return null;
	}
	
	/**
	 * 查询某张卡下的所有套餐    根据添加时间的倒序
	 */
	public List<BoughtRatePlan> queryByIccid(String iccid) {
		String selection = "rateplan_simcard_iccid"+"=?";
		// "_id desc" returns the highest row id first; for example rows 3, 5 and 9 come back as 9,
		// 5, 3.
		Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, new String[]{iccid}, "_id desc");
		return cursorToPlans(c);
	}

	/**
	 * 将游标转换为实体
	 */
	private List<BoughtRatePlan> cursorToPlans(Cursor c) {
		List<BoughtRatePlan> plans = new ArrayList<BoughtRatePlan>();
		// A null cursor yields an empty list, never null. The cursor is closed once all rows are
		// read.
		if (c != null) {
			while (c.moveToNext()) {
				BoughtRatePlan plan = new BoughtRatePlan();
				plan.setEffectiveDate(c.getLong(c.getColumnIndex("rateplan_effective_date")));
				plan.setExpiryDate(c.getLong(c.getColumnIndex("rateplan_expiry_date")));
				// This relies on a new BoughtRatePlan already holding non-null SIM info and
				// rate-plan objects to fill in.
				plan.getSimInfo().simCcid = c.getString(c.getColumnIndex("rateplan_simcard_iccid"));
				plan.getSimRatePlan().setRatePlanFlow(c.getDouble(c.getColumnIndex("rateplan_flow")));
				plan.getSimRatePlan().setRatePlanPrice(c.getDouble(c.getColumnIndex("rateplan_price")));
				plan.getSimRatePlan().setRatePlanType(c.getInt(c.getColumnIndex("rateplan_type")));
				plans.add(plan);
			}
			c.close();
		}
		return plans;
	}
	
	/** 获得数据库需要新加的列*/
	public static List<ParamPair> getNewAddColumns() {
	    return null;
    }
}
