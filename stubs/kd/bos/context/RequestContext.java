/*
 * Stand-in for the platform's request context: holds the current user, set by the host.
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CONTEXT = new RequestContext();

	private long currUserId;

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
