/*
 * Wraps an HTTP entity so that writing its body reports upload progress, as a percentage, through
 * a callback. writeTo slips a counting stream between the wrapped entity and the target stream.
 * That stream counts every byte it forwards and passes on the share of the content length sent so
 * far.
 */
package com.tt.inovanex.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {
	private final ProgressCallback progressCallback;

	public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
		super(entity);
		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		// A stream that is already counting is used as it is, so nested wrappers do not count the
		// same bytes twice.
		wrappedEntity.writeTo(!(out instanceof ProgressFilterOutputStream) ? new ProgressFilterOutputStream(out, progressCallback, getContentLength()) : out);
	}

	public interface ProgressCallback {
		void progress(float progress);
	}

	static class ProgressFilterOutputStream extends FilterOutputStream {
		private final ProgressCallback progressCallback;
		private long transferred;
		private long totalBytes;

		ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback, final long totalBytes) {
			super(out);
			this.progressCallback = progressCallback;
			this.transferred = 0;
			this.totalBytes = totalBytes;
		}

		/**
		 * Sends the whole chunk straight to out instead of using FilterOutputStream's byte-by-byte
		 * default, so the callback runs once per chunk; after 512 of 2048 bytes it gets 25.0.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			progressCallback.progress(getCurrentProgress());
		}

		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			progressCallback.progress(getCurrentProgress());
		}

		private float getCurrentProgress() {
			// This is float division, so a totalBytes of zero gives infinity or NaN, and a
			// negative length gives a negative value; neither case throws.
			return ((float) transferred / totalBytes) * 100;
		}
	}
}
