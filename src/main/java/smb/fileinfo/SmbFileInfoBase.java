/*
 * A file-information record that is decodable and encodable and reports its information-level
 * byte.
 */
package smb.fileinfo;

import codec.Decodable;
import codec.Encodable;

public interface SmbFileInfoBase extends Decodable, Encodable  {
	public byte infoLevel();
}
