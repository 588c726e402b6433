/*
 * Feeds a blocking InputStream from DataBuffers that a producer hands to addBuffer. The buffers
 * are queued, and a running byte count tracks how much is unread. Readers poll the queue every 30
 * ms, copy bytes out, and release each buffer once it is drained. Whenever the unread count drops
 * below the threshold, one more item is requested from the listener. EmptyDataBuffer at the head
 * of the queue marks the end. Reads, skips and adds hold the shared read lock. Only fail and
 * closeAndRelease take the write lock, so queued buffers are never released while a reader or
 * producer is working with them.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;

/**
 * The input stream of the request body.
 */
public final class RequestBodyInputStream extends InputStream {

  private static final Logger logger =
      LoggerFactory.getLogger(RequestBodyInputStream.class);

  private static final int REQUEST_ONE = 1;

  private final BodyStreamListener listener;
  private final BufferThreshold bufferThreshold;

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  private final LinkedBlockingQueue<DataBuffer> buffers = new LinkedBlockingQueue<>();
  /**
   * Equals the bytes added minus the bytes consumed. For example, with a threshold of 64 KiB, 70
   * KiB pending requests nothing. After a 10 KiB read, 60 KiB is pending, which is below the
   * threshold, so one more item is requested.
   */
  private final LongAdder pendingBytes = new LongAdder();

  /**
   * Holds the first failure passed to fail. It is written under the write lock and reported to
   * readers by throwIfFailed.
   */
  private volatile Throwable failure;

  /**
   * Volatile so that the unlocked checks in skip and addBuffer see a close made by another thread.
   */
  private volatile boolean closed;

  public RequestBodyInputStream(BodyStreamListener listener, BufferThreshold bufferThreshold) {
    this.listener = listener;
    this.bufferThreshold = bufferThreshold;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException("Buffer must not be null.");
    }
    // An invalid range throws IndexOutOfBoundsException here, outside the try block, so it does
    // not fail the stream.
    Objects.checkFromIndexSize(off, len, b.length);
    if (len == 0) {
      return 0;
    }
    try {
      listener.onReadStart();
      int count = 0;
      while (true) {
        // The lock is taken again on every pass and released in the finally block, including after
        // each 30 ms sleep. A pending close or fail therefore waits at most one pass.
        lock.readLock().lock();
        try {
          throwIfFailed();
          DataBuffer buf = buffers.peek();
          if (buf == null) {
            Thread.sleep(30); // Waiting for new arrivals
            continue;
          }
          // The marker is only peeked, never removed, so later reads see the end as well. A call
          // that has already copied bytes returns them first, and -1 comes only when nothing was
          // read.
          if (buf instanceof EmptyDataBuffer && buf.readableByteCount() == 0) {
            requestMore();
            return count == 0 ? -1 : count;
          }
          if (buf.readableByteCount() <= len - count) {
            if (!(buf instanceof EmptyDataBuffer)) {
              buf = buffers.poll();
            }
            if (buf == null) {
              throw new IOException("Stream is corrupted.");
            }
            int readable = buf.readableByteCount();
            buf.read(b, off + count, readable);
            if (!(buf instanceof EmptyDataBuffer)) {
              DataBufferUtils.release(buf);
            }
            pendingBytes.add(-readable);
            requestMoreIfBelowThreshold();
            count += readable;
            if (buf instanceof EmptyDataBuffer) {
              return count;
            }
          } else {
            // The buffer is larger than the space left, so only part of it is copied. Its read
            // position advances and it stays at the head of the queue. For example, with a len of
            // 100 and a 250-byte buffer, 100 bytes are returned and 150 remain for the next call.
            buf.read(b, off + count, len - count);
            pendingBytes.add(-(len - count));
            requestMoreIfBelowThreshold();
            count += len - count;
          }
          if (count == len) {
            return count;
          }
        } finally {
          lock.readLock().unlock();
        }
      }
    } catch (Throwable e) {
      // Every failure, including StreamClosedException, goes through fail, which does nothing once
      // the stream is closed, so the first recorded failure is kept. Anything other than an
      // IOException or an Error is wrapped in an IOException.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      fail(e);
      if (e instanceof IOException) {
        throw (IOException) e;
      }
      if (e instanceof Error) {
        throw (Error) e;
      }
      throw new IOException("Failed to read the request body.", e);
    }
  }

  @Override
  public long skip(long n) throws IOException {
    // Unlike read, skip never waits for data. It returns 0 when the stream is closed or when no
    // bytes are counted as pending.
    if (closed) {
      return 0;
    }
    if (n <= 0) {
      return 0;
    }
    if (pendingBytes.longValue() == 0) {
      return 0;
    }
    lock.readLock().lock();
    try {
      if (closed) {
        return 0;
      }
      listener.onReadStart();
      long count = n;
      while (pendingBytes.longValue() > 0 && count > 0) {
        throwIfFailed();
        DataBuffer buf = buffers.peek();
        if (buf == null) {
          // addBuffer counts the bytes before it queues the buffer, so the buffer is not there yet.
          break;
        }
        int readable = buf.readableByteCount();
        if (readable <= count) {
          if (!(buf instanceof EmptyDataBuffer)) {
            buf = buffers.poll();
            DataBufferUtils.release(buf);
          } else {
            buf.read(new byte[readable]);
          }
          pendingBytes.add(-readable);
          count -= readable;
          requestMoreIfBelowThreshold();
        } else {
          // The cast is valid because count is smaller than readable, which is an int. The buffer
          // keeps its unread remainder at the head of the queue.
          buf.read(new byte[(int) count]);
          pendingBytes.add(-(int) count);
          count = 0;
          requestMoreIfBelowThreshold();
        }
      }
      // Returns how many bytes were skipped. For example, with an n of 300 and queued buffers of
      // 100 and 500 bytes, the first buffer is removed, 200 bytes of the second are consumed, and
      // 300 is returned.
      return n - count;
    } catch (Throwable e) {
      // fail takes the write lock, which this thread cannot get while it holds the read lock.
      lock.readLock().unlock();
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      fail(e);
      if (e instanceof IOException) {
        throw (IOException) e;
      }
      if (e instanceof Error) {
        throw (Error) e;
      }
      throw new IOException("Failed to read the request body.", e);
    } finally {
      // Unlocks only if the catch block has not already done so. getReadHoldCount counts the holds
      // of the current thread only.
      if (lock.getReadHoldCount() > 0) {
        lock.readLock().unlock();
      }
    }
  }

  /**
   * Throws StreamClosedException after a normal close and the recorded failure after a fail.
   * Otherwise it returns the pending byte count, capped at Integer.MAX_VALUE.
   */
  @Override
  public int available() throws IOException {
    lock.readLock().lock();
    try {
      throwIfFailed();
      long result = pendingBytes.longValue();
      if (result > Integer.MAX_VALUE) {
        return Integer.MAX_VALUE; // As stated in the documentation
      }
      return (int) result; // long to int truncation is safe in this case
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public int read() throws IOException {
    var buffer = new byte[1];
    int read = read(buffer);
    // Masking with 0xFF maps the byte to 0 through 255, so a data byte of 0xFF is not mistaken for
    // end of stream.
    return read == -1 ? -1 : buffer[0] & 0xFF;
  }

  /**
   * Clear all unread data and close the stream to prevent further buffers being
   * emitted into the stream by the request source.
   */
  @Override
  public void close() {
    // Close anyway to prevent new data
    try {
      // closeAndRelease returns at once if the stream is already closed. The listener is notified
      // on every call, including repeated ones.
      closeAndRelease();
    } finally {
      try {
        // Close source even if stream is closed.
        listener.closeSource();
      } catch (Exception e) {
        logger.debug("moreDataRequestConsumer.closeSource() must not generate exceptions", e);
      }
    }
  }

  public void closeStream() {
    close();
  }

  /**
   * Check if the stream is closed for new buffers.
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   * Producer entry point. Buffers that arrive after close, and zero-byte buffers other than the
   * marker, are released and never queued.
   */
  public void addBuffer(DataBuffer buf) {
    if (closed) {
      DataBufferUtils.release(buf);
      return;
    }
    int readable = buf.readableByteCount();
    if (readable == 0) {
      if (!(buf instanceof EmptyDataBuffer)) {
        DataBufferUtils.release(buf);
        return;
      }
    }
    lock.readLock().lock();
    try {
      // Checked again under the lock because fail may have closed the stream after the unlocked
      // check.
      if (closed) {
        // Release, because stream is already fail-closed
        DataBufferUtils.release(buf);
        return;
      }
      // The bytes are counted before the buffer is queued, so a reader may briefly see pending
      // bytes with an empty queue.
      pendingBytes.add(readable);
      buffers.add(buf);
      if (!(buf instanceof EmptyDataBuffer)) {
        requestMoreIfBelowThreshold();
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Records a failure unless the stream is already closed. A failure that arrives after a normal
   * close is dropped, and readers keep getting StreamClosedException. closeAndRelease takes the
   * same write lock, which is allowed because the lock is reentrant.
   */
  public void fail(Throwable ex) {
    lock.writeLock().lock();
    try {
      if (closed) {
        // Suppress the error, because already closed
        return;
      }
      if (failure == null) {
        // Keep only the first failure
        failure = ex;
      }
      closeAndRelease();
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * A closed stream always throws, even if its queue once held the end marker. Readers see -1 only
   * while the stream is still open.
   */
  private void throwIfFailed() throws IOException {
    if (closed) {
      if (failure != null) {
        if (failure instanceof IOException) {
          throw (IOException) failure;
        }
        throw new IOException(failure);
      }
      throw new StreamClosedException();
    }
  }

  /**
   * Releases every queued buffer and zeroes the pending count. This happens under the write lock,
   * so no reader is copying from a buffer while it is released.
   */
  private void closeAndRelease() {
    lock.writeLock().lock();
    try {
      if (closed) {
        return;
      }
      closed = true;
      // Release all buffers and delete them
      for (var iterator = buffers.iterator(); iterator.hasNext(); ) {
        DataBufferUtils.release(iterator.next());
        iterator.remove();
      }
      pendingBytes.reset();
    } finally {
      lock.writeLock().unlock();
    }
  }

  private void requestMore() {
    listener.requestItems(REQUEST_ONE);
  }

  private void requestMoreIfBelowThreshold() {
    // The threshold is read again on each check, so its supplier may return a different value each
    // time.
    if (pendingBytes.longValue() < bufferThreshold.getAsInt()) {
      requestMore();
    }
  }

}
