/*
 * Caches a DataSource in a local file as 8192-byte blocks, so playback can read and seek while a
 * background worker downloads. open installs a source and a key; a new key discards the cache file
 * and block map and records the size that SEEK_SIZE reports. run waits on `lock` for `ready`, then
 * copies blocks from the source into the file, marks each filled block and wakes readers. read
 * blocks until the block at `position` is filled or the worker has finished. When `length` is not
 * positive, seek, read and the buffer getters pass straight through to the source.
 */
package app.player;

import com.selvavex.PlayerService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class BlockCacheSource implements DataSource, Runnable {
	private static final int BLOCK_SIZE = 8192;
	/**
	 * Whence codes accepted by seek; SEEK_SIZE asks for the total length instead of moving.
	 */
	private static final int SEEK_SET = 0;
	private static final int SEEK_CUR = 1;
	private static final int SEEK_END = 2;
	private static final int SEEK_SIZE = 3;

	public RandomAccessFile file;
	public File cacheFile;
	public String currentKey;
	public long position;
	public DataSource source;
	public byte[] buffer = new byte[BLOCK_SIZE];
	public Object lock = new Object();
	/**
	 * Stays -1 until open sees a new key; a value of 0 or less switches every call to
	 * pass-through.
	 */
	public long length;
	/** true when the writer should pick up a new source */
	public boolean ready = false;
	/**
	 * Set by seek and open so the worker next fetches from the reader's block instead of the
	 * following block.
	 */
	public boolean dirty;
	public boolean finished;
	/**
	 * Index of the last block, not a count: length 20000 gives 19999 / 8192 = 2, so blocks 0..2
	 * exist, while length 8192 gives only block 0.
	 */
	public int blockCount;
	/**
	 * blockMap.target holds a boolean[] of filled blocks, guarded by lock.
	 */
	public LogLineStream blockMap = new LogLineStream(1);

	public static BlockCacheSource instance;

	public BlockCacheSource() {
		length = -1;
	}

	/** Returns the block map, grown first if it doesn't cover the block. */
	private boolean[] grownBlockMap(int block) {
		// Growth keeps every existing flag and adds 1024 spare entries; callers hold `lock`,
		// because the map is replaced in place.
		boolean[] map = (boolean[]) blockMap.target;
		if (block >= map.length)
			System.arraycopy(map, 0, blockMap.target = new boolean[block + 1024], 0, map.length);
		return (boolean[]) blockMap.target;
	}

	@Override
	public final long seek(int ffmpegWhence, long offset) {
		// For SEEK_CUR with position 5000 and offset 100, the new position is 5100; the target is
		// not checked against the length.
		long size = length;
		if (size <= 0)
			return source.seek(ffmpegWhence, offset);
		if (ffmpegWhence == SEEK_SIZE)
			return size;
		switch (ffmpegWhence) {
		case SEEK_SET:
			break;
		case SEEK_CUR:
			offset += position;
			break;
		case SEEK_END:
			// Offsets from the end are measured from the end: size 100 with offset 0 gives 100.
			offset += size;
			break;
		default:
			return -1;
		}
		synchronized (lock) {
			position = offset;
			dirty = true;
		}
		return offset;
	}

	@Override
	public final void close() {
		if (file != null) {
			try {
				file.close();
			} catch (Throwable thr) {
				ErrorLog.log(thr);
			}
			file = null;
		}
		source.close();
	}

	@Override
	public final int read(int max) {
		if (length <= 0)
			return source.read(max);
		try {
			int size = buffer.length;
			if (max < size)
				size = max;

			// Clips the read so it never crosses a block boundary, which lets one flag cover it;
			// position 8000 with max 8192 gives block 0, end 8192, size 192.
			long startPosition = position;
			int block = (int) (startPosition / BLOCK_SIZE);
			long blockEnd = (long) (block + 1) * BLOCK_SIZE;
			long endPosition = startPosition + size;
			long nextPosition = Math.min(endPosition, blockEnd);
			size = (int) (nextPosition - position);

			synchronized (lock) {
				// Waits until the worker fills this block or stops; after a stop, an unfilled
				// block ends the read with -1.
				while (!grownBlockMap(block)[block] && !finished) {
					try {
						lock.wait();
					} catch (Exception ex) {
						ErrorLog.log(ex);
					}
				}

				if (!grownBlockMap(block)[block])
					return -1;
			}

			int count;
			// The worker also seeks and writes on this file, so the seek and read must happen
			// together under the file's monitor.
			synchronized (file) {
				file.seek(position);
				count = file.read(buffer, 0, size);
			}
			if (count > 0)
				synchronized (lock) {
					position += count;
				}
			return count;
		} catch (Throwable thr) {
			return -1;
		}
	}

	public final void open(DataSource newSource, String newKey, PlayerService service)
			throws FileNotFoundException {
		long newLength;
		// Reopening with the same key keeps the block map and length, so blocks already cached
		// stay valid.
		boolean change = !newKey.equals(currentKey);
		if (change) {
			File cacheDir = service.getExternalCacheDir();
			if (cacheDir != null) {
				try {
					if (!cacheDir.canWrite())
						cacheDir = null;
				} catch (Throwable thr) {
					cacheDir = null;
				}
			}
			if (cacheDir == null)
				cacheDir = service.getCacheDir();
			// A single cache file serves every key; deleting it on a key change drops the previous
			// track's bytes.
			cacheFile = new File(cacheDir, "1");
			cacheFile.delete();

			newLength = newSource.seek(SEEK_SIZE, 0);
		} else
			newLength = -1;

		synchronized (lock) {
			if (change) {
				blockMap.target = new boolean[1024];
				length = newLength;
				blockCount = Math.max(0,
						(int) ((newLength - 1) / BLOCK_SIZE));
			}
			if (file != null) {
				try {
					file.close();
				} catch (Throwable thr) {
					ErrorLog.log(thr);
				}
				file = null;
			}
			// The file is reopened on every call, and position resets to 0.
			file = new RandomAccessFile(cacheFile, "rw");
			source = newSource;
			currentKey = newKey;
			position = 0;
			dirty = true;
			finished = false;
			ready = true;
			// Wake the worker waiting for a new source
			lock.notifyAll();
		}
	}

	@Override
	public final void run() {
		while (true) {
			try {
				String key;
				DataSource src;
				int block;
				boolean writing;
				int lastBlock;
				synchronized (lock) {
					while (!ready) {
						try {
							lock.wait();
						} catch (Exception ex) {
							ErrorLog.log(ex);
						}
					}
					// Takes a snapshot of the key and source under the lock, so later checks can
					// tell whether open replaced them.
					key = currentKey;
					src = source;
					ready = false;
					// Starts with the first unfilled block; if every block is filled, or the
					// length is unknown, nothing is written.
					if (length > 0) {
						for (block = 0; block <= blockCount; block++)
							if (!grownBlockMap(block)[block])
								break;
						writing = block <= blockCount;
					} else {
						block = 0;
						writing = false;
					}
					lastBlock = -1;
				}

				while (writing) {
					// The source is seeked only when the block does not directly follow the one
					// just written, since sequential reads are already in place.
					if (lastBlock + 1 != block)
						src.seek(SEEK_SET, (long) block * BLOCK_SIZE);

					byte[] bytes = src.getBuffer();
					int blockBytes = 0;
					// Fills one block from possibly short reads; a read error before any byte
					// marks the block with -1 and stops the writer.
					while (blockBytes < BLOCK_SIZE) {
						int ret = src.read(BLOCK_SIZE - blockBytes);
						if (ret >= 0) {
							synchronized (file) {
								file.seek((long) block * BLOCK_SIZE
										+ blockBytes);
								file.write(bytes, 0, ret);
								blockBytes += ret;
								continue;
							}
						}
						if (blockBytes == 0)
							blockBytes = -1;
						break;
					}

					if (blockBytes < 0)
						break;

					synchronized (lock) {
						// A new key means open has set `ready`, so leaving here sends the outer
						// loop back to pick up the new source.
						if (!key.equals(currentKey))
							break;
						DataSource current = source;
						if (src == current) {
							// A short block counts only at the end of the stream: with length
							// 20000, block 2 is complete at 3616 bytes.
							if (blockBytes == BLOCK_SIZE
									|| (long) block * BLOCK_SIZE + blockBytes >= length) {
								grownBlockMap(block)[block] = true;
								lock.notifyAll();
							}

							int nextBlock;
							// Chooses the next block to fetch, skipping filled ones. If none
							// remain past it, the search wraps to block 0 to fill gaps, and the
							// worker stops once all are filled.
							if (dirty) {
								dirty = false;
								nextBlock = (int) (position / BLOCK_SIZE);
							} else
								nextBlock = block + 1;
							for (; nextBlock <= blockCount; nextBlock++)
								if (!grownBlockMap(nextBlock)[nextBlock])
									break;
							if (nextBlock > blockCount) {
								for (nextBlock = 0; nextBlock <= blockCount; nextBlock++)
									if (!grownBlockMap(nextBlock)[nextBlock])
										break;
								if (nextBlock > blockCount)
									break;
							}
							lastBlock = block;
							block = nextBlock;
						} else {
							// The source was replaced under the same key, so the same block is
							// fetched again from the new source, seeked to it first.
							ready = false;
							src = current;
							lastBlock = -1;
						}
					}
				}
			} catch (Throwable thr) {
				ErrorLog.log(thr);
			}
			// `finished` is set only when no new source is pending, so readers waiting on unfilled
			// blocks are released with -1.
			synchronized (lock) {
				if (!ready) {
					finished = true;
					lock.notifyAll();
				}
			}
		}
	}

	@Override
	public final byte[] getBuffer() {
		// In cache mode, read fills this block-sized buffer, so callers take the data from here.
		return (length <= 0) ? source.getBuffer() : buffer;
	}

	@Override
	public final int getBufferSize() {
		return (length <= 0) ? source.getBufferSize() : buffer.length;
	}
}
