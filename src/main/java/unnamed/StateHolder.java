package unnamed;

/**
 * Plain mutable holder of one task's progress: token identifies the task (TaskScheduler matches
 * it), state starts at 0 (2 = waiting for a reply, 3 = cancelled), value and data at null.
 */
public final class StateHolder {

	public Object token;
	public int state;
	public Object value;
	public Object data;
	
	public StateHolder() {
		this.state = 0;
	}
	
}//class StateHolder
