package loading;

import android.content.Context;

/**
 * A load and its state: 0 idle, 2 running, 3 failed, 4 failed or not connected (retry shown),
 * 5 done. The Loader starts the work and returns the new state; a load that returns 2 ends later
 * through markComplete or markFailed. While paused, changes are kept and reported on resume.
 */
public class LoadStateBase {

	public interface Loader {
		int load(LoadStateBase state);
	}

	public interface StateListener {
		void onStateChanged(LoadStateBase state, int newState, int code, Exception e);
	}

	protected Context context;
	private Loader loader;
	private StateListener listener;
	private int state;
	private int code;
	private Exception error;
	private int changes;
	private boolean paused;
	private boolean unreported;

	public LoadStateBase(Context context) {
		this.context = context;
	}

	public LoadStateBase(Context context, Loader loader, StateListener listener, boolean start) {
		this(context);
		this.loader = loader;
		this.listener = listener;
		if (start)
			start(true);
	}

	public void setTask(Loader loader) {
		this.loader = loader;
	}

	public void setStateListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs the loader; without force, not while it is running or done. A state the loader set
	 * itself while loading (a result that came at once) wins over the one it returns.
	 */
	public void start(boolean force) {
		if (loader == null || (!force && (state == 2 || state == 5)))
			return;
		int before = changes;
		int next = loader.load(this);
		if (changes == before)
			setState(next);
	}

	public void setState(int state) {
		change(state, 0, null);
	}

	public void markComplete() {
		change(5, 0, null);
	}

	/**
	 * Any failure, a result code from the server or an exception, leaves the load at 4, where
	 * retry is offered.
	 */
	public void markFailed(int code, Exception e) {
		change(4, code, e);
	}

	private void change(int state, int code, Exception e) {
		this.state = state;
		this.code = code;
		this.error = e;
		changes++;
		if (paused)
			unreported = true;
		else
			updateState(state, code, e);
	}

	public void pause() {
		paused = true;
	}

	/**
	 * Reports the last change made while paused, if any.
	 */
	public void resume() {
		paused = false;
		if (unreported) {
			unreported = false;
			updateState(state, code, error);
		}
	}

	protected void updateState(int state, int code, Exception e) {
		if (listener != null)
			listener.onStateChanged(this, state, code, e);
	}
}
