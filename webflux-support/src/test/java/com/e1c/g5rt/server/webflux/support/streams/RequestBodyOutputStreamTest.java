/*
 * Tests RequestBodyOutputStream against a recording BodyStreamSink. Each write becomes one emitted
 * buffer within the sink's demand unless the sink is buffering; then the writes are joined into
 * one buffer of the expected length on close. Close completes the sink, abort turns close into a
 * failure, and failures from the sink reach the caller.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;

class RequestBodyOutputStreamTest {

  /**
   * Records what the stream does to it; each emitted buffer takes one item of the demand.
   */
  private static final class RecordingSink implements BodyStreamSink {
    /**
     * One emit is allowed by default; tests that write more raise it first.
     */
    int demand = 1;
    boolean buffering;
    boolean cancelled;
    /**
     * When set, emit throws, so tests can see how the stream reports a failed emit.
     */
    boolean emitFails;
    boolean completed;
    /**
     * Integer and not int, so a sink that was never told a length still shows null.
     */
    Integer expectedLength;
    IOException failure;
    Exception failedWith;
    final List<String> emitted = new ArrayList<>();

    @Override
    public void awaitReady() {
    }

    @Override
    public void fail(Exception e) {
      failedWith = e;
    }

    @Override
    public int awaitDemand() {
      // Throws instead of blocking, so a write beyond the demand fails the test instead of hanging
      // it.
      if (demand == 0) {
        throw new IllegalStateException("would wait for demand forever");
      }
      return demand;
    }

    @Override
    public void reduceDemand(int count) {
      demand -= count;
    }

    @Override
    public boolean isCancelled() {
      return cancelled;
    }

    @Override
    public DataBuffer createBufferRange(byte[] bytes, int offset, int length) {
      // Throws, so any test fails if the stream uses this method; the tests below only reach
      // createBuffer.
      throw new UnsupportedOperationException();
    }

    @Override
    public DataBuffer createBuffer(byte[] bytes) {
      return DefaultDataBufferFactory.sharedInstance.wrap(bytes);
    }

    @Override
    public void emit(DataBuffer buffer) {
      if (emitFails) {
        throw new IllegalStateException("emit failed");
      }
      emitted.add(buffer.toString(UTF_8));
      demand--;
    }

    @Override
    public void complete() {
      completed = true;
    }

    @Override
    public IOException getFailure() {
      return failure;
    }

    @Override
    public boolean isBuffering() {
      return buffering;
    }

    @Override
    public void setExpectedLength(int length) {
      expectedLength = length;
    }
  }

  private final RecordingSink sink = new RecordingSink();
  private final RequestBodyOutputStream stream = new RequestBodyOutputStream(sink);

  @Test
  void eachWriteIsOneBufferWithinTheDemand() throws IOException {
    sink.demand = 2;
    byte[] bytes = "abc".getBytes(UTF_8);
    stream.write(bytes, 1, 2);
    bytes[1] = 'x';
    // Demand starts at 2 and each write emits one buffer, so two writes bring it to 0.
    stream.write('d');
    assertEquals(List.of("bc", "d"), sink.emitted);
    assertEquals(0, sink.demand);
    stream.close();
    // A second close must not throw.
    stream.close();
    assertTrue(sink.completed);
  }

  @Test
  void bufferingSinkGetsOneBufferOfTheExpectedLength() throws IOException {
    sink.buffering = true;
    stream.write("ab".getBytes(UTF_8));
    // A buffering sink gets nothing while writing; the stream holds the data itself.
    stream.write("cd".getBytes(UTF_8));
    assertTrue(sink.emitted.isEmpty());
    assertTrue(stream.hasBufferedData());
    stream.close();
    // On close the stream first reports the total of 2 + 2 bytes, then emits them as one buffer
    // and completes.
    assertEquals(4, sink.expectedLength);
    assertEquals(List.of("abcd"), sink.emitted);
    assertTrue(sink.completed);
  }

  @Test
  void abortFailsTheSinkInsteadOfCompleting() {
    // After abort, close fails the sink with StreamClosedException and never completes it.
    stream.abort();
    stream.close();
    assertInstanceOf(StreamClosedException.class, sink.failedWith);
    assertFalse(sink.completed);
  }

  @Test
  void sinkFailuresReachTheWriter() {
    sink.emitFails = true;
    // The exception from emit goes to the sink's fail and also becomes the cause of the
    // IOException thrown to the writer.
    IOException emitError = assertThrows(IOException.class, () -> stream.write('a'));
    assertSame(sink.failedWith, emitError.getCause());

    sink.cancelled = true;
    // A cancelled sink makes writes fail with StreamClosedException.
    assertThrows(StreamClosedException.class, () -> stream.write('a'));
    sink.cancelled = false;
    sink.failure = new IOException("reset");
    // A failure held by the sink is thrown to the writer as the same IOException instance.
    assertSame(sink.failure, assertThrows(IOException.class, () -> stream.write('a')));
  }

}
