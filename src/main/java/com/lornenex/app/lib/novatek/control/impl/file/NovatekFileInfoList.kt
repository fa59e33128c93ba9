/*
 * Lists, locks, deletes and moves or copies files on a camera device and keeps local database
 * tables in step with the results. The listing paths work in a fixed order. initFileList and
 * getFileCount first stop recording and switch the device to playback mode, then query it. The
 * returned entries and the local-file map then go to saveFileInfos, which builds file and group
 * rows. getFileCount stores the total and page size, and preloadFile reads them back to request
 * one page of 100 entries. moveOrCopyFiles sends one command per file and waits on a lock
 * condition; it shares stopRequested and lastDataSource with stopFile and notifyFileState.
 */
package com.lornenex.app.lib.novatek.control.impl.file

import android.os.Build
import com.liulishuo.okdownload.core.Util
import com.lornenex.app.lib.device.config.DeviceConstants
import com.lornenex.app.lib.device.db.DeviceFileInfoDao
import com.lornenex.app.lib.device.db.FilePageInfoDao
import com.lornenex.app.lib.device.db.GroupInfoDao
import com.lornenex.app.lib.device.internal.DeviceFileManagerImpl
import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.DvrFileInfo
import com.lornenex.app.lib.device.module.DvrFileListInfo
import com.lornenex.app.lib.device.module.FilePageInfo
import com.lornenex.app.lib.device.module.GroupInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.novatek.control.impl.cmd.DeviceCommandApi
import com.lornenex.app.lib.novatek.control.impl.cmd.NovatekDeviceActionImpl
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.ObserverCallback
import io.reactivex.rxjava3.core.Observable
import java.net.SocketTimeoutException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref

class NovatekFileInfoList(builder: AbNetDelegate.Builder) : DeviceFileManagerImpl(builder),
	NovatekFileControl {

	/**
	 * Built on first use from the same builder, and every device command in this class goes
	 * through it.
	 */
	private val mDeviceAction: DeviceCommandApi by lazy { NovatekDeviceActionImpl(builder) }
	/**
	 * This lock and its condition let the move/copy loop wait after each command until
	 * notifyFileState, stopFile or the command's error callback signals it.
	 */
	private val mFileLock = ReentrantLock()
	private val mFileCondition = mFileLock.newCondition()

	/**
	 * 远程事件文件获取
	 *
	 * 获取文件列表，然后存入数据库。
	 */
	override fun initFileList(isRemote: Boolean): Observable<Long> {
		resetData()
		//远程文件，本地没有文件读取
		return if (isRemote) {
			// One counter is captured for the whole stream, so the three timeout retries are
			// shared by every batch that queryLocalFileList emits, not counted per batch.
			val retryCount = Ref.IntRef()
			// If recTime is above 1, recording is stopped at once and the mode is switched.
			// Otherwise, for example with 0 or 1, there is a 2 second wait before the stop and the
			// switch.
			mDeviceAction.getRecTime().flatMap { recTime ->
				val startObservable = if (recTime > 1) {
					mDeviceAction.setRecordState(RecordState.STOP)
						.flatMap { switchToPlaybackModeAfterStop(it) }
				} else {
					Observable.timer(2, TimeUnit.SECONDS)
						.flatMap { stopRecording(it) }
						.flatMap { switchToPlaybackMode(it) }
				}
				startObservable
			}
			.flatMap { delayedStartFileQuery(it) }
				.flatMap { fileCountInfo ->
					queryLocalFileList(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q).concatMap { fileInfoList ->
						saveFileInfos(fileCountInfo.allFile, fileInfoList)
							.retryWhen { retryFlowWithCount(retryCount, it) }
							.doOnComplete {
								// saveFileInfos has already cleared this map on success, so this
								// is a second clear.
								fileInfoList.clear()
							}
					}
				}
		} else {
			initLocalFileList()
		}
	}

	/**
	 * Neither the mode-change result nor the timer value reaches the request; both are only used
	 * to sequence the call.
	 */
	private fun delayedStartFileQuery(it: CommonInfo) = start(Observable.timer(150, TimeUnit.MILLISECONDS))
		.flatMap { queryDeviceFileCount(it) }

	private fun queryDeviceFileCount(it: Long) = mDeviceAction.getEventFileList()

	private fun stopRecording(it: Long) = mDeviceAction.setRecordState(RecordState.STOP)

	/**
	 * This and the next function send the same playback-mode command; they differ only in name and
	 * in the call site.
	 */
	private fun switchToPlaybackMode(it: CommonInfo) = mDeviceAction.changeMode(CmdMode.MODE_PLAYBACK)
	private fun switchToPlaybackModeAfterStop(it: CommonInfo) = mDeviceAction.changeMode(CmdMode.MODE_PLAYBACK)

	/**
	 * 获取文件个数
	 */
	override fun getFileCount(): Observable<Long> {
		val retryCount = Ref.IntRef()
		// The start-up sequence is the same as in initFileList: stop recording at once or after 2
		// s, depending on recTime.
		return mDeviceAction.getRecTime().flatMap { recTime ->
			val startObservable = if (recTime > 1) {
				mDeviceAction.setRecordState(RecordState.STOP)
				.flatMap { switchToPlaybackModeOnStart(it)
				}
			} else {
				Observable.timer(2, TimeUnit.SECONDS)
					.flatMap { stopRecordingNow(it) }
					.flatMap { switchToPlaybackModeOnInfo(it) }
			}
			startObservable
		}
			.flatMap { startFileCountQuery(it) }
			.map { savePageInfo(it) }
			.retryWhen { retryFlowWithCountAlt(retryCount, it) }
	}

	private fun startFileCountQuery(it: CommonInfo): Observable<Int> {
		resetData()
		return start(Observable.timer(150, TimeUnit.MILLISECONDS))
			.flatMap { requestFileCount(it) }
	}

	private fun requestFileCount(it: Long) = mDeviceAction.getFileCount()

	private fun stopRecordingNow(it: Long) = mDeviceAction.setRecordState(RecordState.STOP)

	private fun switchToPlaybackModeOnStart(it: CommonInfo) = mDeviceAction.changeMode(CmdMode.MODE_PLAYBACK)
	private fun switchToPlaybackModeOnInfo(it: CommonInfo) = mDeviceAction.changeMode(CmdMode.MODE_PLAYBACK)

	/**
	 * 保存文件分页信息
	 *
	 * @param total 文件总数
	 * @return 插入的行号，没有文件时返回-1
	 */
	private fun savePageInfo(total: Int): Long {
		// The result stays -1 when total is 0 or negative; otherwise it is the row id that
		// insertOrReplace returns.
		var count: Long = -1
		if (total > 0) {
			val request = FilePageInfo()
			request.total = total
			request.pageSize = getTotalPageSize(total)
			count = mFilePageInfoDao.insertOrReplace(request)
		}
		return count
	}

	// 超时时最多重试3次
	private fun retryFlowWithCount(retryCount: Ref.IntRef, errors: Observable<Throwable>): Observable<Long> {
		// The post-increment lets the first three errors see counts 0, 1 and 2, and the fourth
		// sees 3 and fails. Only SocketTimeoutException resubscribes, after a 2 ms timer; any
		// other error fails at once but still uses up a count.
		return errors.flatMap { e ->
			if (retryCount.element++ < 3) {
				if (e is SocketTimeoutException) Observable.timer(2, TimeUnit.MILLISECONDS) else Observable.error<Long>(e)
			} else {
				Observable.error<Long>(e)
			}
		}
	}

	// 超时时最多重试3次
	private fun retryFlowWithCountAlt(retryCount: Ref.IntRef, errors: Observable<Throwable>): Observable<Long> {
		// The logic is the same as retryFlowWithCount; it is used by getFileCount.
		return errors.flatMap { e ->
			if (retryCount.element++ < 3) {
				if (e is SocketTimeoutException) Observable.timer(2, TimeUnit.MILLISECONDS) else Observable.error<Long>(e)
			} else {
				Observable.error<Long>(e)
			}
		}
	}

	// 超时时最多重试3次
	private fun retryFlowWithCountQuiet(retryCount: Ref.IntRef, errors: Observable<Throwable>): Observable<Long> {
		// The logic is the same as retryFlowWithCount; it is used by preloadFile.
		return errors.flatMap { e ->
			if (retryCount.element++ < 3) {
				if (e is SocketTimeoutException) Observable.timer(2, TimeUnit.MILLISECONDS) else Observable.error<Long>(e)
			} else {
				Observable.error<Long>(e)
			}
		}
	}

	/**
	 *
	 * 更新监控文件信息
	 *
	 * @param fileInfo 文件信息
	 */
	override fun setLockStatus(fileInfo: DeviceFileInfo): Observable<CommonInfo> {
		// The device's data source is switched first; the local lock flag changes only when the
		// device answers status "0".
		return mDeviceAction.switchDataSource(fileInfo.dataSource)
			.flatMap { commonInfo ->
				if (commonInfo.status == "0") {
					createObservableOnSubscribe { emitter ->
						try {
							// These bind arguments flip the flag: isLocked 0 becomes 1 and any
							// other value becomes 0. The row is matched on both name and data
							// source.
							val rawAdaptersToWrapAnyProviderLocalDatabaseContaining = arrayOf(
								if (fileInfo.isLocked == 0) 1 else 0,
								fileInfo.name,
								fileInfo.dataSource
							)
							// Column names come from the DAO properties, and the values are bound
							// as parameters.
							mFileInfoDao.getDatabase().execSQL(
								"UPDATE DEVICE_FILE_INFO SET " + DeviceFileInfoDao.Properties.IsLocked.columnName
										+ "=? WHERE " + DeviceFileInfoDao.Properties.Name.columnName + "=? AND "
										+ DeviceFileInfoDao.Properties.DataSource.columnName + "=?",
								rawAdaptersToWrapAnyProviderLocalDatabaseContaining
							)
							emitter.onNext(commonInfo)
							emitter.onComplete()
						} catch (e: Exception) {
							// When the subscriber is already gone, the error is only printed
							// instead of being emitted.
							if (emitter.isDisposed) {
								e.printStackTrace()
							} else {
								emitter.onError(e)
							}
						}
					}
				} else {
					// A non-zero status is passed on without touching the database.
					Observable.just(commonInfo)
				}
			}
	}

	/**
	 *
	 * 更新停车监控文件信息
	 */
	override fun getParkingFile(): Observable<Int> {
		// Emits how many parking entries were saved. Any exception in the block is printed, and
		// the count then stays 0.
		return mDeviceAction.getParkingFile().map { fileListInfo ->
			var size = 0
			try {
				val fileInfoList: MutableList<DeviceFileInfo> = ArrayList()
				fileListInfo.allFile?.forEach { fileInfo ->
					val file = fileInfo.file
					val entry = DeviceFileInfo()
					// Every ".JPG" (case-sensitive) becomes "_parking.JPG", so "A.JPG" is saved as
					// "A_parking.JPG"; a name ending in ".jpg" is left as it is.
					entry.name = file.name.replace(".JPG", "_parking.JPG")
					//停车监控
					entry.viewType = 2
					// Only attr 33 is stored as locked (1); every other value is stored as 0.
					entry.isLocked = if (file.attr == 33) 1 else 0
					entry.length = file.size
					entry.strLength = Util.humanReadableBytes(file.size, true)
					entry.dataSource = file.fpath
					val filePath =
						file.fpath.substring(3, file.fpath.length).replace("\\", "/")
					entry.absolutePath = "${DeviceConstants.BASE_URL}$filePath"
					entry.thumbnailPath = entry.absolutePath + "?custom=1&cmd=4001"
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// The formatters are kept in inherited fields, created on first use, and
						// set back to null after the batch is stored.
						var ymdhmsFormat = if (mYMDHMSFormat == null) {
							mYMDHMSFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
							mYMDHMSFormat!!
						} else mYMDHMSFormat!!
						val dateTime = LocalDateTime.parse(file.time, ymdhmsFormat)
						if (mYmdFormat == null) {
							mYmdFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd");
						}
						if (mHMFormat == null) {
							mHMFormat = DateTimeFormatter.ofPattern("HH:mm");
						}
						// The parsed wall-clock time is converted as if it were UTC. The pre-O
						// branch parses in the default time zone instead.
						entry.time = dateTime.toInstant(ZoneOffset.UTC).toEpochMilli()
						entry.createTime = dateTime.format(mHMFormat)
						entry.groupName = dateTime.format(mYmdFormat)
					} else {
						// New formatters are created for each entry. A parse failure leaves time,
						// createTime and groupName unset, but the entry is still added.
						val simF1 = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						val simF2 = SimpleDateFormat("yyyy/MM/dd")
						val simF3 = SimpleDateFormat("HH:mm")
						try {
							val d1 = simF1.parse(file.time)
							entry.time = d1.time
							entry.createTime = simF3.format(d1)
							entry.groupName = simF2.format(d1)
						} catch (e: ParseException) {
							e.printStackTrace()
						}
					}
					// Every parking entry is stored as an image (1), not downloaded (0), with use
					// 2.
					entry.fileType = 1
					entry.downloadState = 0
					entry.use = 2
					fileInfoList.add(entry)
				}
				size = fileInfoList.size
				// All entries are written in one transaction before the cached formatters are
				// cleared.
				mFileInfoDao.insertOrReplaceInTx(fileInfoList)
				mYMDHMSFormat = null
				mYmdFormat = null
				mHMFormat = null
				fileInfoList.clear()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			size
		}
	}

	/**
	 * 获取远程照片文件列表，并保存到数据库中
	 */
	override fun getRemotePhotoFileList(): Observable<Long> {
		// Unlike initFileList, this path sends no stop or mode command and has no retry.
		return mDeviceAction.getRemotePhotoFileList().flatMap { fileListInfo ->
			queryLocalFileList(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q).concatMap { fileInfoList ->
				saveFileInfos(fileListInfo.allFile, fileInfoList)
					.doOnComplete {
						fileInfoList.clear()
					}
			}
		}
	}

	/**
	 * 移动或复制选中的文件
	 *
	 * @param diskInfo 磁盘信息
	 * @param useType 操作类型
	 */
	override fun moveOrCopyFile(diskInfo: DiskInfo, useType: Int): Observable<DiskInfo> {
		return getSelectedFileList(useType).flatMap { fileList ->
			moveOrCopyFiles(useType, diskInfo, fileList)
		}
	}

	private fun moveOrCopyFiles(useType: Int, diskInfo: DiskInfo, fileList: MutableList<DeviceFileInfo>): Observable<DiskInfo> {
		return createObservableOnSubscribe { emitter ->
			try {
				// Both shared fields are reset before the loop, so a stale stop from an earlier
				// run cannot end this one.
				lastDataSource = null
				stopRequested = false
				// useType 4 sends command id 1 and every other type sends 2; stopFile uses 0.
				var cmdId = if (useType == 4) {
					1
				} else {
					2
				}
				var count = 0
				var lastException: Throwable? = null
				// This is a do-while, so an empty list still reaches fileList[0]. That throws
				// IndexOutOfBoundsException, which the catch turns into onError.
				do {
					// The lock is held from before the subscribe until await, so another thread's
					// signal cannot arrive before this thread is waiting.
					mFileLock.lock()
					val fileInfo = fileList[count];
					// With cmdId 1, targetDisk 2, curDisk 1 and dataSource "p", the command is
					// "1-2-1-p".
					val commandInfo = "${cmdId}-" +
							"${diskInfo.targetDisk}-" +
							"${diskInfo.curDisk}-" +
							fileInfo.dataSource
					mDeviceAction.setCommandParameter(commandInfo).subscribe(object : ObserverCallback<CommonInfo>(this@NovatekFileInfoList) {
						override fun onNext(t: CommonInfo) {

						}

						// Progress is reported per file. exeIndex is 1-based, so the third file
						// reports 3 of totalCount.
						override fun onComplete() {
							lastDataSource = fileInfo.dataSource
							diskInfo.totalCount = fileList.size
							diskInfo.exeIndex = count + 1
							diskInfo.exeFileName = fileInfo.name
							emitter.onNext(diskInfo)
						}

						// The failure is stored and the stop flag is set. The signal then wakes
						// the loop, which ends and rethrows the stored error.
						override fun onError(e: Throwable) {
							lastException = e
							mFileLock.lock()
							stopRequested = true
							mFileCondition.signal()
							mFileLock.unlock()
						}

					})
					// await releases the lock until something signals it. onComplete does not
					// signal, so each step waits for notifyFileState, stopFile or onError.
					mFileCondition.await()
					count++
					mFileLock.unlock()
					// A stop request ends the loop early, and the flag is cleared for the next
					// run.
					if (stopRequested) {
						stopRequested = false
						break;
					}
				} while (fileList.size > count)
				fileList.clear()
				// An error from the command is rethrown here and reaches onError; progress items
				// already emitted stay delivered.
				lastException?.let { throw it }
				emitter.onComplete()
			} catch (e: Exception) {
				// This releases the lock if the exception was thrown while it was held, for
				// example on an index error.
				if (mFileLock.isHeldByCurrentThread) mFileLock.unlock()
				if (emitter.isDisposed) {
					e.printStackTrace()
				} else {
					emitter.onError(e)
				}
			}
		}
	}

	//停止标志
	private var stopRequested = false

	//最后一个完成的操作
	private var lastDataSource: String? = null

	/**
	 * 删除文件
	 *
	 * @param delLocal 是否同时删除本地文件
	 */
	override fun deleteFile(delLocal: Boolean): Observable<DeviceFileInfo> {
		// Files are deleted one at a time in order, because concatMap waits for each before
		// starting the next.
		return getSelectedFileList(1).flatMap { fileList ->
			start(Observable.fromIterable(fileList))
		}
			.concatMap { fileInfo ->
				val deleteObservable: Observable<Int> = if (mIsRemote) {
					if (fileInfo.isLocked == 0) {
						mDeviceAction.setDataSource(fileInfo.dataSource)
								.concatMap { commonInfo ->
									return@concatMap if (commonInfo.status.toInt() == 0) {
										if (delLocal) {
											deleteLocalFile(fileInfo, commonInfo.status.toInt())
										} else {
											Observable.just(commonInfo.status.toInt())
										}
									} else {
										Observable.just(commonInfo.status.toInt())
									}
								}
					} else {
						Observable.just(-1)
					}
				} else {
					// In local mode only the local file is deleted.
					deleteLocalFile(fileInfo)
				}
				// deleteItem receives each file's status: -1, the device status, or whatever
				// deleteLocalFile emits.
				deleteObservable.concatMap {
					deleteItem(fileInfo, it)
				}
			}
	}

	/**
	 * 删除文件
	 */
	override fun deleteLockedFile(): Observable<DeviceFileInfo> {
		// Unlike deleteFile, locked files are not skipped here, and status 0 always deletes the
		// local copy as well.
		return getSelectedFileList(5).flatMap { fileList ->
			start(Observable.fromIterable(fileList))
		}
			.concatMap { fileInfo ->
				mDeviceAction.setDataSource(fileInfo.dataSource)
					.concatMap { commonInfo ->
						return@concatMap if (commonInfo.status.toInt() == 0) {
							deleteLocalFile(fileInfo, commonInfo.status.toInt())
						} else {
							Observable.just(commonInfo.status.toInt())
						}
					}.concatMap {
						deleteItem(fileInfo, it)
					}
			}

	}

	/**
	 * 通知文件状态
	 */
	override fun notifyFileState(path: String, useType: Int): Observable<DeviceFileInfo> {
		// useType 4 only wakes the waiting move/copy loop and emits nothing.
		if (useType == 4) {
			mFileLock.lock()
			mFileCondition.signal()
			mFileLock.unlock()
			return Observable.empty()
		}
		return createObservableOnSubscribe { emitter ->
			mFileLock.lock()
			mFileCondition.signal()
			mFileLock.unlock()
			try {
				// unique() expects at most one row for this data source.
				val fileInfo = mFileInfoDao.queryBuilder().where(DeviceFileInfoDao.Properties.DataSource.eq(path)).unique()
				// With no matching row the stream completes empty, and deleteItem is not called.
				if (fileInfo != null) {
					emitter.onNext(fileInfo)
				}
				emitter.onComplete()
			} catch (e: Exception) {
				if (emitter.isDisposed) {
					e.printStackTrace()
				} else {
					emitter.onError(e)
				}
			}
		}.flatMap { fileInfo ->
			deleteItem(fileInfo, 0)
		}
	}

	/**
	 *
	 * 拉取指定页数文件，预加载
	 *
	 * @param currentPage 需要抓取的页数
	 */
	override fun preloadFile(currentPage: Int): Observable<Long> {
		val retryCount = Ref.IntRef()
		return createObservableOnSubscribe { emitter ->
			try {
				// This reads the page info saved by savePageInfo (total and pageSize).
				val fileInfo = mFilePageInfoDao.queryBuilder().orderDesc(FilePageInfoDao.Properties.Id).unique()
				//前面为N页，最后一页直接取最后文件即可
				val map: MutableMap<String, Int> = LinkedHashMap()
				// If there is no page info, or the page is beyond pageSize, the map stays empty.
				if (fileInfo != null && currentPage <= fileInfo.pageSize) {
					// Pages are 1-based with 100 entries each. Page 3 gives 200..299; with a total
					// of 250 the end is cut to 249, and a total of 1 gives 0..1 after the zero
					// check.
					var beginKey = (currentPage - 1) * 100
					var endKey = beginKey + 100 - 1
					if (endKey >= fileInfo.total) {
						endKey = fileInfo.total - 1
					}
					if (endKey == 0) {
						endKey = 1
					}
					map[BEGIN_KEY] = beginKey
					map[END_KEY] = endKey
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
		}.flatMap {
			// An empty map turns into an empty DvrFileListInfo and sends no device request; its
			// allFile still goes on to saveFileInfos.
			if (it.isEmpty()) Observable.just(DvrFileListInfo()) else mDeviceAction.getFileList(
				it[BEGIN_KEY]!!, it[END_KEY]!!
			)
		}.flatMap { fileListInfo ->
			queryLocalFileList(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q).concatMap { fileInfoList ->
				saveFileInfos(fileListInfo.allFile, fileInfoList)
					.retryWhen { retryFlowWithCountQuiet(retryCount, it) }
					.doOnComplete {
						fileInfoList.clear()
					}
			}
		}
	}

	/**
	 * 保存视频流文件信息
	 *
	 * @param fileListInfo 文件列表请求返回值
	 * @param fileInfoList 本地文件列表
	 */
	private fun saveFileInfos(fileListInfo: List<DvrFileInfo>?, fileInfoList: MutableMap<String, DeviceFileInfo?>): Observable<Long> {
		return createObservableOnSubscribe { emitter ->
			try {
				val fileList: MutableList<DeviceFileInfo> = ArrayList()
				val groupInfoMap: MutableMap<String, GroupInfo> = LinkedHashMap()
				// A null list adds no rows, but the method still clears the local map and emits 0.
				fileListInfo?.let { files ->
					for (dvrFileInfo in files) {
						val fileName = dvrFileInfo.file
						val entry = DeviceFileInfo()
						entry.name = fileName.name
						entry.viewType = 2
						entry.isLocked = if (fileName.attr == 33) 1 else 0
						entry.length = fileName.size
						entry.strLength = Util.humanReadableBytes(fileName.size, true)
						entry.dataSource = fileName.fpath
						val filePath =
							fileName.fpath.substring(3, fileName.fpath.length).replace("\\", "/")
						entry.absolutePath = "${DeviceConstants.BASE_URL}$filePath"
						entry.thumbnailPath = entry.absolutePath + "?custom=1&cmd=4001"
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							var ymdhmsFormat = if (mYMDHMSFormat == null) {
								mYMDHMSFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
								mYMDHMSFormat!!
							} else mYMDHMSFormat!!
							val dateTime = LocalDateTime.parse(fileName.time, ymdhmsFormat)
							if (mYmdFormat == null) {
								mYmdFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd");
							}
							if (mHMFormat == null) {
								mHMFormat = DateTimeFormatter.ofPattern("HH:mm");
							}
							entry.time = dateTime.toInstant(ZoneOffset.UTC).toEpochMilli()
							entry.createTime = dateTime.format(mHMFormat)
							entry.groupName = dateTime.format(mYmdFormat)
						} else {
							val simF1 = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
							val simF2 = SimpleDateFormat("yyyy/MM/dd")
							val simF3 = SimpleDateFormat("HH:mm")
							try {
								val d1 = simF1.parse(fileName.time)
								entry.time = d1.time
								entry.createTime = simF3.format(d1)
								entry.groupName = simF2.format(d1)
							} catch (e: ParseException) {
								e.printStackTrace()
							}
						}
						//判断文件是否是图片
						entry.fileType =
							if (entry.name.lowercase(Locale.getDefault()).endsWith("jpg"))
								1 else 0
						// A lowercase name match copies the local path and marks the file as
						// downloaded (2); the !! requires the mapped value to be non-null.
						if (fileInfoList.containsKey(entry.name.lowercase())) {
							var localFileItem =
								fileInfoList[entry.name.lowercase()]
							entry.localPath = localFileItem!!.localPath
							//已下载
							entry.downloadState = 2
						} else {
							//未下载
							entry.downloadState = 0
						}
						// For groupName "G" and fileType 1 the key is "G+1". The first file seen
						// with a key sets that group's time.
						val groupKey = entry.groupName + "+" + entry.fileType
						if (!groupInfoMap.containsKey(groupKey)) {
							groupInfoMap[groupKey] = GroupInfo(
								entry.time,
								entry.groupName,
								false,
								entry.fileType
							)
						}
						fileList.add(entry)
					}
				}
				val fileSet: Set<MutableMap.MutableEntry<String, GroupInfo>> =
					groupInfoMap.entries
				for ((key) in fileSet) {
					val keys = key.split("+")
					// A group is inserted only when no row with the same name and media type
					// exists; a failed insert is printed and skipped.
					if (mGroupInfoDao.queryBuilder().where(
							GroupInfoDao.Properties.GroupName.eq(keys[0]),
							GroupInfoDao.Properties.MediaType.eq(keys[1])
						).count() == 0L) {
						try {
							var value = groupInfoMap[key]
							value!!.groupName = keys[0]
							mGroupInfoDao.insert(value)
						} catch (e: Exception) {
							e.printStackTrace()
						}
					}
				}
				// File rows are written in one transaction, after the groups.
				mFileInfoDao.insertOrReplaceInTx(fileList)
				mYMDHMSFormat = null
				mYmdFormat = null
				mHMFormat = null
				fileList.clear()
				// The caller's local-file map is cleared here as well.
				fileInfoList.clear()
				groupInfoMap.clear()
				emitter.onNext(0L)
				emitter.onComplete()
			} catch (e: Exception) {
				// Errors are emitted without the disposal check used elsewhere in this class.
				emitter.onError(e)
			}
		}
	}

	/**
	 * This sets the stop flag and wakes the loop, then sends command 0 with the last completed
	 * data source. With targetDisk 2, curDisk 1 and "p" the command is "0-2-1-p"; if no file has
	 * completed, the last part is "null".
	 */
	override fun stopFile(diskInfo: DiskInfo): Observable<CommonInfo> {
		mFileLock.lock()
		stopRequested = true
		mFileCondition.signal()
		mFileLock.unlock()
		return mDeviceAction.setCommandParameter(
			"0-" +
					"${diskInfo.targetDisk}-" +
					"${diskInfo.curDisk}-" +
					"${lastDataSource}"
		)
	}

	/**
	 * BEGIN_KEY and END_KEY name the range entries that preloadFile puts in its map.
	 */
	companion object {
		private const val TAG = "FileInfoListImpl"
		private const val BEGIN_KEY = "begin"
		private const val END_KEY = "end"
	}
}
