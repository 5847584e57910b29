/*
 * Manages dealer roles and their permissions in a JavaFX pane that loads its own FXML layout. The
 * list screen shows a permission-by-role matrix made of two tables that share one row list: a
 * fixed left table of group and permission names, and a scrollable right table with one checkbox
 * column per role. The two tables stay aligned through a fixed row height, bound vertical scroll
 * bars and mirrored selection. Toggling a matrix checkbox writes that role's whole permission
 * string back through DealerRoleService at once, and header checkboxes pick one role for edit or
 * delete. A form screen edits the name, info, change-data access and a permission tree, and save
 * inserts or edits the role, then returns to the list with reloaded rows.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.DealerRolePermissionGroupedProperty;
import uz.akfadealer.desktop.app.property.DealerRoleProperty;
import uz.akfadealer.desktop.app.service.DealerRoleService;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Field;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.MyCheckBoxTreeItem;

/**
 * An AnchorPane that is its own FXML root and controller. idDealerRole is 0 while creating and
 * holds the role id while editing, and every screen switch resets it to 0.
 */
public class DealerRoleControllerV2 extends AnchorPane {

    //SERVICES
    private DealerRoleService dealerRoleService = new DealerRoleService();

    // PRIMITIVE FIELDS
    private long idDealerRole = 0;

    // FXML REFERENCES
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

    /**
     * Holds values of three enum types: the Permission.Root root, the Permission.Group groups and
     * the Permission leaves, hence the raw Enum element type.
     */
    @FXML
    private TreeView<Enum> tvPermissions;

    @FXML
    private AnchorPane tableScreen;

    @FXML
    private StackPane spDealerRole;

    // UI COMPONENTS
    private TableView<DealerRolePermissionGroupedProperty> rolesTableView;
    /**
     * The right-hand matrix table built in createSynchronizedTables; save, delete and tableScreen
     * change its columns and items after that.
     */
    private TableView<DealerRolePermissionGroupedProperty> roleTable;
    /**
     * One header checkbox per role column, with the role id as its id. editAction and deleteAction
     * read the first selected one, and a header click unchecks the others.
     */
    private ObservableList<CheckBox> headerCheckboxList = FXCollections.observableArrayList();

    private ScrollPane accessTableScrollPane;
    /**
     * Role column widths are bound to this pane's width, so they follow it when the window is
     * resized.
     */
    private ScrollPane roleTableScrollPane;

    // CONSTRUCTOR
    public DealerRoleControllerV2() {
        // Making this object both root and controller lets load() inject the @FXML fields and call
        // initialize() before the constructor returns.
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/dealer_role.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // On failure the layout is not built and the injected fields stay null.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    // INITIALIZATION
    @FXML
    public void initialize() {
        // The table data is loaded while the tables are built, so the first list screen is shown
        // without a refresh.
        spDealerRole.getChildren().add(createSynchronizedTables());
        tableScreen(false);

        // Checking the box resets the day count to 0, and typing in the day field unchecks the
        // box, so the user sets one or the other.
        chAccessToChangeData.setOnAction(e -> {
            if (chAccessToChangeData.isSelected()) {
                txtAccessToChangeDataWithDay.setText("0");
            }
        });

        txtAccessToChangeDataWithDay.setOnKeyReleased(e -> {
            chAccessToChangeData.setSelected(false);
        });
    }

    // FXML HANDLERS OF TOOLBAR
    @FXML
    void filterAction(ActionEvent event) {

    }

    @FXML
    void clearAction(ActionEvent event) {
        // Only clears the search text; no rows are filtered or reloaded here.
        txtSearch.setText("");
    }

    @FXML
    void addAction(ActionEvent event) {
        formScreen();
    }

    @FXML
    void editAction(ActionEvent event) {
        try {
            // Header checkbox ids are role ids as text, so a selected header yields its role id.
            // With none selected the result is 0, which is treated as no selection.
            Long roleId = headerCheckboxList.stream()
                    .filter(CheckBox::isSelected)
                    .map(checkBox -> Long.parseLong(checkBox.getId()))
                    .findFirst()
                    .orElse(0L);
            if (roleId == 0) {
                Note.info("Role is not selected");
                return;
            }
            DealerRole roleEntity = dealerRoleService.getById(roleId);
            DealerRoleProperty dealerRole = DealerRoleProperty.newInstance(roleEntity);

            if (dealerRole != null) {
                // formScreen runs config and formClear, which reset idDealerRole to 0, rebuild an
                // empty tree and re-enable the fields, so the values below must be set after it.
                formScreen();
            }

            txtName.setText(dealerRole.getName());
            txtInfo.setText(dealerRole.getInfo());
            chAccessToChangeData.setSelected(dealerRole.isAccessToChangeData());
            txtAccessToChangeDataWithDay.setText(String.valueOf(dealerRole.getAccessToChangeDataWithDay()));
            // Rebuilds the permission tree with the role's saved names checked, replacing the
            // empty tree built by formClear.
            tree(dealerRole.getPermissionsAsList());
            // Overrides the create title that config set inside formScreen.
            lbTitle.setText(StringConfig.getValue("dealerRole.title.edit"));

            // Set after formScreen because config zeroes it; a nonzero id makes save edit the role
            // instead of inserting one.
            idDealerRole = dealerRole.getId();

            // if this role is created by system, then it will be
            // impossible to change permissions of this role
            if (dealerRole.getType() == DealerRole.Type.BY_SYSTEM) {
                txtName.setDisable(true);
                txtInfo.setDisable(true);
                tvPermissions.setDisable(true);
            }
        } catch (NullPointerException ex) {
            // Any NullPointerException in the steps above ends here with an alert instead of
            // propagating.
            Message.alert(StringConfig.getValue("err.ui.edit"));
        }
    }

    @FXML
    void deleteAction(ActionEvent event) {
        try {
            Long roleId = headerCheckboxList.stream()
                    .filter(CheckBox::isSelected)
                    .map(checkBox -> Long.parseLong(checkBox.getId()))
                    .findFirst()
                    .orElse(0L);
            if (roleId == 0) {
                Note.info("Role is not selected");
                return;
            }
            DealerRole roleEntity = dealerRoleService.getById(roleId);
            DealerRoleProperty dealerRole = DealerRoleProperty.newInstance(roleEntity);
            // The role is loaded first so that its name can be shown in the confirmation.
            Dialog.Answer response = Message.confirm(StringConfig.getValue("dealerRole.delete") + "  " + dealerRole.getName() + " ?");
            if (response == Dialog.Answer.YES) {
                dealerRoleService.delete(dealerRole.getId());

                roleTable.refresh();
                // Role columns carry the id col_<roleId> from createRoleColumn, which is how the
                // deleted role's column is found.
                Optional<TableColumn<DealerRolePermissionGroupedProperty, ?>> removedColOpt = roleTable.getColumns()
                        .stream()
                        .filter(column -> column.getId() != null && column.getId().equals("col_" + roleId))
                        .findFirst();


                removedColOpt.ifPresent(column -> roleTable.getColumns().remove(column));

                // Widths are recomputed for the remaining columns. With more than six, each gets
                // 15% of the pane width, so they overflow and scroll; otherwise they share it
                // equally, for example four columns get 25% each. One pixel is taken off every
                // column.
                float columnWidthPercent = roleTable.getColumns().size() > 6 ? 0.15f : 1f / roleTable.getColumns().size();
                roleTable.getColumns().forEach(column -> {
                    column.prefWidthProperty().unbind();
                    column.prefWidthProperty().bind(roleTableScrollPane.widthProperty()
                            .multiply(columnWidthPercent)
                            .subtract(1));
                });
            }
        } catch (NullPointerException ex) {
            Message.alert(StringConfig.getValue("err.ui.delete") + "\n");
        }
    }

    // UI HELPER METHODS
    void formScreen() {
        // config hides every screen, sets the create title and zeroes idDealerRole before the form
        // is shown and emptied.
        config(StringConfig.getValue("dealerRole.title.create"));
        Modul.visualization(true, formScreen);
        formClear();
    }

    void tableScreen(boolean refresh) {
        config(StringConfig.getValue("dealerRole.title.list"));
        // The toolbar is shown only with the list screen; the form screen is shown on its own.
        Modul.visualization(true, tableScreen, actionToolbar);
        if (refresh) {
            // A fresh list is filled from the service and set on roleTable, so the rows reflect
            // the stored permissions as they are now.
            ObservableList<DealerRolePermissionGroupedProperty> dataList = FXCollections.observableArrayList();
            refreshTableData(dataList);
            roleTable.setItems(dataList);
            roleTable.refresh();
        }
    }

    // FXML HANDLERS INSIDE FORM
    @FXML
    void save(ActionEvent event) {
        // Only the name is required; info and the day count may be empty.
        boolean empty = Field.anyEmpty(txtName);
        String name = txtName.getText();
        String info = txtInfo.getText();
        boolean accessToChangeData = chAccessToChangeData.isSelected();
        // A blank or non-numeric day count is stored as 0 through the default argument.
        int accessToChangeDataWithDay = StringUtil.strToInteger(txtAccessToChangeDataWithDay.getText(), 0);
        // Checked permission names joined by Permission.SPLIT_KEY, or an empty string when nothing
        // is checked.
        String permissions = treeCheckedItems();
        if (empty) {
            Note.alert(StringConfig.getValue("empty.fields"));

        } else {
            DealerRole dealerRole = new DealerRole();

            dealerRole.setId(idDealerRole);
            dealerRole.setName(name);
            dealerRole.setInfo(info);
            dealerRole.setAccessToChangeData(accessToChangeData);
            dealerRole.setAccessToChangeDataWithDay(accessToChangeDataWithDay);
            dealerRole.setPermissions(permissions);

            // idDealerRole is 0 after addAction and holds the role id after editAction, which
            // decides between insert and edit.
            if (idDealerRole == 0) {
                dealerRoleService.insert(dealerRole);
                // The new role gets a column added to the live table rather than a full rebuild,
                // and the column uses whatever id the DealerRole object holds after insert.
                TableColumn<DealerRolePermissionGroupedProperty, CheckBox> rolCol = createRoleColumn(dealerRole);
                roleTable.getColumns().add(rolCol);
                // Uses the same width rule as deleteAction, applied after the column is added.
                // With six columns each takes a sixth; with seven each takes 15%, 105% in total,
                // so the pane scrolls.
                float columnWidthPercent = roleTable.getColumns().size() > 6 ? 0.15f : 1f / roleTable.getColumns().size();
                roleTable.getColumns().forEach(p -> {
                    p.prefWidthProperty().unbind();
                    p.prefWidthProperty().bind(roleTableScrollPane.widthProperty()
                            .multiply(columnWidthPercent)
                            .subtract(1));
                });

                Note.info(StringConfig.getValue("text.created"));
            } else {
                // The existing column is kept; only the rows are reloaded below.
                dealerRoleService.edit(dealerRole);
                Note.info(StringConfig.getValue("text.updated"));
            }

            // Returns to the list and reloads the rows so the matrix shows the saved permissions.
            tableScreen(true);
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        // Goes back to the list with a reload; nothing typed in the form is kept, because the form
        // writes nothing until save.
        tableScreen(true);
    }

    // CONFIG & HELPER METHODS
    private void config(String screenTitle) {
        // Runs at every screen switch. It passes false for all three panes so each caller can show
        // only its own, and resetting idDealerRole leaves a form in create mode unless the caller
        // sets the id afterwards.
        lbTitle.setText(screenTitle);

        // SHOW OR HIDE SCREENS
        Modul.visualization(false, formScreen, tableScreen, actionToolbar);

        // SETTING TO DEFAULT
        idDealerRole = 0;
    }

    /**
     * Rebuilds the whole tree on each call: a fixed root, one expanded item per Permission.Group
     * in enum order, and one child per permission of that group, checked when its name is in
     * permissions. Null or empty input leaves every box unchecked, which is how formClear uses it.
     */
    private void tree(List<String> permissions) {
        MyCheckBoxTreeItem<Enum> rootItem = new MyCheckBoxTreeItem(Permission.Root.ROOT, null);
        rootItem.setExpanded(true);
        for (Permission.Group group : Permission.Group.values()) {
            // The second argument is the key that treeCheckedItems reads back through getKey().
            MyCheckBoxTreeItem<Enum> groupItem = new MyCheckBoxTreeItem<>(group, group);
            groupItem.setExpanded(true);

            group.getChildren().forEach(permission -> {
                MyCheckBoxTreeItem<Enum> childItem = new MyCheckBoxTreeItem<>(permission, permission);

                if (permissions != null && !permissions.isEmpty() && permissions.contains(permission.name())) {
                    childItem.setSelected(true);
                } else {
                    childItem.setSelected(false);
                }

                groupItem.getChildren().add(childItem);
            });
            rootItem.getChildren().add(groupItem);
        }

        tvPermissions.setRoot(rootItem);

        // A new cell factory is set on every rebuild; it maps enum values to display text and
        // locks entries by group.
        tvPermissions.setCellFactory(treeView -> new CheckBoxTreeCell<>() {
            @Override
            public void updateItem(Enum item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells keep the base rendering; without this return, item.name() below
                // would be called on null.
                if (item == null || empty) return;

                if (item instanceof Permission.Root) {
                    // The root only holds the groups, so its cell is not editable.
                    setDisable(true);
                }

                if (item instanceof Permission.Group) {
                    setText(((Permission.Group) item).getValue());
                    // Groups whose isEnableForUser is false are shown but cannot be changed, and
                    // their permissions below follow the same flag.
                    setDisable(!((Permission.Group) item).isEnableForUser());
                } else if (item instanceof Permission) {
                    setText(((Permission) item).getValue());
                    setDisable(!((Permission) item).getGroup().isEnableForUser());
                } else {
                    setText(item.name());
                }
            }
        });
    }

    /**
     * Walks exactly two levels, from root to groups to permissions, and relies on every child
     * being a MyCheckBoxTreeItem as tree() builds them. The instanceof test keeps non-permission
     * values out.
     */
    private List<MyCheckBoxTreeItem<Enum>> treeFindCheckedItems() {
        List<MyCheckBoxTreeItem<Enum>> result = new ArrayList<>();
        TreeItem<Enum> rootItem = tvPermissions.getRoot();

        if (rootItem != null) {
            ObservableList<TreeItem<Enum>> groupItems = rootItem.getChildren();

            groupItems.forEach(groupItem -> {
                ObservableList<TreeItem<Enum>> childItems = groupItem.getChildren();
                childItems.forEach(childItem -> {
                    MyCheckBoxTreeItem<Enum> c = (MyCheckBoxTreeItem<Enum>) childItem;
                    if (c.isSelected() && (c.getValue() instanceof Permission)) {
                        result.add(c);
                    }
                });
            });
        }
        return result;
    }

    /**
     * For example, checking A and then B gives A, SPLIT_KEY, B with no leading or trailing
     * separator, and no checks give an empty string. The order follows the tree, that is, group
     * order and then enum order.
     */
    private String treeCheckedItems() {
        StringBuffer result = new StringBuffer();
        treeFindCheckedItems().forEach(c -> {
            if (result.length() == 0) {
                result.append(c.getKey().name());
            } else {
                result.append(Permission.SPLIT_KEY).append(c.getKey().name());
            }
        });
        return result.toString();
    }

    /**
     * Unchecks only the permission leaves that are currently checked and leaves the tree structure
     * as it is.
     */
    private void treeCheckedItemsClear() {
        treeFindCheckedItems().forEach(c -> {
            c.setSelected(false);
        });
    }

    /**
     * Builds a single-table variant of the matrix in rolesTableView. The access column takes 20%
     * of the table width and each role column 11%, so eight or more roles exceed the width.
     */
    private TableView<DealerRolePermissionGroupedProperty> tableViewDealerRole() {
        rolesTableView = new TableView<>();
        rolesTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        rolesTableView.getStyleClass().add("centered-table-view");
        rolesTableView.getColumns().clear();

        TableColumn<DealerRolePermissionGroupedProperty, String> accessCol = new TableColumn<>(StringConfig.getValue("column.key.access"));
        accessCol.setSortable(false);
        accessCol.setCellValueFactory(new PropertyValueFactory<>("permissionText"));
        accessCol.prefWidthProperty().bind(rolesTableView.widthProperty().multiply(0.2));
        rolesTableView.getColumns().add(accessCol);

        List<DealerRole> roleList = dealerRoleService.list();
        for (DealerRole role : roleList) {
            // createRoleColumn also registers a header checkbox in headerCheckboxList for each
            // role.
            TableColumn<DealerRolePermissionGroupedProperty, CheckBox> rolCol = createRoleColumn(role);
            if (rolCol != null) {
                rolCol.prefWidthProperty().bind(rolesTableView.widthProperty().multiply(0.11));
                rolesTableView.getColumns().add(rolCol);
            }
        }

        // Group rows are drawn grey and bold to set them apart from their permission rows.
        rolesTableView.setRowFactory(tableView -> new TableRow<>() {
            @Override
            protected void updateItem(DealerRolePermissionGroupedProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                } else if (item.isIsGroup()) {
                    setStyle("-fx-background-color: rgb(207, 206, 206); -fx-text-fill: white; -fx-font-weight: bold");
                } else {
                    setStyle("");
                }
            }
        });

        rolesTableView.getColumns().forEach(column -> {
            // Replaces the cell factory of every column, including the access column and those
            // that createRoleColumn configured.
            column.setCellFactory(tableColumn -> new TableCell() {
                final HBox hbox = new HBox();

                @Override
                protected void updateItem(Object item, boolean empty) {
                    hbox.getChildren().clear();
                    // Cells past the end of the item list get no graphic, so rows below the data
                    // stay blank.
                    if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                        hbox.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218)");
                        setGraphic(hbox);

                        if (item instanceof CheckBox) {
                            hbox.getChildren().add((CheckBox) item);
                            hbox.setAlignment(Pos.CENTER);

                            if (((CheckBox)item).getId() != null) {
                                // The part before __ in a matrix checkbox id is the Permission
                                // enum name, so its group's isEnableForUser decides whether the
                                // cell is enabled.
                                Permission permission = Permission.valueOf(((CheckBox) item).getId().split("__")[0]);
                                setDisable(!permission.getGroup().isEnableForUser());
                            }
                        }

                        if (item instanceof String) {
                            hbox.getChildren().add(new Label((String) item));
                        }
                    }
                    super.updateItem(item, empty);
                }

            });
        });

        ScrollPane scrollPane = new ScrollPane(rolesTableView);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        return rolesTableView;
    }

    /**
     * Both tables get the same ObservableList, so a refresh that fills it in place updates both,
     * and row i in one table is row i in the other.
     */
    private HBox createSynchronizedTables() {
        ObservableList<DealerRolePermissionGroupedProperty> dataList = FXCollections.observableArrayList();
        refreshTableData(dataList);

        // 1. Permissions Table (fixed)
        TableView<DealerRolePermissionGroupedProperty> accessTable = new TableView<>();
        accessTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Both tables use a 28-pixel fixed row height so that, with their vertical scroll values
        // bound, the rows stay level across the split.
        accessTable.setFixedCellSize(28);
        accessTable.getStyleClass().add("centered-table-view");
        accessTable.setItems(dataList);

        TableColumn<DealerRolePermissionGroupedProperty, String> accessCol = new TableColumn<>(StringConfig.getValue("column.key.access"));
        accessCol.setSortable(false);
        accessCol.setCellValueFactory(new PropertyValueFactory<>("permissionText"));
        // The single column fills the whole left table.
        accessCol.prefWidthProperty().bind(accessTable.widthProperty().multiply(1));
        accessTable.getColumns().add(accessCol);

        accessTable.setRowFactory(tableView -> new TableRow<>() {
            @Override
            protected void updateItem(DealerRolePermissionGroupedProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                } else if (item.isIsGroup()) {
                    setStyle("-fx-background-color: rgb(207, 206, 206); -fx-text-fill: white; -fx-font-weight: bold");
                } else {
                    setStyle("");
                }
            }
        });

        // 2. Role Table (scrollable)
        roleTable = new TableView<>();
        roleTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        roleTable.setFixedCellSize(28);
        roleTable.getStyleClass().add("centered-table-view");
        roleTable.getColumns().clear();
        roleTable.setItems(dataList);

        List<DealerRole> roleList = dealerRoleService.list();
        // One column per role from the service, in list order, and each also adds a header
        // checkbox to headerCheckboxList.
        for (DealerRole role : roleList) {
            TableColumn<DealerRolePermissionGroupedProperty, CheckBox> rolCol = createRoleColumn(role);
            if (rolCol != null) {
                roleTable.getColumns().add(rolCol);
            }
        }

        roleTable.setRowFactory(tableView -> new TableRow<>() {
            @Override
            protected void updateItem(DealerRolePermissionGroupedProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null) {
                    setStyle("");
                } else if (item.isIsGroup()) {
                    setStyle("-fx-background-color: rgb(207, 206, 206); -fx-text-fill: white; -fx-font-weight: bold");
                } else {
                    setStyle("");
                }
            }
        });

        // Called before the tables are shown, so the scroll bars are looked up later on the FX
        // thread.
        synchronizeScroll(accessTable, roleTable);

        // Selecting a row on either side selects the same item on the other. The echo ends because
        // selecting the already selected item leaves the property unchanged.
        accessTable.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                roleTable.getSelectionModel().select(newVal);
            }
        });

        roleTable.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                accessTable.getSelectionModel().select(newVal);
            }
        });

        accessTableScrollPane = new ScrollPane(accessTable);
        accessTableScrollPane.setFitToHeight(true);
        accessTableScrollPane.setFitToWidth(true);
        // The left pane shows no vertical bar and scrolls only through its binding to the right
        // table. Both panes always show a horizontal bar, which keeps their visible heights equal.
        accessTableScrollPane.getStyleClass().add("hide-vertical-scroll-pane");
        accessTableScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        accessTableScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);



        roleTableScrollPane = new ScrollPane(roleTable);
        roleTableScrollPane.setFitToHeight(true);
        accessTableScrollPane.setFitToWidth(true);
        roleTableScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        roleTableScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // With no roles the division gives infinity, but there are then no columns to bind. For
        // example, three roles give each column a third of the pane width minus one pixel.
        float columnWidthPercent = roleTable.getColumns().size() > 6 ? 0.15f : 1f / roleTable.getColumns().size();
        for (TableColumn<DealerRolePermissionGroupedProperty, ?> column : roleTable.getColumns()) {
            column.prefWidthProperty().bind(roleTableScrollPane.widthProperty()
                    .multiply(columnWidthPercent)
                    .subtract(1));
        }

        HBox tablesContainer = new HBox();
        tablesContainer.getChildren().addAll(accessTableScrollPane, roleTableScrollPane);

        // Hajlarni belgilash
        accessTableScrollPane.prefWidthProperty().bind(tablesContainer.widthProperty().multiply(0.15));
        // The left pane takes 15% of the container and the right pane 85%, and the right pane also
        // takes any extra width.
        roleTableScrollPane.prefWidthProperty().bind(tablesContainer.widthProperty().multiply(0.85));

        HBox.setHgrow(roleTableScrollPane, Priority.ALWAYS);

        return tablesContainer;
    }

    private void synchronizeScroll(TableView<?> table1, TableView<?> table2) {
        // Deferred with runLater because the ScrollBar nodes come from the table skins, which may
        // not exist yet when this is called from initialize. If either lookup still fails, nothing
        // is bound.
        Platform.runLater(() -> {
            ScrollBar table1VBar = findScrollBar(table1, Orientation.VERTICAL);
            ScrollBar table2VBar = findScrollBar(table2, Orientation.VERTICAL);

            if (table1VBar != null && table2VBar != null) {
                // The binding is bidirectional, so scrolling either table moves the other by the
                // same value, and with equal row heights the rows line up.
                table1VBar.valueProperty().bindBidirectional(table2VBar.valueProperty());
            }
        });
    }


    /**
     * Returns the first ScrollBar of the given orientation among nodes with the scroll-bar style
     * class, or null if there is none.
     */
    private ScrollBar findScrollBar(TableView<?> table, Orientation orientation) {
        Set<Node> nodes = table.lookupAll(".scroll-bar");
        for (Node node : nodes) {
            if (node instanceof ScrollBar) {
                ScrollBar sb = (ScrollBar) node;
                if (sb.getOrientation() == orientation) {
                    return sb;
                }
            }
        }
        return null;
    }

    /**
     * Re-enables the fields that editAction disables for system roles, then empties every input
     * and rebuilds an unchecked tree.
     */
    private void formClear() {
        txtName.setDisable(false);
        txtInfo.setDisable(false);
        tvPermissions.setDisable(false);
        Field.clean(txtName);
        Field.clean(txtInfo);
        chAccessToChangeData.setSelected(false);
        Field.clean(txtAccessToChangeDataWithDay);
        tree(null);
    }

    /**
     * Rebuilds one role's permission string from the matrix rows. Each row whose map holds true
     * for roleId adds its permission name, joined by SPLIT_KEY in row order, and the result
     * replaces the stored string. The refresh methods put map entries only in permission rows, so
     * group rows add nothing.
     */
    private void updateRolePermission(Long roleId) {
        StringBuffer result = new StringBuffer();
        roleTable.getItems().forEach(c -> {
            // The getBoolean default of false also covers rows where the role has no entry.
            if (c.getRoleAccessMap().containsKey(roleId) && MapUtils.getBoolean(c.getRoleAccessMap(), roleId, false)) {
                if (result.length() == 0) {
                    result.append(c.getPermission());
                } else {
                    result.append(Permission.SPLIT_KEY).append(c.getPermission());
                }
            }
        });

        // Runs on every single checkbox change, so each click results in one service write.
        dealerRoleService.updatePermissions(roleId, result.toString());
    }

    @SuppressWarnings("unchecked")
    public TableColumn<DealerRolePermissionGroupedProperty, CheckBox> createRoleColumn(DealerRole role) {
        // System roles show a localized name looked up with their name as the key; user-made roles
        // show their name as it is.
        TableColumn<DealerRolePermissionGroupedProperty, CheckBox> rolCol = new TableColumn<>(role.getType().equals(DealerRole.Type.BY_SYSTEM) ? StringConfig.getValue(role.getName()) : role.getName());
        rolCol.setStyle("-fx-alignment: center;");
        rolCol.setSortable(false);
        // This id lets deleteAction find and remove the column.
        rolCol.setId("col_" + role.getId());

        CheckBox checkHeader = new CheckBox();
        checkHeader.setId(role.getId().toString());
        // A checked header unchecks every other header, so a click picks at most one role;
        // unchecking a header leaves the others as they are.
        checkHeader.setOnMouseClicked(event -> {
            if (checkHeader.isSelected()) {
                headerCheckboxList.forEach(checkBox -> {
                    if (!checkBox.getId().equals(checkHeader.getId())) {
                        checkBox.setSelected(false);
                    }
                });
            }
        });
        headerCheckboxList.add(checkHeader);
        rolCol.setGraphic(checkHeader);

        // Group rows get an empty value, so their cells show no checkbox.
        rolCol.setCellValueFactory(cellData -> {
            DealerRolePermissionGroupedProperty property = cellData.getValue();
            if (property != null && property.isIsGroup()) {
                return new SimpleObjectProperty<>();
            }

            // A new checkbox is built each time the value is requested, starting from the row's
            // map entry for this role.
            CheckBox checkBox = new CheckBox();
            checkBox.selectedProperty().setValue(property.getRoleAccessMap() != null && MapUtils.getBoolean(property.getRoleAccessMap(), role.getId(), false));
            // The id packs the permission name and the role id, which the listener and the cell
            // factory later split apart on __.
            checkBox.setId(property.getPermission().name() + "__" + role.getId());

            if (role.getType().equals(DealerRole.Type.BY_SYSTEM)) {
                // Permissions of system roles are shown read-only and get no listener.
                checkBox.setDisable(true);
            } else {
                // A change first updates the shared row map, then saves the role's full permission
                // string built from all rows.
                checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    property.getRoleAccessMap().put(role.getId(), newVal);
                    updateRolePermission(Long.valueOf(checkBox.getId().split("__")[1]));
                });
            }
            return new SimpleObjectProperty<>(checkBox);
        });

        rolCol.setCellFactory(param -> new TableCell() {
            final HBox hbox = new HBox();

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                hbox.getChildren().clear();
                hbox.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218)");
                // The graphic is reset on every update, so a reused cell never keeps another row's
                // checkbox.
                setGraphic(hbox);

                if (item instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) item;
                    hbox.getChildren().add(checkBox);
                    hbox.setAlignment(Pos.CENTER);

                    if (checkBox.getId() != null) {
                        String[] parts = checkBox.getId().split("__");
                        if (parts.length > 0) {
                            Permission permission = Permission.valueOf(parts[0]);
                            // Cells of permissions whose group is not enabled for the user are
                            // disabled, even for user-made roles.
                            setDisable(!permission.getGroup().isEnableForUser());
                        }
                    }
                } else if (item instanceof String) {
                    hbox.getChildren().add(new Label((String) item));
                }
            }
        });

        return rolCol;
    }

    /**
     * Also used to reload the row data, but it clears rolesTableView and fills roleTable. Each
     * role's flag is an exact match against the names in the stored permission string.
     */
    public void refreshTableData() {
        rolesTableView.getItems().clear();
        List<DealerRole> roleList = dealerRoleService.list();
        List<DealerRolePermissionGroupedProperty> rolPermData = new ArrayList<>();

        // Rows come out grouped: a header row per Permission.Group, then one row per permission in
        // it. For example, two groups of three permissions give eight rows.
        for (Permission.Group group : Permission.Group.values()) {
            DealerRolePermissionGroupedProperty groupProperty = new DealerRolePermissionGroupedProperty();
            groupProperty.setIsGroup(true);
            groupProperty.setPermissionText(group.getValue());
            rolPermData.add(groupProperty);

            for (Permission permission : group.getChildren()) {
                DealerRolePermissionGroupedProperty property = new DealerRolePermissionGroupedProperty();
                property.setPermission(permission);
                property.setPermissionText(permission.getValue());

                // Every permission row gets an entry for every listed role, true or false, so
                // later lookups by role id find a value.
                for (DealerRole role : roleList) {
                    // The stored string is split, so only whole permission names match.
                    property.getRoleAccessMap().put(role.getId(), role.getPermissions() != null && Arrays.asList(role.getPermissions().split(Pattern.quote(String.valueOf(Permission.SPLIT_KEY)))).contains(permission.name()));
                }

                rolPermData.add(property);
            }
        }

        // roleTable gets a new list here, unlike the private overload, which fills the caller's
        // list in place.
        roleTable.setItems(FXCollections.observableArrayList(rolPermData));
    }

    /**
     * Fills the given list in place, so tables already bound to it update. The name matching
     * is the same as above.
     */
    private void refreshTableData(ObservableList<DealerRolePermissionGroupedProperty> dataList) {
        // Clearing first keeps a reused list from gaining a second copy of every row.
        dataList.clear();
        List<DealerRole> roleList = dealerRoleService.list();
        List<DealerRolePermissionGroupedProperty> rolPermData = new ArrayList<>();

        for (Permission.Group group : Permission.Group.values()) {
            DealerRolePermissionGroupedProperty groupProperty = new DealerRolePermissionGroupedProperty();
            groupProperty.setIsGroup(true);
            groupProperty.setPermissionText(group.getValue());
            rolPermData.add(groupProperty);

            for (Permission permission : group.getChildren()) {
                DealerRolePermissionGroupedProperty property = new DealerRolePermissionGroupedProperty();
                property.setPermission(permission);
                property.setPermissionText(permission.getValue());

                for (DealerRole role : roleList) {
                    // Pattern.quote makes the separator literal, since String.split takes a regex.
                    // A null permission string gives false for every row.
                    property.getRoleAccessMap().put(role.getId(), role.getPermissions() != null && Arrays.asList(role.getPermissions().split(Pattern.quote(String.valueOf(Permission.SPLIT_KEY)))).contains(permission.name()));
                }

                rolPermData.add(property);
            }
        }

        // A single addAll fires one list change to every table bound to this list.
        dataList.addAll(rolPermData);
    }
}
