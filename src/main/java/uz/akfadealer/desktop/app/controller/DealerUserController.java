/*
 * Backs a JavaFX screen that lists dealer users in a paged table and lets the user create, edit
 * and delete them through a form on the same pane. The constructor loads the FXML with this object
 * as both root and controller, so the annotated fields are injected and initialize builds the
 * table. The table view and the form are toggled by config, which hides both, and then by
 * tableScreen or formScreen, which show one. The add and edit actions set the shared isEditForm
 * flag and idDealerUser, and save reads both to choose between insert and edit.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.property.DealerRoleProperty;
import uz.akfadealer.desktop.app.property.DealerUserProperty;
import uz.akfadealer.desktop.app.service.DealerRoleService;
import uz.akfadealer.desktop.app.service.DealerUserService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.Combo;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Encryption;
import uz.akfadealer.desktop.common.util.Field;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.MyCheckComboBox;
import uz.akfadealer.desktop.common.widgets.TablePagination;

public class DealerUserController extends AnchorPane {
    private DealerUserService dealerUserService = new DealerUserService();
    private DealerRoleService dealerRoleService = new DealerRoleService();
    /**
     * Id of the user being edited. Zero means the form creates a new user. config resets it to
     * zero each time the screen switches.
     */
    private long idDealerUser = 0;

    @FXML private Label lbTitle;
    @FXML private TextField txtSearch;
    @FXML private HBox actionToolbar;
    @FXML private GridPane formScreen;
    @FXML private TextField txtName;
    @FXML private ComboBox<String> cbStatus;
    @FXML private TextField txtLogin;
    @FXML private Label lbPassword;
    @FXML private PasswordField txtPassword;
    @FXML private TextArea txtInfo;
    @FXML private MyCheckComboBox<DealerRole> cbRole;
    @FXML private AnchorPane tableScreen;
    @FXML private StackPane spDealerUser;
    /**
     * Built in code by tables() rather than injected from FXML, then placed inside spDealerUser.
     */
    private TablePagination<DealerUserProperty> tbDealerUser;

    /**
     * True when the form was opened for an existing user. In that mode the password may be left
     * blank.
     */
    private boolean isEditForm;

    public DealerUserController() {
        try {
            FXMLLoader fxml = new FXMLLoader(
                    getClass().getResource("/view/dealer_user.fxml"),
                    StringConfig.getPropertiesFromResource());
            // Making this object the root and the controller lets the FXML fields bind here;
            // load() then calls initialize().
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // On a load failure only an error message is shown, and the @FXML fields stay unset.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    public void initialize() {
        // Must run before the next line, which adds the table this call creates.
        tables();
        spDealerUser.getChildren().addAll(tbDealerUser);
        // Starts on the list screen. Passing false skips a reload here.
        tableScreen(false);
        cbRole.createConverter();
    }

    @FXML
    void filterAction(ActionEvent event) {
        // reload() asks getParam() again, so the current search text becomes the filter.
        tbDealerUser.reload();
    }

    @FXML
    void clearAction(ActionEvent event) {
        txtSearch.setText("");
        tbDealerUser.reload();
    }

    @FXML
    void addAction(ActionEvent event) {
        isEditForm = false;
        formScreen();
    }

    @FXML
    void editAction(ActionEvent event) {
        try {
            // When no row is selected this is null, the form is not opened, and the next getName
            // call throws. The catch below turns that into an error message.
            DealerUserProperty dealerUser = tbDealerUser.getSelectionModel().getSelectedItem();
            if (dealerUser != null) {
                isEditForm = true;
                // Runs before the fields are filled because formScreen clears them, reloads the
                // role items and, through config, resets idDealerUser to zero.
                formScreen();
            }
            txtName.setText(dealerUser.getName());
            txtLogin.setText(dealerUser.getLogin());
            txtPassword.setText("");
            txtInfo.setText(dealerUser.getInfo());
            if (dealerUser.getRoles() != null) {
                // Roles are matched by id because the combo items are fresh objects fetched by
                // combos(), not the ones held by the row.
                for (DealerRoleProperty userRole : dealerUser.getRoles()) {
                    cbRole.getItems().forEach(role -> {
                        if (role.getId().equals(userRole.getId())) {
                            cbRole.getCheckModel().check(role);
                        }
                    });
                }
            }
            cbStatus.setValue(dealerUser.getStatus().name());
            lbTitle.setText(StringConfig.getValue("dealerUser.title.edit"));
            // Set last, after formScreen's config call has already reset it to zero.
            idDealerUser = dealerUser.getId();
        } catch (NullPointerException ex) {
            Message.error(StringConfig.getValue("err.ui.edit"));
        }
    }

    @FXML
    void deleteAction(ActionEvent event) {
        try {
            DealerUserProperty dealerUser = tbDealerUser.getSelectionModel().getSelectedItem();
            // A null selection throws on getName and is reported by the catch; nothing is deleted.
            Dialog.Answer response = Message.confirm(StringConfig.getValue("dealerUser.delete") + " " + dealerUser.getName() + " ?");
            if (response == Dialog.Answer.YES) {
                dealerUserService.delete(dealerUser.getId());
                tbDealerUser.reload();
            }
        } catch (NullPointerException ex) {
            Message.error(StringConfig.getValue("err.ui.delete"));
        }
    }

    void formScreen() {
        // Always sets the create title; editAction overwrites it afterwards for edits.
        config(StringConfig.getValue("dealerUser.title.create"));
        Modul.visualization(true, formScreen);
        if (isEditForm) {
            // In edit mode the password label loses the required style and reads as a new-password
            // field.
            lbPassword.getStyleClass().removeAll("lb-info-requerido");
            lbPassword.setText(StringConfig.getValue("dealerUser.newPassword"));
        } else {
            lbPassword.getStyleClass().add("lb-info-requerido");
            lbPassword.setText(StringConfig.getValue("label.password"));
        }
        formClear();
        combos();
    }

    void tableScreen(boolean refresh) {
        config(StringConfig.getValue("dealerUser.title.list"));
        Modul.visualization(true, tableScreen, actionToolbar);
        if (refresh) {
            tbDealerUser.reload();
        }
    }

    @FXML
    void save(ActionEvent event) {
        // The password is required only when creating a user.
        boolean empty = isEditForm ? Field.anyEmpty(txtName, txtLogin)
                                   : Field.anyEmpty(txtName, txtLogin, txtPassword);
        String name = txtName.getText();
        // All spaces are stripped from the login, so " jo hn " becomes "john".
        String login = txtLogin.getText().replaceAll(" ", "").trim();
        String password = txtPassword.getText().trim();
        String info = txtInfo.getText();
        List<DealerRole> roles = cbRole.getCheckModel().getCheckedItems();
        // Null when no status is chosen, which blocks saving below.
        EntityStatus status = cbStatus.getValue() != null ? EntityStatus.valueOf(cbStatus.getValue()) : null;

        // roles is only checked for null, so a selection with no checked roles still passes this
        // test.
        if (!empty && roles != null && status != null) {
            // When the service reports a match for this id and login, an alert is shown and
            // nothing is saved.
            if (dealerUserService.isUser(idDealerUser, login)) {
                Note.alert(StringConfig.getValue("dealerUser.isUser"));
            } else {
                DealerUser dealerUser = new DealerUser();
                dealerUser.setId(idDealerUser);
                dealerUser.setName(name);
                dealerUser.setLogin(login);
                // On edit a blank password leaves pass unset on the entity; on create the anyEmpty
                // check above requires one.
                if (!password.isEmpty()) {
                    dealerUser.setPass(Encryption.convert(password));
                }
                dealerUser.setInfo(info);
                dealerUser.setRoles(roles);
                dealerUser.setStatus(status);
                // A zero id means the form was opened by addAction, so a new record is inserted.
                if (idDealerUser == 0) {
                    dealerUserService.insert(dealerUser);
                    Note.info(StringConfig.getValue("text.created"));
                } else {
                    dealerUserService.edit(dealerUser);
                    Note.info(StringConfig.getValue("text.updated"));
                }
                // Goes back to the list with a reload; tableScreen's config call also resets
                // idDealerUser to zero.
                tableScreen(true);
            }
        } else {
            Note.alert(StringConfig.getValue("empty.fields"));
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        // Discards the form and returns to the reloaded list without saving anything.
        tableScreen(true);
    }

    /**
     * Helper methods region
     */
    private void config(String screenTitle) {
        lbTitle.setText(screenTitle);
        // Hides all three areas. The caller then shows the one it needs.
        Modul.visualization(false, formScreen, tableScreen, actionToolbar);
        // Clears the edit target so the next form defaults to creating a user.
        idDealerUser = 0;
    }

    private void tables() {
        // Anonymous subclass: getParam and getData are called for each page load, and they read
        // the live search text and the service.
        tbDealerUser = new TablePagination<DealerUserProperty>(tableViewDealerUser()) {
            @Override protected Map<String, Object> getParam() {
                Map<String, Object> param = new HashMap<>();
                // The search box text is sent under the "name" key.
                param.put("name", txtSearch.getText());
                return param;
            }
            @Override protected DataGrid<DealerUserProperty> getData(Map<String, Object> param, int page, int rows) {
                return dealerUserService.datagrid(param, page, rows);
            }
        };
    }

    private TableView<DealerUserProperty> tableViewDealerUser() {
        TableView<DealerUserProperty> table = new TableView<>();
        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<DealerUserProperty, Long>("id"));

        TableColumn colName = new TableColumn(StringConfig.getValue("label.name"));
        colName.setCellValueFactory(new PropertyValueFactory<DealerUserProperty, String>("name"));

        TableColumn colLogin = new TableColumn(StringConfig.getValue("label.login"));
        colLogin.setCellValueFactory(new PropertyValueFactory<DealerUserProperty, String>("login"));

        TableColumn<DealerUserProperty, String> colStatus = new TableColumn<>(StringConfig.getValue("label.status"));
        // A row with no status yields a null value, so the cell stays empty. Otherwise it shows
        // the status title.
        colStatus.setCellValueFactory(param -> {
            return ((DealerUserProperty)param.getValue()).getStatus() != null
                    ? new SimpleStringProperty(((DealerUserProperty)param.getValue()).getStatus().getTitle())
                    : null;
        });
        TableColumn<DealerUserProperty, String> colRole = new TableColumn<>(StringConfig.getValue("label.role"));
        colRole.setCellValueFactory(param -> {
            StringBuilder sb = new StringBuilder();
            // Joins the role names with ", " and adds no separator after the last one. Roles A and
            // B give "A, B"; no roles give an empty string.
            if (param.getValue() != null && ((DealerUserProperty)param.getValue()).getRoles() != null) {
                ((DealerUserProperty) param.getValue()).getRoles().forEach(role -> {
                    sb.append(role.getName());
                    // The current role's position is found by indexOf and compared with the last
                    // index to decide whether to add a separator.
                    if (((DealerUserProperty)param.getValue()).getRoles().indexOf(role)
                            != ((DealerUserProperty)param.getValue()).getRoles().size() - 1) {
                        sb.append(", ");
                    }
                });
            }
            return new SimpleStringProperty(sb.toString());
        });

        TableColumn colInfo = new TableColumn(StringConfig.getValue("label.info"));
        colInfo.setCellValueFactory(new PropertyValueFactory<DealerUserProperty, String>("info"));

        table.getColumns().addAll(colId, colName, colLogin, colStatus, colRole, colInfo);
        table.setTableMenuButtonVisible(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Each row handles its own clicks. A double click on a non-empty row opens the edit form
        // for the selected row.
        table.setRowFactory(param -> {
            TableRow<DealerUserProperty> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    // The event is not used by editAction, so null is passed.
                    editAction(null);
                }
            });
            return row;
        });
        return table;
    }

    private void combos() {
        // Roles are fetched again each time the form opens.
        List<DealerRole> listRole = dealerRoleService.list();
        listRole.forEach(role -> {
            // For system roles the stored name is used as a key and replaced by its text from
            // StringConfig.
            if (role.getType().equals(DealerRole.Type.BY_SYSTEM)) {
                role.setName(StringConfig.getValue(role.getName()));
            }
        });
        // The items are cleared first so repeated openings don't add duplicates.
        cbRole.getItems().clear();
        cbRole.getItems().addAll(listRole);

        // The status choices are the enum constant names, which save turns back into values with
        // EntityStatus.valueOf.
        Combo.populate(cbStatus, EntityStatus.ACTIVE.name(), EntityStatus.PASSIVE.name());
    }

    private void formClear() {
        // Empties the text inputs and unchecks every role, so no values from the last form remain.
        Field.clean(txtName, txtLogin, txtPassword);
        Field.clean(txtInfo);
        cbRole.getCheckModel().clearChecks();
    }
}
