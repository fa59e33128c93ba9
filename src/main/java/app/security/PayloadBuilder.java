/*
 * Builds a payload of event and number fields and appends a check field, which is a
 * position-weighted byte sum of that text.
 */
package app.security;

public class PayloadBuilder {
    private static int checksum(String payload) {
        if (payload == null || payload.length() == 0) {
            return 0;
        }
        int sum = 0;
        byte[] bytes = payload.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Weights each byte by its 1-based position: "ab" gives 1*97 + 2*98 = 293. Bytes are
            // signed and the int sum can wrap.
            sum +=( i + 1) * bytes[i];
        }
        return sum;
    }

    public static String buildPayload() {
        return buildSignedPayload("", "");
    }

    private static String buildSignedPayload(String eventName, String deviceSerial) {
        String payload = "".replace("{event}", eventName) +
                "number:{number},".replace("{number}", deviceSerial);
        return payload + "check:{check}".replace("{check}", String.valueOf(checksum(payload)));
    }

    public static String buildFallbackPayload() {
        return buildSignedPayload("", "");
    }
}
