package unnamed;

/**
 * Plain mutable holder: state starts at 0, value and data at null.
 */
public final class StateHolder {

	public int state;
	public Object value;
	public Object data;
	
	public StateHolder() {
		this.state = 0;
	}
	
}//class StateHolder
