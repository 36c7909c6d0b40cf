/*
 * Joins basic SMB info with the encodable, level-reporting file-information contract.
 */
package smb.fileinfo;

import smb.SmbBasicInfo;

public interface SmbFileInformation extends SmbBasicInfo , SmbFileInfoBase {
}
