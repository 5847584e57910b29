/*
 * A CheckBoxTreeItem that carries an extra enum key beside its value. The key-only constructor
 * leaves the value null.
 */
package uz.akfadealer.desktop.common.widgets;

import javafx.scene.control.CheckBoxTreeItem;

public class MyCheckBoxTreeItem<T> extends CheckBoxTreeItem<T> {
	private Enum key;

	public MyCheckBoxTreeItem(T value, Enum key) {
		super(value);
		this.key = key;
	}

	public Enum getKey() {
		return key;
	}

	public void setKey(Enum key) {
		this.key = key;
	}

	public MyCheckBoxTreeItem(Enum key) {
		this.key = key;
	}
}
