/*
 * Builds a JavaFX check-box tree of series for display. treeItems creates a root labelled from the
 * string config and loads the top-level series through seriesProperties. It then turns each series
 * into a subtree with the recursive treeItem. The database session is open only inside
 * seriesProperties, so the tree is built afterwards from properties that are already loaded.
 */
package uz.akfadealer.desktop.app.service;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;

import uz.akfadealer.desktop.app.entity.Tseries;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.app.property.SeriesProperty;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.StringConfig;

public class SeriesService extends BaseService {

    public CheckBoxTreeItem<SeriesProperty> treeItems() {
        CheckBoxTreeItem<SeriesProperty> root = new CheckBoxTreeItem();
        root.setExpanded(true);
        SeriesProperty property = new SeriesProperty();
        property.setName(StringConfig.getValue("label.root-series"));
        root.setValue(property);
        ObservableList<CheckBoxTreeItem<SeriesProperty>> items = FXCollections.observableArrayList();
        ObservableList<SeriesProperty> properties = seriesProperties();
        // An empty or missing list leaves the root with no children rather than failing.
        if (PropertyUtils.hasList(properties)) {
            properties.forEach(p -> {
                items.add(treeItem(p));
            });
        }
        root.getChildren().addAll(items);
        return root;
    }
    
    /**
     * Recurses through property.getSeries(), so the tree is exactly as deep as that nesting; only
     * nodes with children are expanded.
     */
    public CheckBoxTreeItem<SeriesProperty> treeItem(SeriesProperty property) {
        CheckBoxTreeItem<SeriesProperty> treeItem = new CheckBoxTreeItem(property);
        if (PropertyUtils.hasList(property.getSeries())) {
            treeItem.setExpanded(true);
            property.getSeries().forEach(p -> {
                treeItem.getChildren().add(treeItem(p));
            });
        }
        return treeItem;
    }
    
    public ObservableList<SeriesProperty> seriesProperties() {
        openCurrentSession();
        try {
            ObservableList<SeriesProperty> properties = FXCollections.observableArrayList();
            // Only rows with no parent are fetched; deeper levels come from each property's
            // getSeries.
            List<Tseries> series = seriesDao.find("from Tseries s where s.parent is null");
            series.forEach(s -> {
               properties.add(SeriesProperty.newInstance(s, true, true)); 
            });
            return properties;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        // Reached only after an exception, so callers get an empty list, never null.
        return FXCollections.observableArrayList();
        
    }
}
