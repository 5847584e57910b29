/*
 * Converts between a Tsegment entity and a bindable property object that adds only a name to the
 * base fields handled by populateBase and baseEntity.
 */
package uz.akfadealer.desktop.app.property;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.Tsegment;

public class SegmentProperty extends BaseServerProperty {

	/**
	 * Returns null for a null segment, so callers must check the result.
	 */
	public static SegmentProperty newInstance(Tsegment segment) {
		if (segment == null) {
			return null;
		}

		SegmentProperty property = new SegmentProperty();
		property.populateBase(segment);

		property.setName(segment.getName());

		return property;
	}

	/**
	 * Fills a fresh Tsegment. The overload below writes into a given one and replaces its name.
	 */
	public Tsegment toEntity() {
		return toEntity(new Tsegment());
	}

	public Tsegment toEntity(Tsegment segment) {
		baseEntity(segment);

		segment.setName(getName());

		return segment;
	}
	
	private StringProperty name = new SimpleStringProperty();

	public String getName() {
		return name.get();
	}

	public StringProperty nameProperty() {
		return name;
	}

	public void setName(String name) {
		this.name.set(name);
	}

}
