package com.lornenex.app.sdk.mvp.media

import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lordenor.lib.mvp.MvpView

/**
 * Callbacks that MediaFilePresenter calls from its Rx chains while a view is attached.
 */
interface MediaFileView : MvpView {
    fun showMediaList(list: List<DeviceFileInfo>)

    /**
     * 通知推荐"操作中-文件名字"
     */
    fun onFileOperationProgress(fileName: String, execProgress: String)

    /**
     * 操作完成
     */
    fun onFileComplete()

    /**
     * 删除云端文件错误
     */
    fun onDeleteError()

    /**
     * 推荐刷新界面
     */
    fun refreshList(list: List<DeviceFileInfo>)
    /**
     * 推荐列表当前 item 状态更新
     * @param fileInfo DeviceFileInfo
     */
    fun onNotifyItem(fileInfo: DeviceFileInfo);

    /**
     * 删除本地一个 item
     * @param data DeviceFileInfo
     */
    fun onRemoveItem(data: DeviceFileInfo)
    /**
     * 通知列表进入编辑模式
     * @param enable Boolean
     */
    fun onNotifyList(enable: Boolean)

    /**
     * 通知选中 item 的数量
     * @param num Int
     */
    fun onNotifyShowSelectedNum(num: Int)
    /**
     * @param isAll Boolean 是否全部选中
     */
    fun onNotifyListCheckSelectedAll(isAll: Boolean)

    fun onEnableRefresh(enable: Boolean)

    /**
     * Called only after the download set-up chain completes without error.
     */
    fun onStartDownloadCallback();
}
