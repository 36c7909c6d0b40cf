/*
 * Declares the writing side: single bytes, byte ranges, whole frames and header lines, with
 * explicit flushing and a deadline accessor.
 */
package app.stream;

import app.frame.Frame;

import smb.fileinfo.SmbFileInfoValue;

import java.io.IOException;

public interface OutputSink {
    void write(int byteValue) throws IOException;
    void write(byte[] buffer, int offset, int length) throws IOException;
    void flush() throws IOException;
    void writeFrame(Frame frame) throws IOException;
    void writeHeader(String headerLine) throws IOException;
    SmbFileInfoValue getDeadline();
}
