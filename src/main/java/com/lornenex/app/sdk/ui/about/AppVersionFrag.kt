package com.lornenex.app.sdk.ui.about

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseFragment
import com.lornenex.app.sdk.ui.web.WebContentAct
import java.util.regex.Matcher
import java.util.regex.Pattern

class AppVersionFrag : BaseFragment() {

    private lateinit var app_version_name: TextView
    private lateinit var tv_use_privacy: TextView

    private lateinit var tv_copyright: TextView

    override fun getLayout(): Int {
        return R.layout.frag_app_version
    }

    override fun initView() {
        super.initView()
        app_version_name = findViewById(R.id.app_version_name)
        tv_use_privacy = findViewById(R.id.tv_use_privacy)
        tv_copyright = findViewById(R.id.tv_copyright)
        // Resources are read only while the fragment is attached, because the fragment's resources
        // getter throws when it is not.
        if (isAdded) {
            val copyright: String = String.format(
                resources.getString(R.string.txt_copyright),
                "2018",
                resources.getString(R.string.app_name)
            )
            tv_copyright.text = copyright
        }
        app_version_name.text =
            getText(R.string.me_app_version_name).toString() + " : 1.0"

        // Opens the service agreement page when tapped. Both spans draw in the link color without
        // an underline.
        val span: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                useAndPrivacy()
            }

            override fun updateDrawState(ds: TextPaint) { //设置文件颜色
                ds.color = ds.linkColor
                // 去掉下划线
                ds.isUnderlineText = false
            }
        }

        val privacyspan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                useAndPrivacy(true)
            }

            override fun updateDrawState(ds: TextPaint) { //设置文件颜色
                ds.color = ds.linkColor
                // 去掉下划线
                ds.isUnderlineText = false
            }
        }

        // Only the first match of each term gets a span, and a term missing from the text stays
        // plain. The builder holds the same text the matchers scan, so their offsets line up with
        // it.
        val style = SpannableStringBuilder()
        val textString = tv_use_privacy.text.toString()
        // 设置文本
        style.append(textString)
        // 要匹配的String
        val patternSub = "服务协议"
        val patternPri = "隐私政策"
        // 匹配
        val m: Matcher = Pattern.compile(patternSub).matcher(textString)
        val p: Matcher = Pattern.compile(patternPri).matcher(textString)
        // 将你自己的Span加给style
        // start为起始位置
        // end为终结位置
        if (m.find()) {
            val start: Int = m.start()
            val end: Int = m.end()
            // For example, if the text starts with the term, start is 0 and end is 4, the length
            // of the four-character term.
            style.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        if (p.find()) {
            val start: Int = p.start()
            val end: Int = p.end()
            style.setSpan(privacyspan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        // 设置文本
        tv_use_privacy.text = style
        // 必须设置不然点击无效
        tv_use_privacy.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the selection tint that LinkMovementMethod draws over a
        // pressed link.
        tv_use_privacy.setHighlightColor(Color.TRANSPARENT)
    }


    /**
     * Defaults to the service agreement, and passing true opens the privacy page instead. It uses
     * an explicit intent, unlike the action-based intent AboutFrag sends for the protocol.
     */
    private fun useAndPrivacy(isPrivacy: Boolean = false){
        val intent = Intent(_mActivity, WebContentAct::class.java)
        if (isPrivacy) {
            intent.putExtra("url", "file:///android_asset/privacy.html")
            intent.putExtra("title" , "隐私政策")
        }else {
            intent.putExtra("url", "file:///android_asset/web_zh.html")
            intent.putExtra("title" , "服务协议")
        }
        startActivity(intent)
    }

}
