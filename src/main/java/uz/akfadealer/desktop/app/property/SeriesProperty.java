/*
 * Maps a Tseries entity to and from a bindable property object with a name, an optional parent and
 * a list of child series. Both directions take parent and child flags that decide whether those
 * links are copied. Each linked series is copied with both flags false, so conversion goes one
 * level deep: a parent's own parent and a child's children are never copied.
 */
package uz.akfadealer.desktop.app.property;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uz.akfadealer.desktop.app.entity.Tseries;

public class SeriesProperty extends BaseServerProperty {

	/**
	 * A null series gives null. If parent is true but the entity has no parent, the recursive call
	 * returns null and setParent stores null.
	 */
	public static SeriesProperty newInstance(Tseries series, boolean parent, boolean child) {

		if (series == null) {
			return null;
		}

		SeriesProperty property = new SeriesProperty();
		property.populateBase(series);

		property.setName(series.getName());

		if (parent) {
			property.setParent(newInstance(series.getParent(), false, false));
		}

		// Children are copied only when the flag is set and hasList returns true for the list;
		// otherwise the list property stays as it was.
		if (child && PropertyUtils.hasList(series.getSeries())) {

			List<SeriesProperty> list = new ArrayList<>();

			series.getSeries().forEach(item -> {
				list.add(newInstance(item, false, false));
			});

			property.setSeries(list);
		}

		return property;
	}

	public Tseries toEntity(boolean parent, boolean child) {
		return toEntity(new Tseries(), parent, child);
	}

	public Tseries toEntity(Tseries series, boolean parent, boolean child) {
		baseEntity(series);

		series.setName(getName());

		// The parent is skipped when none is held, so any parent already on the passed entity
		// stays unchanged.
		if (parent && getParent() != null) {
			series.setParent(getParent().toEntity(false, false));
		}

		// If the flag is off or hasList rejects the list, setSeries is not called and the entity
		// keeps its existing children.
		if (child && PropertyUtils.hasList(getSeries())) {

			List<Tseries> list = new ArrayList<>();

			getSeries().forEach(item -> {
				list.add(item.toEntity(false, false));
			});

			series.setSeries(list);
		}

		return series;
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

	private ObjectProperty<SeriesProperty> parent = new SimpleObjectProperty<SeriesProperty>();

	public SeriesProperty getParent() {
		return parent.get();
	}

	public ObjectProperty<SeriesProperty> parentProperty() {
		return parent;
	}

	public void setParent(SeriesProperty parent) {
		this.parent.set(parent);
	}

	/**
	 * Backed by an observable list from the start, so getSeries on a new instance returns an empty
	 * list, not null.
	 */
	private ListProperty<SeriesProperty> series = new SimpleListProperty<SeriesProperty>(FXCollections.observableArrayList());

	public ObservableList<SeriesProperty> getSeries() {
		return series.get();
	}

	public ListProperty<SeriesProperty> seriesProperty() {
		return series;
	}

	/**
	 * Contents are replaced in place rather than by setting a new list, so listeners on the
	 * existing list observe the change.
	 */
	public void setSeries(List<SeriesProperty> series) {
		this.series.clear();
		this.series.addAll(series);
	}

	/**
	 * Returns the name as the display text, which is null when no name has been set.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
