/*
 * A JavaFX screen for dealer roles that switches between a paged, searchable role table and an
 * edit form. The form holds a name, info, a change-data flag, a day count and a two-level
 * permission checkbox tree. The form's idDealerRole decides on save whether the role is inserted
 * or edited. Every screen switch goes through config, which hides all panels and resets that id,
 * so it must run before any field or id is filled in. Saving joins the checked permission names
 * into one string and then returns to the table with a reload.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.DealerRoleProperty;
import uz.akfadealer.desktop.app.service.DealerRoleService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Field;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.MyCheckBoxTreeItem;
import uz.akfadealer.desktop.common.widgets.TablePagination;

public class DealerRoleController extends AnchorPane {

    
    /**
     * Does every insert, edit, delete and page query for this screen.
     */
    private DealerRoleService dealerRoleService = new DealerRoleService();
    
    /**
     * Zero means the form holds a new role and save inserts it; any other value is the id of the
     * role being edited. config resets it to zero on every screen switch.
     */
    private long idDealerRole = 0;
    
    @FXML
    private Label lbTitle;

    @FXML
    private TextField txtSearch;

    @FXML
    private HBox actionToolbar;

    @FXML
    private GridPane formScreen;

    @FXML
    private TextField txtName;

    @FXML
    private TextArea txtInfo;

    @FXML
    private CheckBox chAccessToChangeData;

    @FXML
    private Label lbAccessToChangeDataWithDay;

    @FXML
    private TextField txtAccessToChangeDataWithDay;

    @FXML
    private TreeView<String> tvPermissions;

    @FXML
    private AnchorPane tableScreen;

    @FXML
    private StackPane spDealerRole;
    
    /**
     * Built in tables() during initialize and added to spDealerRole there, so it is null until the
     * FXML has loaded.
     */
    private TablePagination<DealerRoleProperty> tbDealerRole;
    
    public DealerRoleController() {
        try {
	    // This object is both the root and the controller, so the @FXML fields are injected and
	    // initialize runs inside load(); a load failure only shows an error message and leaves the
	    // fields unset.
	    FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/dealer_role.fxml"), StringConfig.getPropertiesFromResource());
	    fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    public void initialize() {                
        // The table has to exist before it can be added to the stack pane.
        tables();
        spDealerRole.getChildren().add(tbDealerRole);
        
        // Passing false shows the list without reloading.
        tableScreen(false);
        
        // Ticking the flag resets the day count to "0", so the flag and a day count are not both
        // entered.
        chAccessToChangeData.setOnAction((ActionEvent event) -> {
            if (chAccessToChangeData.isSelected()) {
                txtAccessToChangeDataWithDay.setText("0");
            }            
        });
        
        // Any typing in the day field clears the flag again, the other half of that mutual
        // exclusion.
        txtAccessToChangeDataWithDay.setOnKeyReleased((KeyEvent event) -> {
            chAccessToChangeData.setSelected(false);
        });
    }

    @FXML
    void filterAction(ActionEvent event) {
        // The pagination reads txtSearch through getParam on each reload, so the current search
        // text is applied.
        tbDealerRole.reload();
    }

    @FXML
    void clearAction(ActionEvent event) {
        // The search text is emptied before reloading, so getParam sends an empty name.
        txtSearch.setText("");
        tbDealerRole.reload();
    }

    @FXML
    void addAction(ActionEvent event) {
        formScreen();
    }

    @FXML
    void editAction(ActionEvent event) {
        try {
            DealerRoleProperty dealerRole = tbDealerRole.getSelectionModel().getSelectedItem();
            // formScreen must run before the fields are filled because it clears the form and
            // rebuilds the tree. With no row selected, dealerRole.getName() below throws a
            // NullPointerException, and the catch shows the edit alert instead.
            if (dealerRole != null) formScreen();

            txtName.setText(dealerRole.getName());
            txtInfo.setText(dealerRole.getInfo());
            chAccessToChangeData.setSelected(dealerRole.isAccessToChangeData());
            txtAccessToChangeDataWithDay.setText(String.valueOf(dealerRole.getAccessToChangeDataWithDay()));
            // The tree is rebuilt with this role's stored permission names checked.
            tree(dealerRole.getPermissionsAsList());
            lbTitle.setText(StringConfig.getValue("dealerRole.title.edit"));
            // The id is set last because config inside formScreen zeroes it; this makes the next
            // save an edit.
            idDealerRole = dealerRole.getId();
        } catch (NullPointerException ex) {
            Message.alert(StringConfig.getValue("err.ui.edit"));
        }      
    }

    @FXML
    void deleteAction(ActionEvent event) {
        try {
            DealerRoleProperty dealerRole = tbDealerRole.getSelectionModel().getSelectedItem();
            // With no selection, getName() throws a NullPointerException, which reaches the catch
            // below and shows an alert.
            Dialog.Answer response = Message.confirm(StringConfig.getValue("dealerRole.delete") + "  " + dealerRole.getName() + " ?");
            if(response == Dialog.Answer.YES){
                dealerRoleService.delete(dealerRole.getId());
                tbDealerRole.reload();
            }
        } catch (NullPointerException ex) {
            Message.alert(StringConfig.getValue("err.ui.delete") + "\n");
        }        
    }

    void formScreen() {
        // Opens the form as "create"; editAction overwrites the title afterwards.
        config(StringConfig.getValue("dealerRole.title.create"));
        Modul.visualization(true, formScreen);
        formClear();
    }

    void tableScreen(boolean refresh) {
        config(StringConfig.getValue("dealerRole.title.list"));        
        // The toolbar is shown only with the table, not with the form.
        Modul.visualization(true, tableScreen, actionToolbar);
        if(refresh) tbDealerRole.reload();
    }

    @FXML
    void save(ActionEvent event) {
        boolean empty = Field.anyEmpty(txtName);
        String name = txtName.getText();
        String info = txtInfo.getText();
        boolean accessToChangeData = chAccessToChangeData.isSelected();
        // The day text is converted with 0 passed as the default value.
        int accessToChangeDataWithDay = StringUtil.strToInteger(txtAccessToChangeDataWithDay.getText(), 0);
        // The checked permissions are read before the empty check, but they are used only when the
        // name is filled.
        String permissions = treeCheckedItems();
        
        if(empty){
            Note.alert(StringConfig.getValue("empty.fields"));
        }else {            
            DealerRole dealerRole = new DealerRole();

            dealerRole.setId(idDealerRole);
            dealerRole.setName(name);
            dealerRole.setInfo(info);
            dealerRole.setAccessToChangeData(accessToChangeData);
            dealerRole.setAccessToChangeDataWithDay(accessToChangeDataWithDay);
            dealerRole.setPermissions(permissions);
            
            // An id of zero means the form was opened through addAction; any other value means it
            // came from editAction.
            if(idDealerRole == 0){
                dealerRoleService.insert(dealerRole);
                Note.info(StringConfig.getValue("text.created"));
            }else{
                dealerRoleService.edit(dealerRole);
                Note.info(StringConfig.getValue("text.updated"));
            }
            
            // The refresh also resets idDealerRole through config, so the next form starts as a
            // new role.
            tableScreen(true);            
        }
    }
    
    @FXML
    void cancel(ActionEvent event) { 
        tableScreen(true);
    }    

    /*
     * Sets the screen title, hides all panels and resets the edited id
     */
    private void config(String screenTitle) {
        lbTitle.setText(screenTitle);
        Modul.visualization(false, formScreen, tableScreen, actionToolbar);        
        
        // Both add and edit pass through here, so the id never carries over from an earlier form.
        idDealerRole = 0;
    }

    /*
     * Permissions tree data
     */
    private void tree(List<String> permissions) {
        // The root item has no key; only child items carry a permission key, and only those are
        // read back when saving.
        MyCheckBoxTreeItem<String> rootItem = new MyCheckBoxTreeItem<>("ROOT", null);
        rootItem.setExpanded(true);

        for(Permission.Group group : Permission.Group.values()) {
            MyCheckBoxTreeItem<String> groupItem = new MyCheckBoxTreeItem<>(group.getValue(), group);
            groupItem.setExpanded(true);

            group.getChildren().forEach((permission) -> {
                MyCheckBoxTreeItem<String> childItem = new MyCheckBoxTreeItem<>(permission.getValue(), permission);

                // A child is checked only if its enum name is in the given list, so a null or
                // empty list gives a tree with every box unchecked.
                if(permissions != null && !permissions.isEmpty() && permissions.contains(permission.name())) {
                    childItem.setSelected(true);
                } else {
                    childItem.setSelected(false);
                }
                groupItem.getChildren().add(childItem);
            });

            rootItem.getChildren().add(groupItem);
        }
        tvPermissions.setRoot(rootItem);
        // Without this cell factory the tree would show plain labels instead of checkboxes.
        tvPermissions.setCellFactory((TreeView<String> treeView) -> new CheckBoxTreeCell());
    }

    /*
     * Returns the checkbox selected tree items
     */
    private List<MyCheckBoxTreeItem<String>> treeFindCheckedItems() {
        List<MyCheckBoxTreeItem<String>> result = new ArrayList<>();

        TreeItem<String> rootItem = tvPermissions.getRoot();
        if(rootItem != null) {
            // Only the two levels that tree() builds are walked, group and then permission;
            // checked group items are not collected.
            ObservableList<TreeItem<String>> groupItems = rootItem.getChildren();

            groupItems.forEach((TreeItem<String> groupItem) -> {
                ObservableList<TreeItem<String>> childItems = groupItem.getChildren();
                childItems.forEach((TreeItem<String> childItem) -> {
                    // The cast holds because tree() creates every child as a MyCheckBoxTreeItem.
                    MyCheckBoxTreeItem<String> c = (MyCheckBoxTreeItem) childItem;
                    if(c.isSelected()) result.add(c);
                });
            });
        }
        return result;
    }

    /*
     * Converts a selected list of items to a string
     */
    private String treeCheckedItems() {
        StringBuffer result = new StringBuffer();
        treeFindCheckedItems().forEach((c) -> {
            // The separator goes only between names: checked X and Y give "X" + SPLIT_KEY + "Y",
            // and nothing checked gives "".
            if(result.length() == 0) {
                result.append(c.getKey().name());
            } else {
                result.append(Permission.SPLIT_KEY).append(c.getKey().name());
            }
        });
        return result.toString();
    }

    /*
     * Unchecks all checked items of the checkbox tree
     */
    private void treeCheckedItemsClear() {
        treeFindCheckedItems().forEach((c) -> {
            c.setSelected(false);
        });
    }
    
    /*
     *Table components
     */
    private void tables() {
        //DealerRole
        tbDealerRole = new TablePagination<DealerRoleProperty>(tableViewDealerRole()) {
            @Override
            protected Map<String, Object> getParam() {
                // A new map is built on each call, so the current search text is read at every
                // reload.
                Map<String, Object> param = new HashMap<>();
            
                param.put("name", txtSearch.getText());
                
                return param;
            }

            @Override
            protected DataGrid<DealerRoleProperty> getData(Map<String, Object> param, int page, int rows) {
                // The page and row counts come from the pagination widget.
                return dealerRoleService.datagrid(param, page, rows);
            } 
        };
    }

    private TableView<DealerRoleProperty> tableViewDealerRole() {
        TableView<DealerRoleProperty> table = new TableView<>();

        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));        
        // PropertyValueFactory looks up the matching property by name on DealerRoleProperty.
        colId.setCellValueFactory(new PropertyValueFactory("id"));
       
        TableColumn colName = new TableColumn(StringConfig.getValue("label.name"));        
        colName.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn colPermissions = new TableColumn(StringConfig.getValue("dealerRole.permissions"));        
        colPermissions.setCellValueFactory(new PropertyValueFactory("permissions"));

        TableColumn colInfo = new TableColumn(StringConfig.getValue("label.info"));        
        colInfo.setCellValueFactory(new PropertyValueFactory("info"));

        table.getColumns().addAll(colId, colName, colPermissions, colInfo);

        table.setTableMenuButtonVisible(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setRowFactory(tableView -> {
            final TableRow<DealerRoleProperty> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double-click on a filled row opens the same edit path as the toolbar; a click
                // on an empty row is ignored.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    editAction(null);
                }
            });
            return row;
        });

	return table;
    }
    
    /*
     * Clear the fields of the form panel
     */
    private void formClear() {
        Field.clean(txtName);
        Field.clean(txtInfo);
        chAccessToChangeData.setSelected(false);
        Field.clean(txtAccessToChangeDataWithDay);
        
        // Rebuilding the tree with null leaves every permission unchecked.
        tree(null);
    }

}
