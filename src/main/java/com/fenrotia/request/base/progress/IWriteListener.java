/*
 * Callback for block-by-block write progress: last block size, running total, total size.
 */
package com.fenrotia.request.base.progress;

public interface IWriteListener {
	void registerWrite(long byteWrittenSinceLastCall, long byteWrittenSinceRequest, long totalBytes);
}
