package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.about.AboutAct;
import com.lornenex.app.sdk.ui.about.AppVersionActivity;
import com.lornenex.app.sdk.ui.device.DeviceInfoAct;
import com.lornenex.app.sdk.ui.web.WebContentAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The about page, reached from the home screen, the version and agreement pages it opens, and the
 * agreement and privacy pages the version page's links open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrAboutTest {
    /** Starts the activity an implicit intent resolves to, as the system would. */
    @SuppressWarnings("unchecked")
    private static <A extends Activity> A follow(Activity from, Class<A> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo target = from.getPackageManager().resolveActivity(intent, 0);
        assertEquals(expected.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Taps the link laid over that phrase of the text, as a touch on it does. */
    private static void tapLink(TextView text, String phrase) {
        Spanned shown = (Spanned) text.getText();
        int at = shown.toString().indexOf(phrase);
        ClickableSpan[] links = shown.getSpans(at, at + phrase.length(), ClickableSpan.class);
        assertEquals(phrase, 1, links.length);
        links[0].onClick(text);
    }

    private static String pageUrl(WebContentAct page) {
        WebView web = page.findViewById(R.id.web_view);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aboutVersionAgreementAndPrivacyPagesOpen() throws Exception {
        DeviceInfoAct home = Robolectric.buildActivity(DeviceInfoAct.class).setup().get();
        DvrTestSupport.waitFor(() -> home.findViewById(R.id.ll_about).getHeight() > 0);
        home.findViewById(R.id.ll_about).performClick();
        AboutAct about = follow(home, AboutAct.class);
        TextView player = about.findViewById(R.id.tv_player_choose);
        // the player core chosen (none stored yet: the first)
        DvrTestSupport.waitFor(() -> player.getText().length() > 0);
        assertEquals(about.getResources().getStringArray(R.array.pref_entries_player)[0], player.getText().toString());

        about.findViewById(R.id.about_app_version).performClick();
        AppVersionActivity version = follow(about, AppVersionActivity.class);
        TextView name = version.findViewById(R.id.app_version_name);
        assertTrue(name.getText().toString(), name.getText().toString().endsWith(" : 1.0"));
        assertTrue(((TextView) version.findViewById(R.id.tv_copyright)).getText().toString().contains("2018"));
        TextView links = version.findViewById(R.id.tv_use_privacy);
        tapLink(links, "服务协议");
        assertEquals("file:///android_asset/web_zh.html", pageUrl(follow(version, WebContentAct.class)));
        tapLink(links, "隐私政策");
        assertEquals("file:///android_asset/privacy.html", pageUrl(follow(version, WebContentAct.class)));

        about.findViewById(R.id.about_user_protocol).performClick();
        WebContentAct agreement = follow(about, WebContentAct.class);
        assertEquals("file:///android_asset/user_protocol.html", pageUrl(agreement));
        assertFalse(agreement.isFinishing());
    }
}
