/*
 * Stand-in for com.ibm.misc.HexDumpEncoder, an outside library that cannot be had here. It writes a hex dump, sixteen
 * bytes a line: the offset, the bytes in hex, then the bytes as characters ('.' for those that don't print).
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(buf), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                sb.append(i < n ? String.format("%02X ", line[i] & 0xff) : "   ");
                if (i == 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                int c = line[i] & 0xff;
                sb.append((c >= 0x20 && c < 0x7f) ? (char) c : '.');
            }
            sb.append('\n');
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
