/*
 * Wraps an HTTP entity so that, while the wrapped entity writes itself, a counting stream reports
 * the running byte total to a listener after each write.
 */
package com.project.clgl.utility;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 可以追踪上传进度的实体：写出时把已写的字节总数告诉监听者
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {
	private final ProgressListener listener;

	public ProgressOutHttpEntity(HttpEntity entity, ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// The count starts at zero on each writeTo call, so a repeated write reports from the
			// beginning again.
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Forwarding the chunk whole keeps FilterOutputStream from splitting it into
				// single-byte writes, and reports once per chunk.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	public static interface ProgressListener {
		void transferred(long transferedBytes);
	}
}
