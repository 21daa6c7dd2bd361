/*
 * Encodes text by XOR-ing it with a key, Base64-encoding the result and gzip-compressing that,
 * returning the compressed bytes as an ISO-8859-1 string. Because XOR is its own inverse,
 * reversing it means gunzip, Base64-decoding, then xorCrypt again with the same key. gunzip
 * decompresses a byte array.
 */
package com.welvatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipXorCodec {
    public static String xorGzipEncode(String raw, String pass) {
        try {
            // Both strings are converted as UTF-8, so the XOR works on bytes, not characters.
            byte[] xorResult = xorCrypt(raw.getBytes("utf-8"), pass.getBytes("utf-8"));
            byte[] xorResult2 = Base64.getEncoder().encode(xorResult);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            GZIPOutputStream gzipOut = null;

            try {
                gzipOut = new GZIPOutputStream(bos);
                gzipOut.write(xorResult2);
                gzipOut.flush();
            } finally {
                // Closing the gzip stream writes its trailer, which is why toByteArray is read
                // only after this block; reading earlier would give an incomplete stream.
                if (gzipOut != null)
                    gzipOut.close();
                bos.close();
            }

            byte[] gzipBytes = bos.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so the binary gzip data survives the
            // conversion to a String and back.
            return new String(gzipBytes, "ISO-8859-1");


        } catch (Exception e) {
            Logger2.logErrorException(e);
            return null;
        }
    }

    public static byte[] gunzip(byte[] buf) throws IOException {
        ByteArrayInputStream bis = null;
        GZIPInputStream gzipin = null;
        try {
            bis = new ByteArrayInputStream(buf);
            gzipin = new GZIPInputStream(bis);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf2 = new byte[4096];
            while (true) {
                // Reads in 4096-byte chunks until the stream reports -1, copying only the bytes
                // actually read in each chunk.
                int length = gzipin.read(buf2);
                if (-1 != length) {
                    bos.write(buf2, 0, length);
                } else {
                    return bos.toByteArray();
                }
            }
        } finally {
            if (gzipin != null)
                gzipin.close();
            if (bis != null)
                bis.close();

        }
    }

    // XORs the whole content once with every key byte in turn
    public static byte[] xorCrypt(byte[] content, byte[] key) {
        // Applying each key byte in turn is the same as one XOR with all key bytes combined: key
        // {0x01, 0x03} acts like 0x02. An empty key returns the same array untouched; otherwise a
        // new array is built and the input is left unchanged.
        for (byte k : key) {
            byte[] xorBytes = new byte[content.length];
            for (int i = 0; i < content.length; i++) xorBytes[i] = (byte) (content[i] ^ k);
            content = xorBytes;
        }
        return content;
    }
}
