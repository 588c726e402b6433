/*
 * Tests ChunkedBodyIterable, which splits an InputStream into byte arrays of at most the given
 * size. It checks the chunk sizes, that the source is closed after the last chunk, the empty
 * stream, the spliterator, and how read failures show up from iterator() or from next().
 */
package com.e1c.g5rt.server.webflux.support.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class ChunkedBodyIterableTest {

  @Test
  void readsChunksAndClosesTheSourceAtTheEnd() {
    // A one-element array, so the anonymous subclass can record the close call.
    boolean[] closed = new boolean[1];
    InputStream source = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }) {
      @Override
      public void close() {
        closed[0] = true;
      }
    };
    // Ten bytes in chunks of four give 4, 4 and a short final chunk of 2.
    Iterator<byte[]> chunks = new ChunkedBodyIterable(source, ByteSize.ofBytes(4)).iterator();
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, chunks.next());
    assertArrayEquals(new byte[] { 5, 6, 7, 8 }, chunks.next());
    // The source stays open while more data may follow.
    assertFalse(closed[0]);
    assertArrayEquals(new byte[] { 9, 10 }, chunks.next());
    // The source is already closed once the short last chunk has been returned, before hasNext is
    // called.
    assertTrue(closed[0]);
    assertFalse(chunks.hasNext());
    assertThrows(NoSuchElementException.class, chunks::next);
    // An empty source gives no chunk at all, not one empty array.
    assertFalse(new ChunkedBodyIterable(InputStream.nullInputStream(), ByteSize.ofBytes(4)).iterator().hasNext());

    // The spliterator yields the same chunks, here lengths 4 and 1 for five bytes.
    ChunkedBodyIterable streamed = new ChunkedBodyIterable(new ByteArrayInputStream(new byte[5]), ByteSize.ofBytes(4));
    assertEquals(List.of(4, 1),
        StreamSupport.stream(streamed.spliterator(), false).map(chunk -> chunk.length).collect(Collectors.toList()));
  }

  @Test
  void readFailuresAreReported() {
    IOException reset = new IOException("reset");
    InputStream failing = new InputStream() {
      @Override
      public int read() throws IOException {
        throw reset;
      }
    };
    // iterator() itself reads the first chunk, so a failure on the first read comes from
    // iterator() as InternalErrorException, with the original IOException as cause.
    InternalErrorException first = assertThrows(InternalErrorException.class,
        () -> new ChunkedBodyIterable(failing, ByteSize.ofBytes(4)).iterator());
    assertEquals("Failed to read the request body.", first.getReason());
    assertSame(reset, first.getCause());

    InputStream failingLater = new InputStream() {
      // Returns four good bytes and then fails, so iterator() succeeds and the failure shows up on
      // the following read.
      private int left = 4;

      @Override
      public int read() throws IOException {
        if (left-- > 0) {
          return 1;
        }
        throw reset;
      }
    };
    Iterator<byte[]> chunks = new ChunkedBodyIterable(failingLater, ByteSize.ofBytes(4)).iterator();
    // This failure comes out of next() as UncheckedIOException, still wrapping the same
    // IOException.
    assertSame(reset, assertThrows(UncheckedIOException.class, chunks::next).getCause());
  }

}
