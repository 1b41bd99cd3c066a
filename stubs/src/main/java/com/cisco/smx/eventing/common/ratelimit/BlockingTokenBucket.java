// Stand-in for the eventing framework's BlockingTokenBucket: a rate limit of events per second.
package com.cisco.smx.eventing.common.ratelimit;

/**
 * Hands out at most {@code tokensPerSecond} tokens a second; {@link #getToken()} waits for the next one.
 */
public class BlockingTokenBucket {
	private final long nanosPerToken;
	private long nextFree = System.nanoTime();

	public BlockingTokenBucket(int tokensPerSecond) {
		this.nanosPerToken = 1000000000L / tokensPerSecond;
	}

	/**
	 * @return true once a token is taken, false if the wait was interrupted
	 */
	public boolean getToken() {
		long wait;
		synchronized (this) {
			long now = System.nanoTime();
			if (nextFree < now) {
				nextFree = now;
			}
			wait = nextFree - now;
			nextFree += nanosPerToken;
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
