package com.e1c.g5rt.server.webflux.support.streams;

import com.e1c.annotations.Nullable;

import java.io.IOException;

import org.springframework.core.io.buffer.DataBuffer;

/**
 * Stream sink.
 */
public interface BodyStreamSink {

  /**
   * Wait until the sink is ready to be written to.
   */
  void awaitReady() throws InterruptedException;

  /**
   * You can supply an exception for the emission if, for example, an
   * error occurs during the writing.
   */
  void fail(Exception e);

  /**
   * Return the requested amount of demand.
   */
  int awaitDemand() throws InterruptedException;

  /**
   * Reduce the demand by the given count.
   */
  void reduceDemand(int count);

  /**
   * Whether an incoming stream was closed by the client.
   */
  boolean isCancelled();

  /**
   * Create new buffer part from array.
   *
   * @param bytes  Array to read from.
   * @param offset Array offset.
   * @param length Bytes count to read.
   */
  DataBuffer createBufferRange(byte[] bytes, int offset, int length);

  /**
   * Create new buffer from array.
   *
   * @param bytes Array to read from.
   */
  DataBuffer createBuffer(byte[] bytes);

  /**
   * Prepare given buffer, signal about the buffer availability.
   */
  void emit(DataBuffer buffer);

  /**
   * Complete sending and close sink.
   */
  void complete();

  /**
   * Return errors that have already occurred.
   */
  @Nullable
  IOException getFailure();

  /**
   * When true, the output stream holds all writes until close and then sends them as one buffer.
   */
  boolean isBuffering();

  /**
   * Called once before the buffered body is sent, with the full byte count.
   */
  void setExpectedLength(int length);
}
