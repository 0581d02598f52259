/*
 * Streams a file into a multipart request body in 4096-byte blocks, and after each block tells an
 * optional listener the block size, the running total and the content length the parent body
 * reports.
 */
package com.fenrotia.request.base.progress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyWithProgress extends FileBody {
	
	private IWriteListener listener = null;
	
	public FileBodyWithProgress(File file) {
		super(file);
	}
	
	public FileBodyWithProgress(File file, IWriteListener listener) {
		super(file);
		this.listener = listener;
	}
	
    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (out == null)
            throw new IllegalArgumentException("output stream is null");
        
        // A fresh stream is opened on every call, so the body can be written more than once, and
        // the finally block closes it even when a read or write throws.
        InputStream in = new FileInputStream(getFile());
        long fileByteWritten = 0;
        try {
            byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
                fileByteWritten += l;
                if (listener != null) {
                	// Called after the block is handed to the output stream, so the reported
                	// totals never run ahead of what was written.
                	listener.registerWrite(l, fileByteWritten, getContentLength());
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }
    
}
