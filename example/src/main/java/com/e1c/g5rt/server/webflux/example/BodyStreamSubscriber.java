package com.e1c.g5rt.server.webflux.example;

import com.e1c.g5rt.server.webflux.support.streams.BodyStreamListener;
import com.e1c.g5rt.server.webflux.support.streams.EmptyDataBuffer;
import com.e1c.g5rt.server.webflux.support.streams.RequestBodyInputStream;

import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Subscription;
import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.BaseSubscriber;

/**
 * Feeds a request body into a {@link RequestBodyInputStream}: buffers are requested as the stream
 * asks for them, and the subscription is cancelled when the stream is closed.
 */
class BodyStreamSubscriber extends BaseSubscriber<DataBuffer> implements BodyStreamListener {

	private static final int BUFFER_THRESHOLD = 64 * 1024;

	private final RequestBodyInputStream stream = new RequestBodyInputStream(this, () -> BUFFER_THRESHOLD);
	private final AtomicBoolean started = new AtomicBoolean();

	RequestBodyInputStream stream() {
		return stream;
	}

	@Override
	protected void hookOnSubscribe(Subscription subscription) {
		// Nothing is requested until the stream is read.
	}

	@Override
	protected void hookOnNext(DataBuffer buffer) {
		stream.addBuffer(buffer);
	}

	@Override
	protected void hookOnComplete() {
		stream.addBuffer(EmptyDataBuffer.EMPTY);
	}

	@Override
	protected void hookOnError(Throwable failure) {
		stream.fail(failure);
	}

	@Override
	public void onReadStart() {
		if (started.compareAndSet(false, true)) {
			request(1);
		}
	}

	@Override
	public void requestItems(int n) {
		request(n);
	}

	@Override
	public void closeSource() {
		cancel();
	}
}
