/*
 * One selectable player option: its index, its label and a mutable selection flag.
 */
package com.lornenex.app.sdk.control.entity

data class PlayerChooseInfo(val itemId: Int,val itemName:String,var isSelected:Boolean)
