/*
 * Tests RequestBodyInputStream, which queues DataBuffers passed to addBuffer and serves them as an
 * InputStream. It asks the listener for more items while the queued bytes stay below a threshold
 * and ends at EmptyDataBuffer.EMPTY. The tests also check skip, close, fail, and a listener that
 * throws when reading starts.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;

class RequestBodyInputStreamTest {

  /**
   * Each requestItems count in order, so the tests can check when and how often more data is asked
   * for.
   */
  private final List<Integer> requests = new ArrayList<>();
  private boolean sourceClosed;
  /**
   * Starts null, so onReadStart does nothing until one test sets a failure for it to throw.
   */
  private RuntimeException readStartFailure;

  private final BodyStreamListener listener = new BodyStreamListener() {
    @Override
    public void onReadStart() {
      if (readStartFailure != null) {
        throw readStartFailure;
      }
    }

    @Override
    public void requestItems(int n) {
      requests.add(n);
    }

    @Override
    public void closeSource() {
      sourceClosed = true;
    }
  };
  /**
   * The supplier gives a threshold of 8 queued bytes.
   */
  private final RequestBodyInputStream stream = new RequestBodyInputStream(listener, () -> 8);

  private static DataBuffer buffer(String text) {
    return DefaultDataBufferFactory.sharedInstance.wrap(text.getBytes(UTF_8));
  }

  @Test
  void readsAcrossBuffersUntilTheEndMarker() throws IOException {
    stream.addBuffer(buffer("abc"));
    stream.addBuffer(buffer("defgh"));
    // Below the threshold of 8 bytes the first buffer asks for more; the second reaches it.
    assertEquals(List.of(1), requests);
    // An empty buffer adds nothing, and EmptyDataBuffer.EMPTY marks the end of the body, so 8
    // bytes are available.
    stream.addBuffer(buffer(""));
    stream.addBuffer(EmptyDataBuffer.EMPTY);
    assertEquals(8, stream.available());

    byte[] bytes = new byte[6];
    assertEquals(6, stream.read(bytes));
    assertEquals("abcdef", new String(bytes, UTF_8));
    assertEquals(2, stream.available());
    // Reading 6 of the 8 bytes leaves 2, below the threshold, so two more requests are made during
    // the read.
    assertEquals(3, requests.size());

    byte[] rest = new byte[10];
    // Only the 2 remaining bytes are copied, starting at offset 1.
    assertEquals(2, stream.read(rest, 1, 9));
    assertEquals("gh", new String(rest, 1, 2, UTF_8));
    // The end marker has been queued, so an empty queue means end of stream (-1) rather than
    // waiting.
    assertEquals(-1, stream.read());
    assertEquals(-1, stream.read(rest));
  }

  @Test
  void skipsOnlyQueuedBytes() throws IOException {
    stream.addBuffer(buffer("abcdef"));
    // skip moves past queued bytes only: 4 of "abcdef", then after reading 'e' only 'f' is left,
    // so skip(5) gives 1.
    assertEquals(4, stream.skip(4));
    assertEquals('e', stream.read());
    assertEquals(1, stream.skip(5));
    // With nothing queued and no end marker, skip returns 0 instead of waiting for more data.
    assertEquals(0, stream.skip(5));
  }

  @Test
  void closeAndFailEndTheStream() {
    stream.addBuffer(buffer("abc"));
    // close tells the listener to close its source, and buffers added afterwards are dropped.
    stream.close();
    assertTrue(sourceClosed);
    assertTrue(stream.isClosed());
    stream.addBuffer(buffer("def"));
    assertThrows(StreamClosedException.class, stream::read);
    assertThrows(StreamClosedException.class, stream::available);

    RequestBodyInputStream failed = new RequestBodyInputStream(listener, () -> 8);
    IOException reset = new IOException("reset");
    // Only the first failure is kept; read rethrows that same IOException, and the second one is
    // ignored.
    failed.fail(reset);
    failed.fail(new IOException("second"));
    assertSame(reset, assertThrows(IOException.class, failed::read));

    RequestBodyInputStream broken = new RequestBodyInputStream(listener, () -> 8);
    IllegalStateException cause = new IllegalStateException("broken");
    // A failure that is not an IOException is wrapped in one, with the original as cause.
    broken.fail(cause);
    assertSame(cause, assertThrows(IOException.class, broken::available).getCause());

    RequestBodyInputStream skipping = new RequestBodyInputStream(listener, () -> 8);
    skipping.addBuffer(buffer("abc"));
    readStartFailure = new IllegalStateException("listener");
    // A throwing onReadStart must not leave skip waiting, so the test bounds it at five seconds;
    // the failure becomes the cause of the IOException and closes the stream.
    IOException skipError = assertTimeoutPreemptively(Duration.ofSeconds(5),
        () -> assertThrows(IOException.class, () -> skipping.skip(2)));
    assertSame(readStartFailure, skipError.getCause());
    assertTrue(skipping.isClosed());
  }

}
