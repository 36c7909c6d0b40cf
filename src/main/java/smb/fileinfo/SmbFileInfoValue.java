/*
 * Holds one 64-bit file-information value whose meaning is chosen by kind. Kind 0 means
 * end-of-file at info level 20, and every other kind uses level 6. Each read and write moves eight
 * bytes at the given buffer index through the ErrorLog long helpers.
 */
package smb.fileinfo;

import app.player.ErrorLog;

import codec.Encodable;

public final class SmbFileInfoValue implements SmbFileInfoBase, Encodable {

    // 0: end-of-file information, otherwise internal (index number) information
    public final int kind;

    {
        value = 0;
    }

    public SmbFileInfoValue() {
        this(0);
    }

    public SmbFileInfoValue(int kind) {
        this.kind = kind;
    }

    public long value;


    @Override
    public final byte infoLevel() {
        // Example: kind 0 yields 20, while kind 1 or any other nonzero kind yields 6.
        return (byte) (kind == 0 ? 20 : 6);
    }

    @Override
    public final int size() {
        return Long.BYTES;
    }

    @Override
    public final int read(int bufferIndex, int length, byte[] buffer) {
        value = switch (kind) {
            case 0 -> ErrorLog.readLong(bufferIndex, buffer);
            default -> ErrorLog.readLong(bufferIndex, buffer);
        };
        // The returned count of bytes consumed is always Long.BYTES, which is eight.
        return Long.BYTES;
    }

    @Override
    public final int write(int bufferIndex, byte[] buffer) {
        switch (kind) {
            case 0:
                ErrorLog.writeLong(value, buffer, bufferIndex);
                break;
            default:
                ErrorLog.writeLong(value, buffer, bufferIndex);
                break;
        }
        return Long.BYTES;
    }

    @Override
    public final String toString() {
        return switch (kind) {
            case 0 -> android.support.v4.accessibilityservice.a_2.z("EndOfFileInformation[endOfFile=").append(value).append("]").toString();
            case 1 -> android.support.v4.accessibilityservice.a_2.z("SmbQueryFileInternalInfo[indexNumber=").append(value).append("]").toString();
            // Kinds other than 0 and 1 fall back to Object's default class-and-hash string.
            default -> super.toString();
        };
    }
}
