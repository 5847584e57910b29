/*
 * Shows product groups in a paged table that can be filtered by name text and by a parent group
 * chosen in an autocomplete combo box. The constructor loads the FXML layout with this pane as
 * both root and controller, and loading injects the @FXML fields and then calls initialize.
 * initialize builds the paging table in code, adds it to the stack pane and sets up the combo. The
 * paging table's getParam reads the filter controls directly, so the filter and clear actions only
 * have to reload it.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.service.ProductGroupService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.TablePagination;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class ProductGroupController extends AnchorPane {

    private ProductGroupService productGroupService = new ProductGroupService();

    @FXML
    private TextField txtSearch;

    @FXML
    private ComboBox<ProductGroupProperty> cbGroup;

    @FXML
    private StackPane spProductGroup;
    /**
     * Built in tables() during initialize rather than injected by FXML, so the action handlers
     * assume initialize has already run.
     */
    private TablePagination<ProductGroupProperty> tbProductGroup;

    @FXML
    void filterAction(ActionEvent event) {
        // No filter values are passed here; getParam below reads them from the controls.
        tbProductGroup.reload();
    }

    @FXML
    void clearAction(ActionEvent event) {
        txtSearch.setText("");
        // With no selection, getParam sends a null groupSid.
        cbGroup.setValue(null);
        tbProductGroup.reload();
    }

    public ProductGroupController() {

        try {
            FXMLLoader fxml = new FXMLLoader(
                    this.getClass().getResource("/view/product_group.fxml"),
                    StringConfig.getPropertiesFromResource()
            );
            // Root and controller must both be set before load, because the layout file's root
            // takes this pane and its handlers bind to this object; if loading fails only an error
            // message is shown and the @FXML fields stay null.
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    public void initialize() {

        //initialize field for productGroup
        tables();
        // The table is created in code, so it has to be added to the FXML-declared container by
        // hand.
        spProductGroup.getChildren().addAll(tbProductGroup);
        combos();
    }

    private void tables() {

        tbProductGroup = new TablePagination<ProductGroupProperty>(tableViewProductGroup()) {

            @Override
            protected Map<String, Object> getParam() {
                Map<String, Object> param = new HashMap<>();
                // groupSid is the selected group's sid or null; name is the raw field text, which
                // becomes an empty string after clearAction.
                param.put("groupSid", cbGroup.getSelectionModel().getSelectedItem() != null ? cbGroup.getSelectionModel().getSelectedItem().getSid() : null );
                param.put( "name", txtSearch.getText());
                return param;
            }

            @Override
            protected DataGrid<ProductGroupProperty> getData(Map<String, Object> param, int page, int rows) {
                // page and rows are supplied by the pagination widget; the service returns one
                // page of matching groups.
                return productGroupService.datagrid(param, page, rows);
            }
        };
    }

    private TableView<ProductGroupProperty> tableViewProductGroup() {
        TableView<ProductGroupProperty> table = new TableView<>();
        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<ProductGroupProperty, String>("sid"));
        // The three columns take 0.1, 0.5 and 0.4 of the table width, minus 1 pixel each; for an
        // 800 px table that gives 79, 399 and 319 px.
        colId.prefWidthProperty().bind( table.widthProperty().multiply(0.1).subtract(1));

        TableColumn colName = new TableColumn(StringConfig.getValue( "label.name"));
        colName.setCellValueFactory(new PropertyValueFactory<ProductGroupProperty, String>("name"));
        colName.prefWidthProperty().bind(table.widthProperty().multiply(0.5).subtract(1));

        TableColumn<ProductGroupProperty, String> colGroupName = new TableColumn<>(StringConfig.getValue( "product.groupName"));
        // A group with no parent yields a null value, so its group-name cell stays empty.
        colGroupName.setCellValueFactory(cell -> ((ProductGroupProperty)cell.getValue()).getParent() != null ? ((ProductGroupProperty)cell.getValue()).getParent().nameProperty(): null);
        colGroupName.prefWidthProperty().bind(table.widthProperty().multiply(0.4).subtract(1));

        table.getColumns().addAll(colId, colName, colGroupName);
        table.setTableMenuButtonVisible(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        return table;
    }

    private void combos() {
        // Starts empty; the autocomplete fills it from the service as the user types.
        cbGroup.setItems(FXCollections.observableArrayList());

        cbGroup.setCellFactory(list -> new MyComboBoxItem<>());
        cbGroup.setButtonCell(new MyComboBoxItem<>());
        cbGroup.setConverter(new MyComboBoxConverter<>());

        // Attaches the autocomplete on a later pass of the FX thread instead of inside initialize.
        Platform.runLater(() -> {
            new ComboBoxAutoComplete<>(cbGroup, new ComboBoxAutoCompleteListener<ProductGroupProperty>() {
                @Override
                public List<ProductGroupProperty> load(String text, int limit) {
                    // Candidates come from the service filtered by the typed text.
                    return productGroupService.list(text);
                }

                @Override
                public void selected(ProductGroupProperty item) {
                }
            });
        });
    }
}
