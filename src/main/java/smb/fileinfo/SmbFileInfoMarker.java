/*
 * Marker type for file-information records that only need decoding.
 */
package smb.fileinfo;

import codec.Decodable;

public interface SmbFileInfoMarker extends Decodable {}
