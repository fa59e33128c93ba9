/*
 * Exposes one SQLite database through an Android ContentProvider, sending each URI under a single
 * authority to one table. A static UriMatcher turns the path into an integer code.
 * createTableSelection and createMatchSelection then turn that code into a SelectionBuilder that
 * names the table and, for item paths, adds an _id filter. query accepts both directory and item
 * paths, while insert, update and delete act only on directory paths and notify observers of the
 * request URI after writing. applyBatch runs a list of operations inside one transaction, and each
 * operation calls back into these same methods. Every method gets its database from the helper
 * that onCreate builds.
 */
package com.bririrex.app.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import ad.AdDao;
import app.statistics.StatisticCountTable;
import app.statistics.StatisticStatusTable;
import app.device.db.DeviceDao;
import app.data.AlbumDao;
import app.data.VImageDao;
import app.data.VVideoDao;
import app.update.UpdateInfoProvider;
import app.config3.AppConfigProvider;
import app.provider.devuuid.DeviceUuidTable;
import app.feedback.FeedbackDao;
import app.feedback.FeedbackMsgDao;
import app.provider.dao.BoughtRatePlanDao;
import app.provider.dao.DevUserAuthorityDao;
import app.provider.dao.LocalSaveUserOptDao;
import app.nao.ResfragProvider;
import app.nao.TrackProvider;
import app.nao.TrackPointDao;

import java.util.ArrayList;

public class VYProvider extends ContentProvider {
	
	/**
	 * Created in onCreate and shared by every read and write path, including the operations that
	 * applyBatch replays.
	 */
	private DdpDatabaseHelper dbHelper;
    /**
     * Built once when the class loads and only read afterwards, so the same matcher serves calls
     * on any thread.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    
    private static UriMatcher buildUriMatcher(){
    	UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    	matcher.addURI("com.example_app.apps.camera.c05", "device", 1);
        matcher.addURI("com.example_app.apps.camera.c05", "device/*", 2);
    	matcher.addURI("com.example_app.apps.camera.c05", "valbum", 257);
        matcher.addURI("com.example_app.apps.camera.c05", "valbum/*", 258);
        matcher.addURI("com.example_app.apps.camera.c05", "vvideo", 513);
        matcher.addURI("com.example_app.apps.camera.c05", "vvideo/*", 514);
        matcher.addURI("com.example_app.apps.camera.c05", "vimage", 769);
        matcher.addURI("com.example_app.apps.camera.c05", "vimage/*", 770);
        
        // The path name and the table name differ for some resources: "vupdateinfo" maps to table
        // "vupdate", "device" maps to "vdev" and "devuuid" maps to "uuid". The switches below must
        // keep these pairings in step with the matcher.
        matcher.addURI("com.example_app.apps.camera.c05", "vupdateinfo", 1025);
        matcher.addURI("com.example_app.apps.camera.c05", "vupdateinfo/*", 1026);
        
        matcher.addURI("com.example_app.apps.camera.c05", "vconfig", 1281);
        matcher.addURI("com.example_app.apps.camera.c05", "vconfig/*", 1282);
        
        matcher.addURI("com.example_app.apps.camera.c05", "user", 1537);
        matcher.addURI("com.example_app.apps.camera.c05", "user/*", 1538);
        
        matcher.addURI("com.example_app.apps.camera.c05", "story", 2305);
        matcher.addURI("com.example_app.apps.camera.c05", "story/*", 2306);
        
        matcher.addURI("com.example_app.apps.camera.c05", "track", 2049);
        matcher.addURI("com.example_app.apps.camera.c05", "track/*", 2050);

        matcher.addURI("com.example_app.apps.camera.c05", "trackpoint", 3585);
        matcher.addURI("com.example_app.apps.camera.c05", "trackpoint/*", 3586);
        
        matcher.addURI("com.example_app.apps.camera.c05", "devuuid", 1793);
        matcher.addURI("com.example_app.apps.camera.c05", "devuuid/*", 1794);

        matcher.addURI("com.example_app.apps.camera.c05", "feedback", 3073);
        matcher.addURI("com.example_app.apps.camera.c05", "feedback/*", 3074);

        matcher.addURI("com.example_app.apps.camera.c05", "feedbackmsg", 3329);
        matcher.addURI("com.example_app.apps.camera.c05", "feedbackmsg/*", 3330);
        
        // Mixed-case paths such as "BoughtRatePlan" map to lowercase table names in the switches
        // below, so the registered string must be matched exactly.
        matcher.addURI("com.example_app.apps.camera.c05", "BoughtRatePlan", 3841);
        matcher.addURI("com.example_app.apps.camera.c05", "BoughtRatePlan/*", 3842);
        
        matcher.addURI("com.example_app.apps.camera.c05", "appbootscreen", 4097);
        matcher.addURI("com.example_app.apps.camera.c05", "appbootscreen/*", 4098);
        
        matcher.addURI("com.example_app.apps.camera.c05", "LocalSaveUserOptBean", 4353);
        matcher.addURI("com.example_app.apps.camera.c05", "LocalSaveUserOptBean/*", 4354);
        
        matcher.addURI("com.example_app.apps.camera.c05", "DevUserAuthorityModel", 4609);
        matcher.addURI("com.example_app.apps.camera.c05", "DevUserAuthorityModel/*", 4610);
        
        matcher.addURI("com.example_app.apps.camera.c05", "statisticcount", 4865);
        matcher.addURI("com.example_app.apps.camera.c05", "statisticcount/*", 4866);
        
        matcher.addURI("com.example_app.apps.camera.c05", "statisticstatus", 5121);
        matcher.addURI("com.example_app.apps.camera.c05", "statisticstatus/*", 5122);
        
    	return matcher;
    }
    
    // Only directory URIs map to a table here; item URIs are rejected.
    private SelectionBuilder createTableSelection(Uri uri){
    	// UriMatcher.match returns NO_MATCH (-1) for any path not registered above, and that value
    	// falls through to the default branch and throws.
    	int match = uriMatcher.match(uri);
    	SelectionBuilder selection = new SelectionBuilder();
    	switch (match) {
        case 1:
        	return selection.table("vdev");
        case 257:
        	return selection.table("valbum");
        case 513:
        	return selection.table("vvideo");
        case 769:
        	return selection.table("vimage");
        case 1025:
        	return selection.table("vupdate");
        case 1281:
        	return selection.table("vconfig");
        case 1537:
        	return selection.table("user");
        case 2305:
        	return selection.table("story");
        case 2049:
        	return selection.table("track");
        case 3585:
        	return selection.table("trackpoint");
        case 1793:
        	return selection.table("uuid");
        case 2817:
        	return selection.table("push");
        case 2561:
        	return selection.table("interact");
        case 3073:
        	return selection.table("feedback");
        case 3329:
        	return selection.table("feedbackmsg");
        case 3841:
            return selection.table("boughtrateplan");
        case 4097:
            return selection.table("appbootscreen");
        case 4353:
            return selection.table("localsaveuseroptbean");
        case 4609:
            return selection.table("devuserauthoritymodel");
        case 4865:
        	return selection.table("statisticcount");
        case 5121:
        	return selection.table("statisticstatus");
        default:
            // The message includes the numeric code, so an item URI such as "user/5" reports 1538
            // and a wholly unknown path reports -1.
            throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
    	}
    }
    
    /**
     * The match code is passed in rather than recomputed, so it must come from uriMatcher.match on
     * the same uri. Each item case reads the id from the second path segment. For example, a URI
     * ending in "valbum/17" has the segments ["valbum", "17"], so the id is "17" and it is bound
     * as the argument of "_id=?".
     */
    private SelectionBuilder createMatchSelection(Uri uri, int match){
    	SelectionBuilder selection = new SelectionBuilder();
    	switch (match) {
        case 1:
            return selection.table("vdev");
        case 2:
            // Binding the id as an argument instead of splicing it into the SQL text keeps any
            // text matched by "*" out of the statement.
            return selection.table("vdev").where("_id=?", uri.getPathSegments().get(1));
        case 257:
            return selection.table("valbum");
        case 258:
            return selection.table("valbum").where("_id=?", uri.getPathSegments().get(1));
        case 513:
            return selection.table("vvideo");
        case 514:
            return selection.table("vvideo").where("_id=?", uri.getPathSegments().get(1));
        case 769:
            return selection.table("vimage");
        case 770:
            return selection.table("vimage").where("_id=?", uri.getPathSegments().get(1));
        case 1025:
            return selection.table("vupdate");
        case 1026:
            return selection.table("vupdate").where("_id=?", uri.getPathSegments().get(1));
        case 1281:
            return selection.table("vconfig");
        case 1282:
            return selection.table("vconfig").where("_id=?", uri.getPathSegments().get(1));
        case 1537:
            return selection.table("user");
        case 1538:
            return selection.table("user").where("_id=?", uri.getPathSegments().get(1));
        case 2049:
            return selection.table("track");
        case 2050:
            return selection.table("track").where("_id=?", uri.getPathSegments().get(1));
        case 2305:
            return selection.table("story");
        case 2306:
            return selection.table("story").where("_id=?", uri.getPathSegments().get(1));
        case 3585:
            return selection.table("trackpoint");
        case 3586:
            return selection.table("trackpoint").where("_id=?", uri.getPathSegments().get(1));
        case 1793:
            return selection.table("uuid");
        case 1794:
            return selection.table("uuid").where("_id=?", uri.getPathSegments().get(1));
        case 3073:
            return selection.table("feedback");
        case 3074:
            return selection.table("feedback").where("_id=?", uri.getPathSegments().get(1));
        case 3329:
            return selection.table("feedbackmsg");
        case 3330:
            return selection.table("feedbackmsg").where("_id=?", uri.getPathSegments().get(1));
        case 3841:
            return selection.table("boughtrateplan");
        case 3842:
            return selection.table("boughtrateplan").where("_id=?", uri.getPathSegments().get(1));
        case 4097:
            return selection.table("appbootscreen");
        case 4098:
            return selection.table("appbootscreen").where("_id=?", uri.getPathSegments().get(1));
        case 4353:
            return selection.table("localsaveuseroptbean");
        case 4354:
            return selection.table("localsaveuseroptbean").where("_id=?", uri.getPathSegments().get(1));
        case 4609:
            return selection.table("devuserauthoritymodel");
        case 4610:
            return selection.table("devuserauthoritymodel").where("_id=?", uri.getPathSegments().get(1));
        case 4865:
            return selection.table("statisticcount");
        case 4866:
            return selection.table("statisticcount").where("_id=?", uri.getPathSegments().get(1));
        case 5121:
            return selection.table("statisticstatus");
        case 5122:
            return selection.table("statisticstatus").where("_id=?", uri.getPathSegments().get(1));
        // Unlike createTableSelection, this accepts item codes, which is what lets query read a
        // single row.
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
    	}
    }

	/**
	 * Replays operations in order against this provider inside one database transaction and
	 * returns one result for each operation.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// The operations reach the database through this provider's own methods, which ask
		// dbHelper for the writable database again, so they run inside the transaction begun here.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            // The shared results array and the index let an operation refer back to the results of
            // earlier operations, for example the URI from an insert earlier in the same batch.
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Only reached if no operation threw. An OperationApplicationException or any runtime
            // exception skips this line, so endTransaction ends the transaction without committing
            // it.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on both success and failure, so the transaction begun above is always closed
            // before the method exits.
            db.endTransaction();
        }
	}

	/**
	 * Deletes rows from a directory URI's table that match the caller's selection, and returns the
	 * number of rows removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A delete on DdpContract.contentUri returns 1 without opening the database, touching any
		// table or sending a notification.
		if (uri.equals(DdpContract.contentUri)) {
            return 1;
        }
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null selection adds no filter here, so every row of the table would be deleted.
		int count = createTableSelection(uri).where(selection, selectionArgs).delete(db);
		// The notification is sent for the request URI, so observers registered on that path or
		// its ancestors are told of the change.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns the "vnd.android.cursor.dir" MIME type for directory codes and the
	 * "vnd.android.cursor.item" type for item codes, following the Android convention. The subtype
	 * uses the path name, not the table name, for example "vupdateinfo" rather than "vupdate".
	 */
	@Override
	public String getType(Uri uri) {
		int match = uriMatcher.match(uri);
        switch (match) {
            case 1: return "vnd.android.cursor.dir/vnd.vy.app.device";
            case 2: return "vnd.android.cursor.item/vnd.vy.app.device";
            case 257: return "vnd.android.cursor.dir/vnd.vy.app.valbum";
            case 258: return "vnd.android.cursor.item/vnd.vy.app.valbum";
            case 513: return "vnd.android.cursor.dir/vnd.vy.app.vvideo";
            case 514: return "vnd.android.cursor.item/vnd.vy.app.vvideo";
            case 769: return "vnd.android.cursor.dir/vnd.vy.app.vimage";
            case 770: return "vnd.android.cursor.item/vnd.vy.app.vimage";
            case 1025: return "vnd.android.cursor.dir/vnd.vy.app.vupdateinfo";
            case 1026: return "vnd.android.cursor.item/vnd.vy.app.vupdateinfo";
            case 1281: return "vnd.android.cursor.dir/vnd.vy.app.vconfig";
            case 1282: return "vnd.android.cursor.item/vnd.vy.app.vconfig";
            case 1537: return "vnd.android.cursor.dir/vnd.vy.app.user";
            case 1538: return "vnd.android.cursor.item/vnd.vy.app.user";
            case 2305: return "vnd.android.cursor.dir/vnd.vy.app.story";
            case 2306: return "vnd.android.cursor.item/vnd.vy.app.story";
            case 2049: return "vnd.android.cursor.dir/vnd.vy.app.track";
            case 2050: return "vnd.android.cursor.item/vnd.vy.app.track";
            case 3585: return "vnd.android.cursor.dir/vnd.vy.app.trackpoint";
            case 3586: return "vnd.android.cursor.item/vnd.vy.app.trackpoint";
            case 1793: return "vnd.android.cursor.dir/vnd.vy.app.devuuid";
            case 1794: return "vnd.android.cursor.item/vnd.vy.app.devuuid";
            case 3073: return "vnd.android.cursor.dir/vnd.vy.app.feedback";
            case 3074: return "vnd.android.cursor.item/vnd.vy.app.feedback";
            case 3329: return "vnd.android.cursor.dir/vnd.vy.app.feedbackmsg";
            case 3330: return "vnd.android.cursor.item/vnd.vy.app.feedbackmsg";
            case 3841: return "vnd.android.cursor.dir/vnd.vy.app.BoughtRatePlan";
            case 3842: return "vnd.android.cursor.item/vnd.vy.app.BoughtRatePlan";
            case 4097: return "vnd.android.cursor.dir/vnd.vy.app.appbootscreen";
            case 4098: return "vnd.android.cursor.item/vnd.vy.app.appbootscreen";
            case 4353: return "vnd.android.cursor.dir/vnd.vy.app.LocalSaveUserOptBean";
            case 4354: return "vnd.android.cursor.item/vnd.vy.app.LocalSaveUserOptBean";
            case 4609: return "vnd.android.cursor.dir/vnd.vy.app.DevUserAuthorityModel";
            case 4610: return "vnd.android.cursor.item/vnd.vy.app.DevUserAuthorityModel";
            case 4865: return "vnd.android.cursor.dir/vnd.vy.app.statisticcount";
            case 4866: return "vnd.android.cursor.item/vnd.vy.app.statisticcount";
            case 5121: return "vnd.android.cursor.dir/vnd.vy.app.statisticstatus";
            case 5122: return "vnd.android.cursor.item/vnd.vy.app.statisticstatus";
            // Unregistered URIs throw here, as they do in every other method, rather than
            // returning null.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
	}

	/**
	 * Inserts one row into the table for a directory URI and returns the row's URI. Item URIs and
	 * unknown URIs throw in the default branch before any write happens.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri resultUri = null;
		long rowId;
        // Each case runs the same three steps: insert, notify observers of the request URI, and
        // pick the base URI to return. A new resource needs all three steps plus matching entries
        // in the matcher and both selection builders.
        switch (uriMatcher.match(uri)) {
            case 1: {
                // insertOrThrow raises an SQLException when the insert fails, for example on a
                // constraint violation. rowId therefore never holds the -1 failure value, and no
                // notification is sent for a failed insert.
                rowId = db.insertOrThrow("vdev", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI is built from this constant, not from the request URI. For
                // example, inserting row 7 into "vdev" returns DeviceDao.contentUri with "/7"
                // appended.
                resultUri = DeviceDao.contentUri;
                break;
            }
            case 257: {
                rowId = db.insertOrThrow("valbum", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = AlbumDao.contentUri;
                break;
            }
            case 513: {
                rowId = db.insertOrThrow("vvideo", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = VVideoDao.contentUri;
                break;
            }
            case 769: {
                rowId = db.insertOrThrow("vimage", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = VImageDao.contentUri;
                break;
            }
            case 1025: {
                rowId = db.insertOrThrow("vupdate", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = UpdateInfoProvider.CONTENT_URI;
                break;
            }
            case 1281: {
                rowId = db.insertOrThrow("vconfig", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = AppConfigProvider.CONTENT_URI;
                break;
            }
            case 1537: {
                rowId = db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = UserDao.CONTENT_URI;
                break;
            }
            case 2305: {
                rowId = db.insertOrThrow("story", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = ResfragProvider.storyUri;
                break;
            }
            case 2049: {
                rowId = db.insertOrThrow("track", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = TrackProvider.trackUri;
                break;
            }
            case 3585: {
                rowId = db.insertOrThrow("trackpoint", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = TrackPointDao.CONTENT_URI;
                break;
            }
            case 1793: {
                rowId = db.insertOrThrow("uuid", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = DeviceUuidTable.CONTENT_URI;
                break;
            }
            case 3073: {
                rowId = db.insertOrThrow("feedback", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = FeedbackDao.feedbackUri;
                break;
            }
            case 3329: {
                rowId = db.insertOrThrow("feedbackmsg", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = FeedbackMsgDao.msgUri;
                break;
            }
            case 3841: {
                rowId = db.insertOrThrow("boughtrateplan", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = BoughtRatePlanDao.CONTENT_URI;
                break;
            }
            case 4097: {
                rowId = db.insertOrThrow("appbootscreen", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The "appbootscreen" table returns AdDao's URI, so callers of this path get a URI
                // defined by the ad code.
                resultUri = AdDao.CONTENT_URI;
                break;
            }
            case 4353: {
                rowId = db.insertOrThrow("localsaveuseroptbean", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = LocalSaveUserOptDao.CONTENT_URI;
                break;
            }
            case 4609: {
                rowId = db.insertOrThrow("devuserauthoritymodel", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = DevUserAuthorityDao.CONTENT_URI;
                break;
            }
            case 4865: {
            	rowId = db.insertOrThrow("statisticcount", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = StatisticCountTable.CONTENT_URI;
            	break;
            }
            case 5121: {
            	rowId = db.insertOrThrow("statisticstatus", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = StatisticStatusTable.CONTENT_URI;
            	break;
            }
            // Item codes such as 2 or 514 also land here, so an insert must target the bare
            // directory path.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The id is the row id insertOrThrow returned, which is the "_id" of every table here,
        // given by the caller or assigned by the database. resultUri is never null here, because
        // every other path throws first.
        return resultUri.buildUpon().appendPath(String.valueOf(rowId)).build();
	}

	/**
	 * Builds only the helper here. Android calls this before the other provider methods, which is
	 * why they can use dbHelper without a null check.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DdpDatabaseHelper(getContext());
		return true;
	}

	/**
	 * The only method that accepts item URIs: "trackpoint/9" reads row 9 of table "trackpoint",
	 * and a bare "trackpoint" reads the whole table, filtered by the caller's selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A readable database is enough here because query never writes.
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final int match = uriMatcher.match(uri);
		// Any unknown path throws here, before the database is used.
		final SelectionBuilder queryBuilder = createMatchSelection(uri, match);
		// The caller's selection and arguments are added to the builder after any _id filter, and
		// the cursor comes back with the caller's projection and sort order.
		return queryBuilder.where(selection, selectionArgs).query(db, projection, sortOrder);
	}

	/**
	 * Applies values to rows in a directory URI's table that match the caller's selection, and
	 * returns the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Just as in delete, an item URI throws in createTableSelection, and a null selection
		// updates every row in the table.
		int count = createTableSelection(uri).where(selection, selectionArgs).update(db, values);
		// The notification is sent even when the count is 0, so observers are told whether or not
		// any row actually changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
