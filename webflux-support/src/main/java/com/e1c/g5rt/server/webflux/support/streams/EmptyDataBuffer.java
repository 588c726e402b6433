/*
 * Provides a DataBuffer singleton that holds no bytes and serves as the end-of-stream marker.
 * RequestBodyInputStream queues it and recognises it by type. Of the methods it overrides, only
 * readableByteCount works, returning zero; all the others throw UnsupportedOperationException.
 * Code that meets this marker must check its type, or its readable count, before calling any other
 * method on it.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.function.IntPredicate;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;

/**
 * Empty buffer. It will be used as a signal for the end of the stream.
 */
public final class EmptyDataBuffer implements DataBuffer {

  /**
   * The sole instance, because the constructor is private. Readers detect the end of the stream
   * with instanceof, so no other object of this type can exist.
   */
  public static final EmptyDataBuffer EMPTY = new EmptyDataBuffer();

  private static final String UNSUPPORTED_MESSAGE = "Method must not be called.";

  private EmptyDataBuffer() {
  }

  @Override
  public DataBufferFactory factory() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public int indexOf(IntPredicate predicate, int fromIndex) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public int lastIndexOf(IntPredicate predicate, int fromIndex) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public int readableByteCount() {
    // Zero is what lets the reader tell the marker apart from a data buffer. A zero-byte buffer
    // that is not this marker is released by addBuffer and never queued.
    return 0;
  }

  @Override
  public int writableByteCount() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public int capacity() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer capacity(int capacity) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public int readPosition() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer readPosition(int readPosition) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public int writePosition() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer writePosition(int writePosition) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public byte getByte(int index) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public byte read() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer read(byte[] destination) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer read(byte[] destination, int offset, int length) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer write(byte b) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer write(byte[] source) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer write(byte[] source, int offset, int length) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer write(DataBuffer... buffers) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer write(ByteBuffer... buffers) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public DataBuffer slice(int index, int length) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public ByteBuffer asByteBuffer() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public ByteBuffer asByteBuffer(int index, int length) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public InputStream asInputStream() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public InputStream asInputStream(boolean releaseOnClose) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public OutputStream asOutputStream() {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }

  @Override
  public String toString(int index, int length, Charset charset) {
    throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
  }
}
