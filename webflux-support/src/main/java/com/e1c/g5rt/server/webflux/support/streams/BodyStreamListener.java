package com.e1c.g5rt.server.webflux.support.streams;

/**
 * Body stream consumer.
 */
public interface BodyStreamListener {
  /** Notify that reading operations on the stream started. */
  void onReadStart();

  /** Request more buffers. */
  void requestItems(int n);

  /** Notify the consumption ended. */
  void closeSource();
}
