/*
 * Normalizes hex colour strings of several lengths to eight hex digits with alpha first, and
 * applies a single foreground colour span to a TextView's text.
 */
package app.welneria;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class ColorUtils {
    public static String normalizeHexColor(String hex) {
        if (hex == null) return "00000000";

        // Every "0x" and "#" is removed, not only a leading one, and the remaining characters are
        // not checked to be hex digits. By length: 3 becomes "ff" plus each digit doubled, so
        // "f80" gives "ffff8800"; 4 doubles every digit, alpha included; 5, 6 and 7 are
        // left-padded up to eight digits; anything outside 3 to 8 gives "00000000".
        hex = hex.replace("0x", "").replace("#", "");
        StringBuilder sb;
        switch (hex.length()) {
            case 3:
                sb = new StringBuilder("ff");
                for (int i = 0; i < 3; i++) sb.append(hex.charAt(i)).append(hex.charAt(i));
                return sb.toString();

            case 4:
                sb = new StringBuilder();
                for (int i = 0; i < 4; i++) sb.append(hex.charAt(i)).append(hex.charAt(i));
                return sb.toString();

            case 5:
                return "ff0" + hex;

            case 6:
                return "ff" + hex;

            case 7:
                return "0" + hex;

            case 8:
                return hex;

            default:
                return "00000000";
        }
    }
    public static void setColorSpan(TextView tvSOS, String msg, int color, int from, int end) {
        SpannableString spannableString = new SpannableString(msg);
        // INCLUSIVE_EXCLUSIVE colours the characters from index from up to end - 1. The from and
        // end indexes must lie within msg, or setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(color), from, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvSOS.setText(spannableString);
    }
}
