/*
 * Splits an InputStream into byte arrays of a fixed size for iteration. Each call to iterator or
 * spliterator builds a fresh ChunkIterator over the same source stream, and that iterator reads
 * the first chunk immediately. Each later chunk is read when the previous one is taken. The source
 * is closed as soon as a read returns no bytes. An empty source is therefore closed during
 * iterator creation, and a non-empty one is closed while its last chunk is being taken.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * {@link Iterable} that reads data from an {@link java.io.InputStream} on
 * demand and returns chunks of given size as byte arrays.
 * <p>
 * Data is read only when the {@link #iterator()} or the {@link #spliterator()}
 * is obtained, then the data is returned in chunks.
 *
 */
public final class ChunkedBodyIterable implements Iterable<byte[]> {

  /**
   * Shared by every iterator made from this object, so a second iterator continues from wherever
   * the first one left the stream.
   */
  private final InputStream source;
  private final ByteSize chunkSize;

  public ChunkedBodyIterable(InputStream source, ByteSize chunkSize) {
    this.source = source;
    this.chunkSize = chunkSize;
  }

  @Override
  public Iterator<byte[]> iterator() {
    // The source is read here, not when the iterable is constructed, because create loads the
    // first chunk.
    return ChunkIterator.create(source, chunkSize);
  }

  @Override
  public Spliterator<byte[]> spliterator() {
    // The chunk count is not known ahead, so the spliterator reports no size.
    return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.NONNULL);
  }

  /**
   * An {@link Iterator} that creates byte arrays with the given length,
   * reading data from the passed {@link InputStream}.
   *
   */
  private static final class ChunkIterator implements Iterator<byte[]> {

    private final InputStream source;
    private final ByteSize chunkSize;
    /**
     * Set once the source has been closed; after that, takeChunk refuses to return anything.
     */
    private boolean finished;
    /**
     * Holds the chunk that is read ahead. An empty array means the stream ended, and hasNext
     * relies on that.
     */
    private byte[] nextChunk;

    private ChunkIterator(InputStream source, ByteSize chunkSize) {
      this.source = source;
      this.chunkSize = chunkSize;
    }

    /**
     * Any IOException from the first read or from closing an empty source becomes an
     * InternalErrorException. Later reads in takeChunk wrap their failures in UncheckedIOException
     * instead.
     */
    private static Iterator<byte[]> create(InputStream source, ByteSize chunkSize) {
      try {
        final var iterator = new ChunkIterator(source, chunkSize);
        iterator.nextChunk = iterator.readChunk();
        if (!iterator.hasNext()) {
          // An empty source gives no chunk to take, so it is closed here.
          source.close();
          iterator.finished = true;
        }
        return iterator;
      } catch (IOException e) {
        throw new InternalErrorException(IMessageList.Messages::cantReadRequestBody, e);
      }
    }

    @Override
    public boolean hasNext() {
      // readNBytes returns a zero-length array only at end of stream, so a zero length is taken to
      // mean no more chunks.
      return nextChunk.length > 0;
    }

    @Override
    public byte[] next() {
      return takeChunk();
    }

    /**
     * Returns the read-ahead chunk and then reads the next one. For example, with a 4-byte chunk
     * size and a 10-byte source, it returns chunks of 4, 4 and 2 bytes. The read after the 2-byte
     * chunk yields an empty array, so the source is closed as the third chunk is taken.
     */
    public byte[] takeChunk() {
      // Calling this again after the last chunk throws NoSuchElementException instead of returning
      // the empty array.
      if (finished || !hasNext()) {
        throw new NoSuchElementException();
      }
      final var result = nextChunk;
      try {
        nextChunk = readChunk();
        if (!hasNext()) {
          source.close();
          finished = true;
        }
      } catch (IOException e) {
        // The Iterator contract allows no checked exceptions, so read or close failures are
        // rethrown unchecked.
        throw new UncheckedIOException(e);
      }
      return result;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    private byte[] readChunk() throws IOException {
      // readNBytes blocks until it has the full chunk size or reaches end of stream, so only the
      // final chunk can be shorter.
      return source.readNBytes(chunkSize.toBytes().intValue());
    }
  }

  /**
   * A singleton Collection of chunks in which each method throws UnsupportedOperationException
   * with the shared message.
   */
  private static final class ChunkCollection implements Collection<byte[]> {

    private static final ChunkCollection INSTANCE = new ChunkCollection();
    private static final String UNSUPPORTED_MESSAGE = "Method must not be called.";

    @Override
    public int size() {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean isEmpty() {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean contains(Object o) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public Iterator<byte[]> iterator() {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public Object[] toArray() {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public <T> T[] toArray(T[] a) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean add(byte[] value) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean remove(Object o) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean addAll(Collection<? extends byte[]> c) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }
  }

}
