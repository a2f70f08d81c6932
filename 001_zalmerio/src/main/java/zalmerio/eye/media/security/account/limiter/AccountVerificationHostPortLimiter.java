package zalmerio.eye.media.security.account.limiter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.eye.media.security.account.AccountVerificationLimitRequest;

/**
 * Keeps account verifications from scanning hosts and ports: after MAX_FAILED_ATTEMPTS failed verifications of one
 * host and port within WINDOW_MS, further ones are refused until the window has passed.
 */
public class AccountVerificationHostPortLimiter
{
	public static final int MAX_FAILED_ATTEMPTS = 10;
	/**
	 * Five minutes in milliseconds, which is 300000.
	 */
	public static final long WINDOW_MS = 5 * 60 * 1000L;

	private final Map<String, Deque<Long>> failures = new ConcurrentHashMap<>();

	/** Counts a failed verification of the request's host and port. */
	public void handleVerificationAttempts(AccountVerificationLimitRequest request)
	{
		// Only failures are recorded here. Old times are dropped only when isLimitReached runs.
		Deque<Long> attempts = failures.computeIfAbsent(key(request), k -> new ArrayDeque<>());
		synchronized (attempts)
		{
			attempts.addLast(System.currentTimeMillis());
		}
	}

	public boolean isLimitReached(AccountVerificationLimitRequest request)
	{
		Deque<Long> attempts = failures.get(key(request));
		if (attempts == null)
			return false;
		synchronized (attempts)
		{
			// Times older than the window are dropped before counting. After 10 failures, further
			// checks report the limit until the oldest failure is more than five minutes old.
			long oldest = System.currentTimeMillis() - WINDOW_MS;
			while (!attempts.isEmpty() && attempts.peekFirst() < oldest)
				attempts.removeFirst();
			return attempts.size() >= MAX_FAILED_ATTEMPTS;
		}
	}

	private static String key(AccountVerificationLimitRequest request)
	{
		// The key is the account type and host. Every request without an account shares one key.
		return request.getCoreAccount() == null ? "" : request.getCoreAccount().getType() + ":" + request.getCoreAccount().getHost();
	}
}
