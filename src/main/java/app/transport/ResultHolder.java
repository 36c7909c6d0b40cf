/*
 * Closeable state of a transport operation: start time, boxed Long deadline, attempt and retry
 * counts, stored exception, and running, finished and cancelled flags.
 */
package app.transport;

public interface ResultHolder extends Closeable {

	boolean isCancelled();

	long getStartTime();

	int getAttempts();

	boolean isFinished();

	void setStartTime(long startTime);

	Long getDeadline();

	void prepare();

	Exception getException();

	void markStopped();

	boolean isRunning();

	int getRetryCount();

	void reset();

	void markDone();

	void setDeadline(Long deadline);

	void setException(Exception e);
}
