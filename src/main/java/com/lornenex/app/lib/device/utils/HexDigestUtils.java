/*
 * Computes a message digest of a byte array or an InputStream and can turn it into lowercase hex,
 * either as a new String or appended to a caller's StringBuilder. Each public method passes one
 * fixed algorithm name to a private overload, so all results come from the same algorithm. The
 * path is: newDigest creates the MessageDigest, digest feeds the input into it, and toHexChars
 * turns the hash bytes into hex text.
 */
package com.lornenex.app.lib.device.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HexDigestUtils {
    private static final String EMPTY = "";
    /**
     * Lowercase digits, indexed by a value from 0 to 15, so the hex output never contains capital
     * letters.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static byte[] digest(InputStream inputStream) throws IOException {
        return digest("", inputStream);
    }

    public static byte[] digest(byte[] input) {
        return digest("", input);
    }

    public static String digestHex(byte[] input) {
        return digestHex("", input);
    }

    public static StringBuilder appendDigestHex(byte[] input, StringBuilder output) {
        return appendDigestHex("", input, output);
    }

    public static String digestHex(InputStream input) throws IOException {
        return digestHex("", input);
    }

    private static String digestHex(String algorithm, byte[] input) {
        char[] hexChars = digestHexChars(algorithm, input);
        return new String(hexChars);
    }

    public static StringBuilder appendDigestHex(InputStream input, StringBuilder output) throws IOException {
        return appendDigestHex("", input, output);
    }

    private static char[] digestHexChars(String algorithm, byte[] input) {
        return toHexChars(digest(algorithm, input));
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an unchecked IllegalStateException, which is
     * why the byte-array methods need no throws clause.
     */
    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not find MessageDigest with algorithm \"" + algorithm + "\"", e);
        }
    }

    private static String digestHex(String algorithm, InputStream input) throws IOException {
        char[] hexChars = digestHexChars(algorithm, input);
        return new String(hexChars);
    }

    private static char[] digestHexChars(String algorithm, InputStream input) throws IOException {
        return toHexChars(digest(algorithm, input));
    }

    private static byte[] digest(String algorithm, byte[] input) {
        return newDigest(algorithm).digest(input);
    }

    private static byte[] digest(String algorithm, InputStream inputStream) throws IOException {
        MessageDigest messageDigest = newDigest(algorithm);
        // A HashingInputStream feeds itself byte by byte; any other stream is read in 4096-byte
        // chunks. Neither path closes the stream, so the caller still owns it.
        if (inputStream instanceof HashingInputStream) {
            ((HashingInputStream)inputStream).feedDigest(messageDigest);
            return messageDigest.digest();
        } else {
            byte[] buffer = new byte[4096];

            while(true) {
                // A read can return fewer bytes than the buffer holds, so only the first read
                // bytes go into the digest; a return of 0 just loops again.
                int read = inputStream.read(buffer);
                if (read == -1) {
                    return messageDigest.digest();
                }

                messageDigest.update(buffer, 0, read);
            }
        }
    }

    private static StringBuilder appendDigestHex(String algorithm, byte[] input, StringBuilder output) {
        // Appends the hex characters and returns the same builder, so calls can be chained.
        output.append(digestHexChars(algorithm, input));
        return output;
    }

    private static StringBuilder appendDigestHex(String algorithm, InputStream input, StringBuilder output) throws IOException {
        output.append(digestHexChars(algorithm, input));
        return output;
    }

    // Hex-encodes the first 16 bytes of the digest.
    private static char[] toHexChars(byte[] hashBytes) {
        // The result is always 32 characters, so the digest must have at least 16 bytes or the
        // loop throws ArrayIndexOutOfBoundsException, and any bytes after the 16th are ignored.
        char[] hexChars = new char[32];

        for(int i = 0; i < 32; i += 2) {
            // Example: byte 0xA7 becomes int -89; the shift and mask give 0xA and the plain mask
            // gives 0x7, producing "a7". The mask stops sign bits from reaching the table index.
            int hashByte = hashBytes[i / 2];
            hexChars[i] = HEX_DIGITS[hashByte >>> 4 & 0xF];
            hexChars[i + 1] = HEX_DIGITS[hashByte & 0xF];
        }

        return hexChars;
    }
}
