/*
 * Keeps a local SQLite cache of photo and video records for the app, builds it from files found on
 * disk and through MediaStore, and serves it as RxJava Observables. queryLocalFileList collects
 * the files into DeviceFileInfo rows keyed by lowercase name. initLocalFileList stores those rows
 * along with one GroupInfo per day and media type. The list methods then read the groups newest
 * first and put a header item before each group's files, while getCacheFileListByPage hands out
 * one page per group and records it in QueryLog. Selection, edit mode and use state live in
 * columns of the file rows and are changed with bulk UPDATE statements, each followed by
 * mDaoSession.clear() so that later queries see the new values. Most queries filter on mFileType,
 * so getFileList or getCacheFileListByPage has to run first to set it.
 */
package com.lornenex.app.lib.device.internal

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.liulishuo.okdownload.core.Util
import com.orhanobut.logger.Logger
import com.lornenex.app.lib.device.config.FileConstants
import com.lornenex.app.lib.device.db.DaoMaster
import com.lornenex.app.lib.device.db.DaoSession
import com.lornenex.app.lib.device.db.DeviceFileInfoDao
import com.lornenex.app.lib.device.db.DeviceManagerInfoDao
import com.lornenex.app.lib.device.db.DeviceSQLiteHelper
import com.lornenex.app.lib.device.db.FilePageInfoDao
import com.lornenex.app.lib.device.db.GroupInfoDao
import com.lornenex.app.lib.device.db.QueryLogDao
import com.lornenex.app.lib.device.exception.EmptyListException
import com.lornenex.app.lib.device.exception.FilePageException
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DeviceManagerInfo
import com.lornenex.app.lib.device.module.FilePageInfo
import com.lornenex.app.lib.device.module.GroupInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lornenex.app.lib.device.module.QueryLog
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.utils.MyFileUtil
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.DataFormatException

/**
 * Abstract base for device file managers. It holds the DAOs and the shared query state, and
 * exposes protected helpers (deleteItem, deleteLocalFile, getSelectedFileList, initLocalFileList,
 * resetData and the loaders) for subclasses to combine.
 */
abstract class DeviceFileManagerImpl(builder: AbNetDelegate.Builder) : AbNetDelegate(builder), IDeviceFileManager {
    /**
     * getCacheFileListByPage sets this to true and getFileList sets it to its argument.
     * setFileUseState reads it to decide whether a use type of 2 also resets the device manager
     * record's useNet.
     */
    protected var mIsRemote = false
    private val mDeviceManagerInfoDao: DeviceManagerInfoDao by lazy { mDaoSession.deviceManagerInfoDao }
    /**
     * Set by deleteLocalFile when a MediaStore delete throws SecurityException.
     * delLocalFileAndroidQ later retries the delete for this file.
     */
    private var mPendingDeleteFile: DeviceFileInfo? = null
    /**
     * createFileInfo creates the three formatters lazily on API 26 and above, and loadCursorAlbum
     * sets them back to null after each scan.
     */
    protected var mYMDHMSFormat: DateTimeFormatter? = null
    protected var mYmdFormat: DateTimeFormatter? = null
    protected var mHMFormat: DateTimeFormatter? = null
    /**
     * Media type used as the filter by most queries; it starts at 0. In the loaders, 1 picks the
     * photo folders and 0 the video ones.
     */
    private var mFileType = 0
    /**
     * getSelectedFileList(1) sets this to true when at least one locked row with use 1 exists;
     * setFileLockDef sets it back to false.
     */
    private var mFileIsLock = false

    /**
     * Opens the writable "lornenex.db" database on first access and starts one session. Every DAO
     * below comes from this session and shares its entity cache, which is why each raw SQL update
     * is followed by clearing it.
     */
    protected val mDaoSession: DaoSession by lazy {
        val devOpenHelper: SQLiteDatabase =
            DeviceSQLiteHelper(mContext, "lornenex.db", null).writableDatabase
        DaoMaster(devOpenHelper).newSession()
    }
    protected val mGroupInfoDao: GroupInfoDao by lazy { mDaoSession.groupInfoDao }
    protected val mFileInfoDao: DeviceFileInfoDao by lazy { mDaoSession.deviceFileInfoDao }
    protected val mFilePageInfoDao: FilePageInfoDao by lazy { mDaoSession.filePageInfoDao }
    protected val mQueryLogDao: QueryLogDao by lazy { mDaoSession.queryLogDao }

    /**
     * Sets the file's use to 2 and saves it, which puts it in the set read by refreshDownloadState
     * and refreshFileInfo. Before that, useNet on the single device manager record is set to 0,
     * and a record is created if none exists.
     */
    override fun addDownloadTask(info: DeviceFileInfo): Observable<Int> =
        createObservableOnSubscribe { emitter ->
            try {
                // limit(1) makes unique() read only the first device manager row, so only that one
                // record is ever changed.
                var localInfo = mDeviceManagerInfoDao.queryBuilder().limit(1).unique()
                if (localInfo == null) {
                    localInfo = DeviceManagerInfo()
                    localInfo.id = System.currentTimeMillis()
                    localInfo.useNet = 0
                    mDeviceManagerInfoDao.insertOrReplace(localInfo)
                } else {
                    localInfo.useNet = 0
                    mDeviceManagerInfoDao.update(localInfo)
                }
            } catch (e: Exception) {
                // ignored
            }
            // Kept in its own try so that a failure on the device manager record cannot stop the
            // file update, because the first block's errors are swallowed.
            try {
                info.use = 2
                mFileInfoDao.update(info)
                emitter.onNext(0)
                emitter.onComplete()
            } catch (e: Exception) {
                // An error is passed on only while a subscriber is still attached; after disposal
                // it is printed instead. The other methods use the same pattern.
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }

    /**
     * Retries deleting the file saved in mPendingDeleteFile and then removes its row through
     * deleteItem using the delete result. With no pending file, it completes empty without
     * touching anything.
     */
    override fun delLocalFileAndroidQ(): Observable<DeviceFileInfo> =
        mPendingDeleteFile?.let {
            deleteLocalFile(it, 0).flatMap { status ->
                deleteItem(mPendingDeleteFile!!, status)
            }
        } ?: Observable.empty()


    /**
     * For delRet of 0 or more, deletes the row and emits it. If that leaves no viewType 2 rows of
     * mFileType in the group, it also deletes the GroupInfo and emits a header-shaped item
     * (viewType 1, name set to the group name) so the caller can drop that header too. A negative
     * delRet, such as -2 from a failed File.delete, only logs and completes with nothing emitted.
     */
    protected fun deleteItem(fileInfo: DeviceFileInfo, delRet: Int): Observable<DeviceFileInfo> {
        return createObservableOnSubscribe { emitter ->
            try {

                if (delRet >= 0) {
                    // The file name serves as the row key here, and deleteByKey depends on that.
                    mFileInfoDao.deleteByKey(fileInfo.getName())
                    emitter.onNext(fileInfo)
                    val size = mFileInfoDao.queryBuilder().where(
                        DeviceFileInfoDao.Properties.FileType.eq(mFileType),
                        DeviceFileInfoDao.Properties.ViewType.eq(2),
                        DeviceFileInfoDao.Properties.GroupName.eq(fileInfo.groupName)
                    ).count()
                    if (size == 0L) {
                        var gInfo: GroupInfo? = null
                        gInfo = mGroupInfoDao.queryBuilder()
                            .where(
                                GroupInfoDao.Properties.GroupName.eq(fileInfo.groupName),
                                GroupInfoDao.Properties.MediaType.eq(mFileType)
                            ).unique()
                        gInfo?.let { mGroupInfoDao.delete(it) }
                        // Built in memory only and never stored; its name and groupName are both
                        // the group name, which identifies the header to remove.
                        val info = DeviceFileInfo()
                        info.setName(fileInfo.groupName)
                        info.setGroupName(fileInfo.groupName)
                        info.viewType = 1
                        emitter.onNext(info)
                    }
                } else {
                    Log.e("DebugFileManagerImpl", "delItem: 删除失败," + fileInfo)
                }
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Emits a delete status that starts at delRet and is returned unchanged when localPath is
     * empty or is not a regular file. Direct file deletes give 0 on success and -2 on failure. On
     * API 29 and above, paths that do not contain the package name are deleted through
     * ContentResolver, and the status is then the number of rows it reports.
     */
    protected fun deleteLocalFile(fileInfo: DeviceFileInfo, delRet: Int = 0): Observable<Int> {
        return createObservableOnSubscribe { emitter ->
            try {
                var ret = delRet
                if (!fileInfo.localPath.isNullOrEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // App-specific paths contain the package name (case-insensitive match) and
                        // can be deleted as plain files. Any other localPath on these versions is
                        // the content URI string built by loadCursorAlbum.
                        if (fileInfo.localPath.contains(mContext.packageName, true)) {
                            val f = File(fileInfo.localPath)
                            if (f.isFile) {
                                ret = if (f.delete()) 0 else -2
                            }
                        } else {
                            try {
                                if (fileInfo.name.lowercase(Locale.ROOT).endsWith("jpg")) {

                                }
                                // The URI from loadCursorAlbum already ends in the row id, and the
                                // _id selection matches the same id again.
                                ret = mContext.contentResolver.delete(
                                    Uri.parse(fileInfo.localPath), "_id = ?", arrayOf(fileInfo.id.toString())
                                )
                            } catch (e: SecurityException) {
                                // The file is stored before the rethrow so that
                                // delLocalFileAndroidQ can retry it; the exception itself still
                                // reaches onError.
                                mPendingDeleteFile = fileInfo
                                throw e
                            }
                        }
                    } else {
                        val f = File(fileInfo.localPath)
                        if (f.isFile) {
                            ret = if (f.delete()) 0 else -2
                        }
                    }
                }
                emitter.onNext(ret)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Fails with EmptyListException when mFileType has no rows, so edit mode is never entered for
     * an empty list. Otherwise it sets the global EDIT_MODE flag and runs setEditMode, which
     * clears use and selection on every viewType 2 row and sets enableSelector to match enable.
     */
    override fun enableFileSelector(enable: Boolean): Observable<Boolean> {
        return createObservableOnSubscribe { emitter ->
            try {
                val fileCount =
                    mFileInfoDao.queryBuilder()
                        .where(DeviceFileInfoDao.Properties.FileType.eq(mFileType)).count()
                if (fileCount == 0L) {
                    throw EmptyListException("list size is 0")
                }
                FileConstants.EDIT_MODE = enable
                setEditMode(enable)
                emitter.onNext(enable)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    override fun fileIsLock(): Boolean {
        return mFileIsLock
    }

    /**
     * currentPage is used only for the range check. The page actually returned is chosen from
     * QueryLog, which records the pages already served. Calling this sets mFileType and mIsRemote
     * to true, and it refreshes the selector columns according to the global edit mode before
     * reading.
     */
    override fun getCacheFileListByPage(
        fileType: Int,
        currentPage: Int
    ): Observable<List<DeviceFileInfo?>> {
        return createObservableOnSubscribe { emitter ->
            try {
                // Reads the FilePageInfo row. If there is none, the cast of null throws and the
                // error goes to onError.
                val pageInfo = mFilePageInfoDao.queryBuilder()
                    .orderDesc(FilePageInfoDao.Properties.Id).unique() as FilePageInfo
                // For example, with getPageSize() of 3, currentPage 4 fails with
                // FilePageException, while 3 goes ahead.
                if (currentPage > pageInfo.getPageSize()) {
                    throw FilePageException()
                }
                val fileList: MutableList<DeviceFileInfo?> = ArrayList()
                val value: MutableList<DeviceFileInfo?> = ArrayList()
                mFileType = fileType
                mIsRemote = true
                if (FileConstants.EDIT_MODE) {
                    // These fill DEFAULT_UPDATE_SQL_ in order: use 0, isSelected 0 and
                    // enableSelector 1, for rows with viewType 2 and this fileType. Rows already
                    // selected are left as they are, so a selection survives paging while in edit
                    // mode.
                    val data = arrayOf<Any>(
                        0,
                        0,
                        1,
                        2,
                        fileType
                    )
                    val sql = DEFAULT_UPDATE_SQL_
                    mFileInfoDao.database.execSQL(sql, data)
                    // Drops cached entities so the reads below see the values the raw UPDATE
                    // wrote.
                    mDaoSession.clear()
                } else {
                    setEditMode(false)
                }
                val groupInfo: MutableList<GroupInfo> =
                    mGroupInfoDao.queryBuilder().where(GroupInfoDao.Properties.MediaType.eq(mFileType))
                        .orderDesc(GroupInfoDao.Properties.Timestamp).list()
                for (g in groupInfo) {
                    // isShowing is saved to the database, so each group's header goes out only
                    // once until resetData deletes the groups.
                    if (!g.isShowing) {
                        val info = DeviceFileInfo()
                        info.viewType = 1
                        info.groupName = g.groupName
                        info.name = g.groupName
                        fileList.add(info)
                        g.isShowing = true
                        mGroupInfoDao.update(g)
                    }
                    // Counts the group's rows to work out how many pages it has; for example, 250
                    // rows give getTotalPageSize(250) = 3.
                    val size =
                        mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.FileType.eq(fileType),
                            DeviceFileInfoDao.Properties.GroupName.eq(g.groupName)).count().toInt()
                    val totalSize = getTotalPageSize(size)
                    // Scans pages 1 to totalSize and serves the first one that has no QueryLog
                    // entry. A group with 0 rows gives totalSize 0, so the loop body never runs.
                    for (i in 1..totalSize) {
                        val logSize = mQueryLogDao.queryBuilder()
                            .where(QueryLogDao.Properties.GroupName.eq(g.groupName),
                                QueryLogDao.Properties.QueryPage.eq(i)).count().toInt()
                        if (logSize == 0) {
                            // The page is read whole at offset (i - 1) * 100, so a call can
                            // return more than LOAD_PAGE_SIZE files when several groups add rows.
                            val offset = (i - 1) * LOAD_PAGE_SIZE
                            val list: MutableList<DeviceFileInfo?> =
                                mFileInfoDao.queryBuilder()
                                    .where(DeviceFileInfoDao.Properties.FileType.eq(fileType),
                                        DeviceFileInfoDao.Properties.GroupName.eq(g.groupName))
                                    .orderDesc(DeviceFileInfoDao.Properties.Time).offset(offset)
                                    .limit(LOAD_PAGE_SIZE).list()
                            fileList.addAll(list)
                            value.addAll(list)
                            // Logging the page means the next call skips it and moves on to page i
                            // + 1 of this group.
                            val log = QueryLog()
                            log.id = System.currentTimeMillis()
                            log.groupName = g.groupName
                            log.queryPage = i
                            mQueryLogDao.insert(log)
                            // At most one page is served per group on each call.
                            break
                        }
                        if (i == totalSize) {
                            break
                        }
                    }
                    // value holds only file rows, not headers, so the stop condition counts files
                    // only. For example, 60 files from one group and 70 from the next give 130,
                    // and the loop stops.
                    if (value.size >= LOAD_PAGE_SIZE) {
                        break
                    }
                }
                emitter.onNext(fileList)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Sets the shared filter state that later calls such as getSelectedCount and isSelectedAll
     * read, then returns the cached grouped list.
     */
    override fun getFileList(isRemote: Boolean, fileType: Int): Observable<MutableList<DeviceFileInfo>> {
        mFileType = fileType
        mIsRemote = isRemote
        return getFileListCache(fileType)
    }

    private fun getFileListCache(fileType: Int): Observable<MutableList<DeviceFileInfo>> {
        return createObservableOnSubscribe { emitter ->
            try {
                // Clearing the session first makes loadListByMedia read fresh rows after any raw
                // SQL updates.
                mDaoSession.clear()
                val fileList = loadListByMedia()
                emitter.onNext(fileList)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * On API 29 and above, a path without the package name is treated as a content URI and turned
     * into a file path by MyFileUtil.uriToFile using fileName. All other paths are emitted
     * unchanged.
     */
    override fun getFilePath(videoPath: String, fileName: String): Observable<String> {
        return createObservableOnSubscribe { emitter ->
            try {
                var filePath = videoPath
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!filePath.contains(mContext.packageName, true)) {
                        filePath = MyFileUtil.uriToFile(mContext, Uri.parse(videoPath), fileName)
                    }
                }
                emitter.onNext(filePath)
                emitter.onComplete()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }
    }

    /**
     * Returns every row of the same fileType, newest first, together with the position of the row
     * whose name matches. For example, with the list [c, b, a] and a target of a, initIndex is 2.
     * A name that is not found leaves the index at 0.
     */
    override fun getPreviewPhotoList(fileInfo: DeviceFileInfo): Observable<PreviewPhotoInfo> {
        return createObservableOnSubscribe { emitter ->
            try {
                val info = mFileInfoDao.queryBuilder()
                    .where(DeviceFileInfoDao.Properties.FileType.eq(fileInfo.fileType))
                    .orderDesc(DeviceFileInfoDao.Properties.Time).list()
                var initIndex = 0
                for ((index, previewInfo) in info.withIndex()) {
                    if (previewInfo.getName() == fileInfo.getName()) {
                        initIndex = index
                        break
                    }
                }
                emitter.onNext(PreviewPhotoInfo(info, initIndex))
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    override fun getSelectedCount(): Observable<Int> {
        return createObservableOnSubscribe { emitter ->
            try {
                // Detaches cached entities before counting, so the later loads see database
                // values.
                mFileInfoDao.detachAll()
                val info = mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.FileType.eq(mFileType),
                    DeviceFileInfoDao.Properties.IsSelected.eq(true),
                    DeviceFileInfoDao.Properties.ViewType.eq(2)).count()
                    .toInt()
                emitter.onNext(info)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * useType 5 returns the locked rows with use 1. useType 1 also updates mFileIsLock from the
     * count of locked use 1 rows. Any other value returns the viewType 2 rows whose use equals
     * useType. Every result is limited to mFileType and sorted newest first.
     */
    protected fun getSelectedFileList(useType: Int): Observable<MutableList<DeviceFileInfo>> {
        return createObservableOnSubscribe { emitter ->
            try {
                mFileInfoDao.detachAll()
                var value: MutableList<DeviceFileInfo> = ArrayList()
                if (useType == 5) {
                    value = mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.FileType
                        .eq(mFileType),
                        DeviceFileInfoDao.Properties.ViewType.eq(2),
                        DeviceFileInfoDao.Properties.IsLocked.eq(1),
                        DeviceFileInfoDao.Properties.Use.eq(1))
                        .orderDesc(DeviceFileInfoDao.Properties.Time).list()
                } else {
                    if (useType == 1) {
                        val lockCount =
                            mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.FileType
                                .eq(mFileType),
                                DeviceFileInfoDao.Properties.ViewType
                                    .eq(2),
                                DeviceFileInfoDao.Properties.IsLocked
                                    .eq(1),
                                DeviceFileInfoDao.Properties.Use
                                    .eq(useType)).count()
                        mFileIsLock = lockCount > 0
                    }
                    value = mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.FileType
                        .eq(mFileType),
                        DeviceFileInfoDao.Properties.ViewType
                            .eq(2),
                        DeviceFileInfoDao.Properties.Use
                            .eq(useType)).orderDesc(DeviceFileInfoDao.Properties.Time).list()
                }
                emitter.onNext(value)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onComplete()
                }
            }
        }
    }

    /**
     * Ceiling division by LOAD_PAGE_SIZE: 0 gives 0, 100 gives 1 and 101 gives 2.
     */
    protected fun getTotalPageSize(size: Int): Int {
        return (size + LOAD_PAGE_SIZE - 1) / LOAD_PAGE_SIZE
    }

    /**
     * Scans the files, using the public DCIM folders only below API 29, and stores them. Each
     * distinct groupName+fileType pair becomes a GroupInfo whose timestamp comes from the first
     * file seen for it. Groups already in the database are not inserted again. All file rows are
     * then written with insertOrReplaceInTx in one transaction, and 0 is emitted.
     */
    protected fun initLocalFileList(): Observable<Long> {
        return queryLocalFileList(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q).flatMap { localList ->
            createObservableOnSubscribe { emitter ->
                try {
                    val groupMap: MutableMap<String, GroupInfo> = LinkedHashMap()
                    val fileList: MutableList<DeviceFileInfo> = ArrayList()
                    localList.forEach {
                        // The loaders only put non-null values into the map, so the !! holds for
                        // the map that queryLocalFileList builds.
                        val value = it.value!!
                        // The key has the form "yyyy/MM/dd+1". Group names come from a yyyy/MM/dd
                        // format and contain no '+', so splitting on '+' below gives back the name
                        // and the media type.
                        if (!groupMap.containsKey("${value.groupName}+${value.fileType}")) {
                            groupMap["${value.groupName}+${value.fileType}"] = GroupInfo(
                                value.time,
                                value.groupName, false, value.fileType
                            )
                        }
                        fileList.add(value)
                    }
                    for (it in groupMap) {
                        try {
                            val keys = it.key.split("+")
                            // keys[1] is the media type as a string, for example "1", and is
                            // compared with the MediaType column.
                            val size = mGroupInfoDao.queryBuilder()
                                .where(
                                    GroupInfoDao.Properties.GroupName.eq(keys[0]),
                                    GroupInfoDao.Properties.MediaType.eq(keys[1])
                                ).count()
                            if (size == 0L) {
                                try {
                                    it.value.groupName = keys[0]
                                    mGroupInfoDao.insert(it.value)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // insertOrReplace lets a rescan overwrite the rows already stored under the
                    // same file name instead of failing on duplicates.
                    mFileInfoDao.insertOrReplaceInTx(fileList)
                    localList.clear()
                    fileList.clear()
                    emitter.onNext(0L)
                    emitter.onComplete()
                } catch (e: Exception) {
                    if (emitter.isDisposed) {
                        e.printStackTrace()
                    } else {
                        emitter.onError(e)
                    }
                }
            }
        }
    }

    /**
     * Emits true when every viewType 2 row of mFileType is selected. With no rows at all, both
     * counts are 0, so it also emits true.
     */
    override fun isSelectedAll(): Observable<Boolean> {
        return createObservableOnSubscribe { emitter ->
            try {
                val size = mFileInfoDao.queryBuilder()
                    .where(DeviceFileInfoDao.Properties.FileType.eq(mFileType),
                        DeviceFileInfoDao.Properties.ViewType.eq(2))
                    .count()
                val nSize = mFileInfoDao.queryBuilder()
                    .where(DeviceFileInfoDao.Properties.FileType.eq(mFileType),
                        DeviceFileInfoDao.Properties.IsSelected.eq(true),
                        DeviceFileInfoDao.Properties.ViewType.eq(2))
                    .count()
                emitter.onNext(size.toInt() == nSize.toInt())
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Queries MediaStore for non-empty entries whose RELATIVE_PATH matches a pattern such as
     * "%DCIM/<mAppName>/photo/%", newest added first. fileType 0 uses the video collection and the
     * video folder, and 1 uses the images collection and the photo folder; this code calls it only
     * with those two values.
     */
    protected fun loadDCIMFileList(fileType: Int): Cursor? {
        var regex: Array<String>
        if (fileType == 1) {
            regex = arrayOf("%$ROOT_PATH" + mAppName + File.separator + "photo" + File.separator + "%")
        } else {
            regex = arrayOf("%$ROOT_PATH" + mAppName + File.separator + "video" + File.separator + "%")
        }
        return if (fileType == 0) mContext.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            PROJECTION,
            SELECTION,
            regex,
            MediaStore.Video.Media.DATE_ADDED + " desc") else mContext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            PROJECTION,
            SELECTION,
            regex,
            MediaStore.Images.Media.DATE_ADDED + " desc")
    }

    /**
     * Turns each cursor row into a DeviceFileInfo whose localPath is the content URI string
     * "<collection uri>/<id>", with isInternal false. Rows are keyed by lowercase display name, so
     * a later row with the same name replaces an earlier one. A null cursor gives an empty map.
     */
    private fun loadCursorAlbum(fileType: Int): MutableMap<String, DeviceFileInfo?> {
        var cursor: Cursor? = null
        val album: MutableMap<String, DeviceFileInfo?> = LinkedHashMap()
        try {
            cursor = loadDCIMFileList(fileType)
            if (cursor != null) {
                // Images._ID and the video id column both come from BaseColumns._ID, so one index
                // works for both collections.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
                val fileNameColumn: Int
                fileNameColumn = if (fileType == 1) {
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                } else {
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                }
                val sizeColumn: Int
                sizeColumn = if (fileType == 1) {
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                } else {
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                }
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(fileNameColumn)
                    val uri: String = if (fileType == 1) {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(id.toString()).build().toString()
                    } else {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(id.toString()).build().toString()
                    }
                    val size = cursor.getLong(sizeColumn)
                    // Only FileNotFoundException is caught per row. Any other exception from
                    // createFileInfo, such as one from a name that fails date parsing, goes to the
                    // rethrow below and ends the whole scan.
                    try {
                        val info = createFileInfo(name, id, uri, fileType, size, false)
                        val lockId = info.name
                        album[lockId.lowercase(Locale.ROOT)] = info
                    } catch (e: FileNotFoundException) {
                        Log.d("DebugFileManagerImpl",
                            "文件:" + name + "不存在")
                    }
                }
            }
            // The formatters that createFileInfo cached during this scan are set back to null once
            // the loop ends.
            mYMDHMSFormat = null
            mYmdFormat = null
            mHMFormat = null
        } catch (e: Exception) {
            // The rethrow lets queryLocalFileList report the failure through onError, and the
            // finally block still closes the cursor.
            throw e
        } finally {
            cursor?.close()
        }
        return album
    }

    /**
     * Builds a viewType 2 row with downloadState 2 and a readable size string. Its time,
     * createTime and groupName all come from the file name: a name like "X_yyyyMMdd_HHmmss.jpg" is
     * rewritten by the regex to "yyyy/MM/dd HH:mm:ss" and then parsed. A name without twelve such
     * digits is not changed by the regex and fails to parse.
     */
    private fun createFileInfo(
        name: String,
        id: Long,
        localPath: String,
        fileType: Int,
        len: Long,
        isInternal: Boolean
    ): DeviceFileInfo {
        val info = DeviceFileInfo()
        info.name = name
        info.id = id
        info.localPath = localPath
        info.fileType = fileType
        info.length = len
        info.strLength = Util.humanReadableBytes(len, true)
        info.viewType = 2
        info.isInternal = isInternal
        info.downloadState = 2
        // the date and time are taken from the digits in the file name
        val time = Regex("\\D*(\\d{4})\\D?(\\d{2})\\D?(\\d{2})\\D?(\\d{2})\\D?(\\d{2})\\D?(\\d{2}).*")
            .replace(info.name, "\$1/\$2/\$3 \$4:\$5:\$6")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mYMDHMSFormat == null) {
                mYMDHMSFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
            }
            val dateTime = LocalDateTime.parse(time, mYMDHMSFormat)
            if (mYmdFormat == null) {
                mYmdFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd")
            }
            if (mHMFormat == null) {
                mHMFormat = DateTimeFormatter.ofPattern("HH:mm")
            }
            // The parsed wall-clock time is converted as if it were UTC. createTime gets HH:mm,
            // and groupName gets yyyy/MM/dd, which is the key that GroupInfo rows use.
            info.time = dateTime.toInstant(ZoneOffset.UTC).toEpochMilli()
            info.createTime = dateTime.format(mHMFormat)
            info.groupName = dateTime.format(mYmdFormat)
        } else {
            // Below API 26, new SimpleDateFormat instances are made on every call and use the
            // default time zone.
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val ymdFormat = SimpleDateFormat("yyyy/MM/dd")
            val hmFormat = SimpleDateFormat("HH:mm")
            try {
                val date = format.parse(time)!!
                info.time = date.time
                info.createTime = hmFormat.format(date)
                info.groupName = ymdFormat.format(date)
            } catch (e: DataFormatException) {
                e.printStackTrace()
            }
        }
        return info
    }

    /**
     * Lists the app-specific Downloads/photo or Downloads/video folder. Files ending in "temp"
     * (case-insensitive) are deleted rather than listed. Each other file becomes a row with id 0
     * and isInternal true, and a file whose row fails to build is printed and skipped.
     */
    private fun loadExternalFiles(fileType: Int): MutableMap<String, DeviceFileInfo> {
        val type = if (fileType == 1) {
            File.separator + "photo"
        } else {
            File.separator + "video"
        }
        val map: MutableMap<String, DeviceFileInfo> = LinkedHashMap()
        val f = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), type)
        if (f.exists()) {
            val files = f.listFiles()
            files?.forEach {
                if (it.isFile) {
                    if (it.name.endsWith("temp", true)) {
                        try {
                            it.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            val info = createFileInfo(
                                it.name,
                                0,
                                it.absolutePath,
                                fileType,
                                it.length(),
                                true
                            )
                            map[it.name.lowercase(Locale.ROOT)] = info
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return map
    }

    /**
     * Lists DCIM/<mAppName>/photo or DCIM/<mAppName>/video in public storage, skipping names that
     * start with a dot. Rows built here have isInternal false. createFileInfo errors are not
     * caught here, so one name that fails to parse ends the scan through queryLocalFileList's
     * onError.
     */
    protected fun loadOuterFiles(fileType: Int): MutableMap<String, DeviceFileInfo?> {
        val packageName = mAppName
        val type = if (fileType == 1) {
            "photo"
        } else {
            "video"
        }
        val filePath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path + File.separator + packageName + File.separator + type
        val root = File(filePath)
        val map: MutableMap<String, DeviceFileInfo?> = LinkedHashMap()
        if (root.exists()) {
            val originList = root.listFiles()
            if (originList != null) {
                val newList: MutableList<File> = ArrayList()
                originList.forEachIndexed { _, file ->
                    if (!file.name.startsWith(".", true)) {
                        newList.add(file)
                    }
                }
                newList.forEach {
                    if (it.name.endsWith("temp", true)) { //临时文件不加至本地
                        it.delete()
                    } else {
                        val info = createFileInfo(it.name, 0,
                            it.absolutePath, fileType, it.length(), false)
                        map[it.name.lowercase(Locale.ROOT)] = info
                    }
                }
            }
        }
        return map
    }

    /**
     * Builds the flat list for display: for each group of mFileType, newest Timestamp first, a
     * viewType 1 header carrying only groupName, followed by whatever GroupInfo.fileList returns
     * for that group.
     */
    private fun loadListByMedia(): MutableList<DeviceFileInfo> {
        val groupInfo =
            mGroupInfoDao.queryBuilder().where(GroupInfoDao.Properties.MediaType.eq(mFileType))
                .orderDesc(GroupInfoDao.Properties.Timestamp).list()
        val fileList: MutableList<DeviceFileInfo> = ArrayList()
        groupInfo.forEach { group ->
            val info = DeviceFileInfo()
            info.viewType = 1
            info.groupName = group.groupName
            fileList.add(info)
            val more = group.fileList
            fileList.addAll(more)
        }
        return fileList
    }

    /**
     * Merges every source into one map keyed by lowercase file name: app files first, then the
     * public DCIM folders when isOuterFile is true, then MediaStore on API 29 and above. A later
     * put replaces an earlier one, so a "a.jpg" found both in app storage and in MediaStore ends
     * up as the MediaStore entry. Photos (1) load before videos (0) in each step.
     */
    protected fun queryLocalFileList(isOuterFile: Boolean): Observable<MutableMap<String, DeviceFileInfo?>> {
        return createObservableOnSubscribe { emitter ->
            val map: MutableMap<String, DeviceFileInfo?> = LinkedHashMap()
            val fileTypeList =
                arrayListOf(1, 0)
            try {
                fileTypeList.forEach { fileType ->
                    map.putAll(loadExternalFiles(fileType))
                }
                if (isOuterFile) {
                    fileTypeList.forEach { fileType ->
                        map.putAll(loadOuterFiles(fileType))
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    fileTypeList.forEach { fileType ->
                        map.putAll(loadCursorAlbum(fileType))
                    }
                }
                emitter.onNext(map)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Emits each row with use 2 and downloadState 2 on its own, then completes. Errors go to
     * onError whether or not the stream was disposed.
     */
    override fun refreshDownloadState(): Observable<DeviceFileInfo> {
        return createObservableOnSubscribe { emitter ->
            try {
                mFileInfoDao.detachAll()
                val queue =
                    mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.Use.eq
                    (2), DeviceFileInfoDao.Properties.DownloadState
                        .eq(2)).list()
                for (info in queue) {
                    emitter.onNext(info)
                }
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    override fun refreshFileInfo(info: DeviceFileInfo): Observable<DeviceFileInfo> {
        return createObservableOnSubscribe { emitter ->
            try {
                // Clearing the session forces the row to be read back from the database instead of
                // the cache.
                mDaoSession.clear()
                val newInfo = mFileInfoDao.queryBuilder()?.where(DeviceFileInfoDao.Properties.Use
                    .eq(2), DeviceFileInfoDao.Properties.Name.eq(info.getName()))?.unique()
                // A row with use 2 that is not found only logs, so the stream completes without an
                // item.
                if (newInfo != null) {
                    emitter.onNext(newInfo)
                } else {
                    Log.e("DebugFileManagerImpl", "refreshFileInfo: $info")
                }
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * uniqueOrThrow turns a missing name into an error. The selector flags are changed only on the
     * emitted entity and not written back to the database.
     */
    override fun refreshFileState(data: DeviceFileInfo): Observable<DeviceFileInfo> {
        return createObservableOnSubscribe { emitter ->
            try {
                mFileInfoDao.detachAll()
                val info =
                    mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.Name.eq(data.getName())).uniqueOrThrow()
                info.enableSelector = false
                info.isSelected = false
                emitter.onNext(info)
                emitter.onComplete()
            } catch (e: Exception) {
                Log.e("DebugFileManagerImpl", "refreshFileState: $data")
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    override fun refreshList(): Observable<MutableList<DeviceFileInfo>> {
        return createObservableOnSubscribe { emitter ->
            try {
                val fileList = loadListByMedia()
                emitter.onNext(fileList)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Deletes every row from the page, file, query log and group tables and clears the session,
     * which also starts paging and header display over again. An exception stops the remaining
     * deletes and is only printed.
     */
    protected fun resetData() {
        try {
            mFilePageInfoDao.deleteAll()
            mFileInfoDao.deleteAll()
            mQueryLogDao.deleteAll()
            mGroupInfoDao.deleteAll()
            mDaoSession.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores a row for the file at path as fileType 0 with isInternal true, then emits its
     * absolute path. The file name must contain the date digits that createFileInfo parses.
     */
    override fun saveCropFileInfo(path: String): Observable<String> {
        return createObservableOnSubscribe { emitter ->
            try {
                val file = File(path)
                val info = createFileInfo(
                    file.name,
                    0, file.absolutePath, 0, file.length(), true)
                info.let {
                    mFileInfoDao.insertOrReplace(info)
                    emitter.onNext(file.absolutePath)
                    emitter.onComplete()
                }
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Used below API 29. Copies the file into DCIM/<mAppName>/photo, or into video, in 4096-byte
     * chunks, then points localPath at the copy and asks MediaScanner to index it. The folder
     * comes from a case-insensitive "jpg" name suffix, not from fileType, and a file already in
     * place with the same name is overwritten.
     */
    private fun saveFileToAlbum(fileInfo: DeviceFileInfo) {
        val type: String
        val path: String
        val mime: Array<String>
        if (fileInfo.name.endsWith("jpg", true)) {
            type = "photo"
            mime = arrayOf("image/*")
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .path + File.separator + mAppName + File.separator + type
        } else {
            type = "video"
            mime = arrayOf("video/*")
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .path + File.separator + mAppName + File.separator + type
        }
        val file = File(path)
        if (!file.exists()) {
            // 目录不存在则创建目录
            val mkdirs = file.mkdirs()
            if (!mkdirs) {
                // If the target folder is missing and cannot be created, the copy is abandoned
                // with FileNotFoundException.
                throw FileNotFoundException("创建失败")
            } else {
                Logger.e("创建成功")
            }
        }
        val originPath = fileInfo.localPath
        val nPath = "$path/${fileInfo.name}"
        val originFile = File(originPath)
        val out: FileChannel
        val inp: FileChannel
        val fread = FileInputStream(originFile)
        // If the output stream cannot be opened, the input stream that is already open is closed
        // before the exception is passed on.
        val fout = try {
            FileOutputStream(nPath)
        } catch (e: Exception) {
            fread.close()
            throw e
        }
        out = fout.channel
        inp = fread.channel
        try {
        val buffer = ByteBuffer.allocate(4096)
        // flip() readies the bytes just read for writing, and clear() resets the buffer for the
        // next read.
        while (inp.read(buffer) != -1) {
            buffer.flip();
            out.write(buffer);
            buffer.clear();
        }
        fout.flush();
        } finally {
        fout.close()
        fread.close()
        out.close()
        inp.close()
        }
        fileInfo.localPath = nPath
        MediaScannerConnection.scanFile(mContext, arrayOf(nPath), mime
        ) { _, _ -> }
    }

    override fun saveToAlbum(fileInfo: DeviceFileInfo): Observable<DeviceFileInfo> {
        return createObservableOnSubscribe { emitter ->
            try {
                val originPath = fileInfo.localPath
                val childPath = if (fileInfo.fileType == 1) {
                    "photo"
                } else {
                    "video"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val nPath = MyFileUtil.copyPrivateToDICM(
                        mContext, fileInfo.localPath,
                        fileInfo.name, mAppName, childPath
                    )
                    Log.e("DebugFileManagerImpl", "saveToAlbum: $nPath")
                    fileInfo.localPath = "content://media$nPath"
                } else {
                    saveFileToAlbum(fileInfo)
                }
                fileInfo.isInternal = false
                mFileInfoDao.update(fileInfo)
                emitter.onNext(fileInfo)
                // originPath was taken before localPath was replaced, so this deletes the source
                // and not the new copy.
                val delFile = File(originPath)
                if (delFile.isFile)
                    delFile.delete()
                emitter.onComplete()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }
    }

    override fun setFileLockDef() {
        mFileIsLock = false
    }

    /**
     * Fills DEFAULT_UPDATE_SQL as use 0, isSelected 0 and enableSelector 1 or 0, for viewType 2
     * rows of mFileType. Unlike the paging update, this clears the selection on every row.
     */
    private fun setEditMode(enable: Boolean) {
        val data =
            arrayOfNulls<Any>(5)
        data[1] = 0
        data[0] = 0
        data[2] = if (enable) 1 else 0
        data[3] = 2
        data[4] = mFileType
        mFileInfoDao.database.execSQL(DEFAULT_UPDATE_SQL, data)
        mDaoSession.clear()
    }

    /**
     * Applies useType to the selected rows and then leaves edit mode. With useType 2 and a remote
     * list, it first resets useNet on the device manager record, as addDownloadTask does. For
     * example, with 3 of 10 rows selected and useType 1, those 3 get use 1, and all 10 end with
     * enableSelector 0 and isSelected 0.
     */
    override fun setFileUseState(useType: Int): Observable<Boolean> {
        return createObservableOnSubscribe { emitter ->
            try {
                if (useType == 2) {
                    if (mIsRemote) {
                        try {
                            var localInfo = mDeviceManagerInfoDao.queryBuilder().limit(1)
                                .unique()

                            if (localInfo == null) {
                                localInfo = DeviceManagerInfo()
                                localInfo.id = System.currentTimeMillis()
                                localInfo.useNet = 0
                                mDeviceManagerInfoDao.insertOrReplace(localInfo)
                            } else {
                                localInfo.useNet = 0
                                mDeviceManagerInfoDao.update(localInfo)
                            }
                        } catch (e: Exception) {
                            // ignored
                        }
                    }
                }
                // These fill SET_USE_SQL: use = useType, enableSelector 0 and isSelected 0, for
                // rows that are currently selected with viewType 2 and mFileType.
                var data =
                    arrayOf<Any>(useType, 0, 0, 1, 2, mFileType)
                var sql = SET_USE_SQL
                mFileInfoDao.database.execSQL(sql, data)

                // Runs after the use update on purpose. Run first, it would clear isSelected on
                // rows with enableSelector 1 before the use update could match them by selection.
                data = arrayOf<Any>(0, 0, 1, 2, mFileType)
                sql = SET_LIST_DEFAULT
                mFileInfoDao.database.execSQL(sql, data)
                mDaoSession.clear()
                FileConstants.EDIT_MODE = false
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: java.lang.Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Toggles isSelected on the row with the same name and saves it. A missing row makes the cast
     * of null throw, and the error goes to onError.
     */
    override fun setItemSelectState(data: DeviceFileInfo): Observable<DeviceFileInfo> {
        return createObservableOnSubscribe { emitter ->
            try {
                val entity = mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.Name.eq(data.getName())).unique() as DeviceFileInfo
                entity.isSelected = !entity.isSelected
                mFileInfoDao.update(entity)
                emitter.onNext(entity)
                emitter.onComplete()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }
    }

    /**
     * Sets isSelected to 1 or 0 on every viewType 2 row of mFileType in one statement, then clears
     * the session so later loads see the change.
     */
    override fun setSelectAllState(selectAll: Boolean): Observable<Boolean> {
        return createObservableOnSubscribe { emitter ->
            try {
                val data = arrayOf<Any>(
                    if (selectAll) 1 else 0,
                    2,
                    mFileType
                )
                val sql =
                    SET_CHOOSE_SQL
                mFileInfoDao.database.execSQL(sql, data)
                mDaoSession.clear()
                emitter.onNext(selectAll)
                emitter.onComplete()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }
    }

    companion object {
        /**
         * Number of rows in a page; it is used by both getTotalPageSize and the paged query.
         */
        const val LOAD_PAGE_SIZE = 100
        /**
         * Prefix for MediaStore RELATIVE_PATH patterns, for example "DCIM/".
         */
        private val ROOT_PATH = Environment.DIRECTORY_DCIM + File.separator
        /**
         * Matches the folder pattern passed to loadDCIMFileList and skips entries with size 0.
         * RELATIVE_PATH exists only from API 29, and this selection is only used on those
         * versions.
         */
        private const val SELECTION: String =
            MediaStore.MediaColumns.RELATIVE_PATH + " like ? AND " + MediaStore.MediaColumns.SIZE +
                    " >0"

        private val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE
        )
        /**
         * Placeholders in order: use, isSelected, enableSelector, then viewType and fileType in
         * the WHERE clause.
         */
        private val DEFAULT_UPDATE_SQL = "UPDATE DEVICE_FILE_INFO SET " +
                DeviceFileInfoDao.Properties.Use.columnName + "=?, " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "=?, " +
                DeviceFileInfoDao.Properties.EnableSelector.columnName + "=? WHERE " +
                DeviceFileInfoDao.Properties.ViewType.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.FileType.columnName + "=?"

        /**
         * Six placeholders: the new use, enableSelector and isSelected, then the isSelected,
         * viewType and fileType that rows must match.
         */
        private val SET_USE_SQL = "UPDATE DEVICE_FILE_INFO SET " +
                DeviceFileInfoDao.Properties.Use.columnName + "=?, " +
                DeviceFileInfoDao.Properties.EnableSelector.columnName + "=?, " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "=? WHERE " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.ViewType.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.FileType.columnName + "=?"

        /**
         * Resets enableSelector and isSelected on rows that still have enableSelector equal to the
         * third parameter and match viewType and fileType.
         */
        private val SET_LIST_DEFAULT = "UPDATE DEVICE_FILE_INFO SET " +
                DeviceFileInfoDao.Properties.EnableSelector.columnName + "=?, " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "=? WHERE " +
                DeviceFileInfoDao.Properties.EnableSelector.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.ViewType.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.FileType.columnName + "=?"

        /**
         * Three placeholders: the new isSelected value, then viewType and fileType.
         */
        private val SET_CHOOSE_SQL = "UPDATE DEVICE_FILE_INFO SET " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "=? WHERE " +
                DeviceFileInfoDao.Properties.ViewType.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.FileType.columnName + "=?"

        /**
         * Same as DEFAULT_UPDATE_SQL, except that rows with isSelected 1 are left untouched, which
         * keeps their selection and use while paging in edit mode.
         */
        private val DEFAULT_UPDATE_SQL_ = "UPDATE DEVICE_FILE_INFO SET " +
                DeviceFileInfoDao.Properties.Use.columnName + "=?, " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "=?, " +
                DeviceFileInfoDao.Properties.EnableSelector.columnName + "=? WHERE " +
                DeviceFileInfoDao.Properties.ViewType.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.FileType.columnName + "=? AND " +
                DeviceFileInfoDao.Properties.IsSelected.columnName + "!=1"
    }

    override fun clearList() {

    }
}
