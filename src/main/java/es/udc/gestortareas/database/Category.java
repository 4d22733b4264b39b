package es.udc.gestortareas.database;

/**
 * In-memory form of a categories row. The protected, simple and hidden flags are 1 when set and 0
 * otherwise.
 */
public class Category {

	private long _id;
	private String _name;
	private int _protected;
	private int _simple;
	private int _hidden;

	public Category(String name, int _protected, int simple, int hidden) {
		_name = name;
		this._protected = _protected;
		_simple = simple;
		_hidden = hidden;
	}

	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public int get_protected() {
		return _protected;
	}
	public void set_protected(int _protected) {
		this._protected = _protected;
	}
	public int get_simple() {
		return _simple;
	}
	public void set_simple(int _simple) {
		this._simple = _simple;
	}
	public int get_hidden() {
		return _hidden;
	}
	public void set_hidden(int _hidden) {
		this._hidden = _hidden;
	}

	/**
	 * The category's line in exports and shared links: "+" and the name. Its tasks' lines follow.
	 */
	public String toStringInfo() {
		return "+" + _name + "\n";
	}
}
