/*
 * An IOException with a fixed message, thrown when a body stream is used after it has been closed
 * or cancelled.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import java.io.IOException;

/**
 * The stream is closed.
 */
public final class StreamClosedException extends IOException {

  public StreamClosedException() {
    super("Http stream is already closed. Possibly, the client has disconnected");
  }

}
