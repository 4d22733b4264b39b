/*
 * Holds one row of the widgets table: an id that the helper inserts as given rather than letting
 * the database assign, and a task id. The UNIQUE constraint on that column allows only one widget
 * per task.
 */
package es.udc.gestortareas.database;

public class Widget {

	private long _id;
	private long _taskId;
	
	
	// Empty constructor
	public Widget() {}
	
	public Widget(long id, long taskId) {
		_id	= id;
		_taskId = taskId;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long get_taskId() {
		return _taskId;
	}

	public void set_taskId(long _taskId) {
		this._taskId = _taskId;
	}
	
	@Override
	public String toString() {
		return "Widget [id=" + _id + ", taskId=" + _taskId + "]";
	}

	
}
