/*
 * Declares reads of single bytes, byte ranges and whole frames, a wait for a given byte count, and
 * a deadline accessor.
 */
package app.stream;

import app.frame.Frame;

import smb.fileinfo.SmbFileInfoValue;

import java.io.IOException;

public interface InputSource {
    boolean awaitBytes(int count) throws IOException;
    int read() throws IOException;
    int read(byte[] buffer, int offset, int length) throws IOException;
    int readFrame(Frame frame) throws IOException;
    SmbFileInfoValue getDeadline();
}
