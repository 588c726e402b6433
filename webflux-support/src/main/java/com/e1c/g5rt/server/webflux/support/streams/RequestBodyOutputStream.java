/*
 * Sends written bytes to a BodyStreamSink as DataBuffers. While the sink reports buffering and the
 * stream is open, writes only collect bytes in memory. On close, those bytes are sent as one write
 * after the sink is given the expected length. In direct mode, each write waits for the sink to be
 * ready, checks for cancellation or an earlier failure, waits for demand, copies the range into a
 * new buffer and emits it. Close waits for readiness once more and then completes the sink, while
 * abort fails the sink instead.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

import lombok.SneakyThrows;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;

/**
 * The output stream of the response body.
 */
public class RequestBodyOutputStream extends OutputStream {

  private final BodyStreamSink sink;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /**
   * Set by both close and abort. After that, writes bypass the buffer and go straight to the sink.
   */
  private boolean closed;

  public RequestBodyOutputStream(BodyStreamSink sink) {
    this.sink = sink;
  }

  @Override
  public void write(int b) {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  @SneakyThrows
  public void write(byte[] bytes, int off, int len) {
    if (bytes == null) {
      throw new NullPointerException("Byte array must not be null.");
    }
    Objects.checkFromIndexSize(off, len, bytes.length);
    // Buffered bytes stay in memory until close or resetBuffer; nothing reaches the sink in the
    // meantime.
    if (sink.isBuffering() && !closed) {
      buffer.write(bytes, off, len);
      return;
    }
    try {
      // Wait for "onReady"
      sink.awaitReady();
      if (sink.isCancelled()) {
        throw new StreamClosedException();
      }
      if (sink.getFailure() != null) {
        throw sink.getFailure();
      }
    } catch (InterruptedException e) {
      final var ioException = new IOException(e);
      sink.fail(ioException);
      Thread.currentThread().interrupt();
      throw ioException;
    }
    throwPendingError();
    try {
      // Wait for demand (blocking); each write emits exactly one buffer, which takes one item of it.
      sink.awaitDemand();
    } catch (InterruptedException e) {
      sink.fail(e);
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    // The range is copied so the caller may reuse its array as soon as write returns.
    final var dataBuffer = sink.createBuffer(Arrays.copyOfRange(bytes, off, off + len));
    try {
      sink.emit(dataBuffer);
    } catch (Exception e) {
      // The buffer was never handed over, so it is released here. A failure inside sink.fail is
      // attached as suppressed instead of replacing the original error.
      DataBufferUtils.release(dataBuffer);
      try {
        sink.fail(e);
      } catch (Exception suppressed) {
        e.addSuppressed(suppressed);
      }
      throw new IOException(e);
    }
  }

  @Override
  @SneakyThrows
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    if (sink.isBuffering()) {
      // The expected length is the total number of buffered bytes, and it is set before those
      // bytes are written.
      sink.setExpectedLength(buffer.size());
      // This runs after closed is set, so write sends the bytes instead of buffering them again.
      write(buffer.toByteArray());
    }
    try {
      // Wait for "onReady"
      sink.awaitReady();
    } catch (InterruptedException e) {
      final var ioException = new IOException(e);
      sink.fail(ioException);
      Thread.currentThread().interrupt();
      throw ioException;
    }
    sink.complete();
  }

  /**
   * Fails the sink with StreamClosedException instead of completing it. Calling abort or close
   * after the stream is closed does nothing.
   */
  public void abort() {
    if (closed) {
      return;
    }
    closed = true;
    sink.fail(new StreamClosedException());
  }

  public boolean hasBufferedData() {
    return buffer.size() > 0;
  }

  /**
   * Drops the bytes collected so far by replacing the buffer. Only the buffered data is affected;
   * the closed flag is left as it is.
   */
  public void resetBuffer() {
    this.buffer = new ByteArrayOutputStream();
  }

  @SneakyThrows
  private void throwPendingError() {
    final IOException err = sink.getFailure();
    if (err != null) {
      throw err;
    }
  }

}
