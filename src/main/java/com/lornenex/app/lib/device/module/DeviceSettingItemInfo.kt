/*
 * Holds the data of one settings item: display name and content, switch state, volume, value,
 * index, an optional menu list and its ItemType.
 */
package com.lornenex.app.lib.device.module

/**
 * 行车记录仪设置界面每一项数据的信息
 *
 */
open class DeviceSettingItemInfo(
    var itemId: String,
    var itemName: String,
    var itemContent: String,
    var isItemState: Boolean,
    var volume: Int,
    var itemValue: String,
    var itemIndex: String,
    var optionList: WiFiMenuInfo.ItemBean.MenuListBean?,
    var type: ItemType
) {
    /**
     * Two items are equal when their itemId matches, whatever the other fields hold, and hashCode
     * uses itemId alone so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceSettingItemInfo

        if (itemId != other.itemId) return false

        return true
    }

    override fun hashCode(): Int {
        return itemId.hashCode()
    }

}
