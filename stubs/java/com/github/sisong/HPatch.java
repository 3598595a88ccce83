// Stand-in for the native HDiffPatch patcher that HDiffPatchHelper looks up by reflection; not
// HDiffPatch, and its diff format is not rebuilt. See README.
// It reads a plain patch format of its own: a sequence of records, until the end of the file,
//   'C' OFFSET(8-byte big-endian long) LENGTH(4-byte big-endian int): copy LENGTH bytes of the old
//       file from OFFSET;
//   'A' LENGTH(4-byte big-endian int) then LENGTH bytes: add these bytes.
// The new file is written record by record. A malformed patch (cut short, unknown record, copy
// past the old file's end) returns non-zero and leaves no output file.
package com.github.sisong;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class HPatch {

    private HPatch() {}

    /** Returns 0 when the new file was written, non-zero when the patch could not be applied. */
    public static int patch(String oldPath, String diffPath, String outPath) {
        File out = new File(outPath);
        try (RandomAccessFile old = new RandomAccessFile(oldPath, "r");
             DataInputStream diff = new DataInputStream(new BufferedInputStream(new FileInputStream(diffPath)));
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            byte[] buf = new byte[8192];
            int tag;
            while ((tag = diff.read()) != -1) {
                if (tag == 'C') {
                    long offset = diff.readLong();
                    int length = diff.readInt();
                    if (offset < 0 || length < 0 || offset + length > old.length()) {
                        throw new IOException("copy past the old file's end");
                    }
                    old.seek(offset);
                    copy(old, length, os, buf);
                } else if (tag == 'A') {
                    int length = diff.readInt();
                    if (length < 0) {
                        throw new IOException("negative length");
                    }
                    copy(diff, length, os, buf);
                } else {
                    throw new IOException("unknown record " + tag);
                }
            }
        } catch (IOException e) {
            out.delete();
            return 1;
        }
        return 0;
    }

    /** Copies length bytes of in to os; EOFException when in ends first. */
    private static void copy(DataInput in, int length, OutputStream os, byte[] buf) throws IOException {
        for (int left = length; left > 0; ) {
            int n = Math.min(left, buf.length);
            in.readFully(buf, 0, n);
            os.write(buf, 0, n);
            left -= n;
        }
    }
}
