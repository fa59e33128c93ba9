/*
 * Lets the user pick a map platform and stores the choice as an int under map_key in the private
 * device_info preferences. During setup it styles the hint text, checks the radio button that
 * matches the stored value, and then listens for changes. A Google choice is saved only when Play
 * services report success; otherwise a toast appears and the stored choice is checked again.
 */
package com.lornenex.app.sdk.ui.about

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.lornenex.app.lib.parse.control.entity.MapPlatform
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseFragment
import com.lornenex.app.sdk.util.ToastUtil

class MapSwitchFrag : BaseFragment() {

    private lateinit var radio_group_map_switch: RadioGroup

    private lateinit var tv_hit: TextView


    /**
     * Lazy, so the preferences file is opened from _mActivity only on first use.
     */
    private val prefs: SharedPreferences by lazy {
        _mActivity.getSharedPreferences("device_info", Activity.MODE_PRIVATE)
    }

    private fun getSharedPreferences(): SharedPreferences {
        return prefs
    }

    override fun getLayout(): Int {
        return R.layout.frag_map_switch
    }

    override fun initView() {
        super.initView()
        tv_hit = findViewById(R.id.tv_hit)
        radio_group_map_switch = findViewById(R.id.radio_group_map_switch)

        val txtSize15 = _mActivity.resources.getDimensionPixelOffset(R.dimen.txt_size_15)
        val txtSize12 = _mActivity.resources.getDimensionPixelOffset(R.dimen.txt_size_12)

        //设置不同字体大小
        val builder = SpannableString(_mActivity.getString(R.string.About_map_select_Note) + ":" + _mActivity.getString(R.string.About_map_select_Note_title))
        //修改前三个字符的字体大小和颜色
        val color = ForegroundColorSpan(Color.parseColor("#cc0000"))
        val color2 = ForegroundColorSpan(Color.BLACK)
        val colorSize1 = AbsoluteSizeSpan(txtSize15)
        val colorSize2 = AbsoluteSizeSpan(txtSize12)
        // The first three characters, indices 0 to 2, are red at the 15 size, and the rest is
        // black at the 12 size. The string must have at least three characters, or setSpan throws
        // IndexOutOfBoundsException.
        builder.setSpan(color, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(colorSize1, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        builder.setSpan(color2, 3, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        //修改其余文字的字体大小
        builder.setSpan(colorSize2, 3, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tv_hit.text = builder

        // Runs before the listener is attached, so this first check writes nothing back to
        // preferences.
        getDefCheck()

        radio_group_map_switch.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.switch_auto) {
                getSharedPreferences().edit().putInt(
                    "map_key",
                    MapPlatform.AUTO.value
                ).apply()
            } else if (checkedId == R.id.switch_baidu) {
                getSharedPreferences().edit().putInt(
                    "map_key",
                    MapPlatform.BAIDU.value
                ).apply()
            } else if (checkedId == R.id.switch_google) {
                val apiNum: Int =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_mActivity.application)
                if (apiNum == ConnectionResult.SUCCESS) {
                    getSharedPreferences().edit().putInt(
                        "map_key",
                        MapPlatform.GOOGLE.value
                    ).apply()
                } else {
                    // 没有Google服务时提示并恢复原选项
                    ToastUtil.show(_mActivity , _mActivity.resources.getString(R.string.device_not_support_google_play))
                    // clearCheck fires the listener with -1, which matches no branch. getDefCheck
                    // then checks the stored option again, which fires the listener once more.
                    radio_group_map_switch.clearCheck()
                    getDefCheck()
                }
            }
        }
    }

    /***
     * 初始化默认选中
     */
    private fun getDefCheck() {
        // 初始化默认选项
        val key: Int = getSharedPreferences().getInt("map_key", MapPlatform.AUTO.value)
        if (key == MapPlatform.AUTO.value) {
            radio_group_map_switch.check(R.id.switch_auto)
        } else if (key == MapPlatform.BAIDU.value) {
            radio_group_map_switch.check(R.id.switch_baidu)
        } else if (key == MapPlatform.GOOGLE.value) {
            radio_group_map_switch.check(R.id.switch_google)
        }
    }
}
