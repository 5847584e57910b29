/*
 * Builds a JavaFX TreeItem hierarchy of regions for display. treeItems creates a labelled root
 * node and attaches one subtree for each top-level region that regionProperties loads. treeItem
 * then recurses through each property's getRegions() to add the child nodes.
 */
package uz.akfadealer.desktop.app.service;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import uz.akfadealer.desktop.app.entity.Tregion;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.app.property.RegionProperty;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.StringConfig;

public class RegionService extends BaseService {

	/**
	 * The root holds only a label-named property with no entity behind it. It is expanded so the
	 * top-level regions show at once.
	 */
	public TreeItem<RegionProperty> treeItems() {
		TreeItem<RegionProperty> root = new TreeItem<RegionProperty>();
		RegionProperty property = new RegionProperty();
		property.setName(StringConfig.getValue("label.root-region"));
		root.setValue(property);
		root.setExpanded(true);
		ObservableList<TreeItem<RegionProperty>> items = FXCollections.observableArrayList();
		ObservableList<RegionProperty> properties = regionProperties();
		if (PropertyUtils.hasList(properties)) {
			properties.forEach(p -> items.add(treeItem(p)));
		}
		root.getChildren().addAll(items);
		return root;
	}

	/**
	 * Recursive: nodes with child regions are expanded and filled depth-first. A leaf is returned
	 * collapsed with no children.
	 */
	public TreeItem<RegionProperty> treeItem(RegionProperty property) {
		TreeItem<RegionProperty> treeItem = new TreeItem<>(property);
		if (PropertyUtils.hasList(property.getRegions())) {
			treeItem.setExpanded(true);
			property.getRegions().forEach(p -> treeItem.getChildren().add(treeItem(p)));
		}
		return treeItem;
	}

	/**
	 * Loads only regions with no parent. On failure it prints the stack trace and returns an empty
	 * list, so the tree shows just the root.
	 */
	public ObservableList<RegionProperty> regionProperties() {
		openCurrentSession();
		try {
			ObservableList<RegionProperty> properties = FXCollections.observableArrayList();
			List<Tregion> regions = regionDao.find("from Tregion r where r.parent is null");
			regions.forEach(r -> properties.add(RegionProperty.newInstance(r, true, true)));
			return properties;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCurrentSession();
		}
		return FXCollections.observableArrayList();
	}


}
