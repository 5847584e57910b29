/*
 * Runs a JavaFX form that creates a new dealer client or edits a saved one. The constructor loads
 * the FXML layout. onCreate wires listeners that copy every control edit into the client held in
 * dealerClientProperty and re-check whether Save may be enabled. onStart fills the series and
 * region trees, then either loads a client by the "account" id or makes a blank one. Setting
 * dealerClientProperty makes setValues fill the controls. Save runs saveOrUpdate: a version check,
 * currency rates, a uniqueness check on the printable name, then insert or edit, then the discount
 * card step. The listeners call dealerClientProperty.get() with no null check, so edits must only
 * arrive after a client has been set.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.DiscountCardProperty;
import uz.akfadealer.desktop.app.property.RegionProperty;
import uz.akfadealer.desktop.app.property.SeriesProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.RegionService;
import uz.akfadealer.desktop.app.service.SeriesService;
import uz.akfadealer.desktop.app.service.UpdatingService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.RegexUtil;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.MaskField;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class DealerClientAddController extends NavigateScreen.Screen {
    /**
     * Each screen instance creates its own service objects.
     */
    private DealerClientService dealerClientService = new DealerClientService();
    private SeriesService seriesService = new SeriesService();
    private RegionService regionService = new RegionService();
    private CurrencyService currencyService = new CurrencyService();

    @FXML
    private Label lbTitle;
    @FXML
    private TextField txtFirstName, txtLastName, txtPatronymic;
    @FXML
    private MaskField txtPassportSeries, txtPassportNumber;
    @FXML
    private TextField txtName;
    @FXML
    private DatePicker dpBirthDay;
    @FXML
    private MaskField txtPhone;
    @FXML
    private TextField txtOpeningBalance;
    @FXML
    private ComboBox<DealerClient.AccountType> cbAccountType;
    @FXML
    private ComboBox<CurrencyProperty> cbCurrency;
    @FXML
    private TextArea txtInfo;
    @FXML
    private TreeView<RegionProperty> tvRegion;
    @FXML
    private TreeView<SeriesProperty> tvClientSeries;
    @FXML
    private TextField txtCompanyName;
    @FXML
    private CheckBox chBranch, chActive, cbClientType;
    @FXML
    private VBox vbDiscountCard, vbClientType;
    @FXML
    private TextField txtDiscountCard;
    @FXML
    private ProgressIndicator piDiscardStatus;
    @FXML
    private Button btnSave, btnCancel;
    @FXML
    private Label lbDiscardStatus;
    @FXML
    private VBox vbQRCode;
    @FXML
    private ImageView ivQRCode;
    @FXML
    private Button btnOpenSyncPage;

    /**
     * Shared model of the form: control listeners write into the client it holds, and putting a
     * new client into it refills the controls through setValues.
     */
    private ObjectProperty<DealerClientProperty> dealerClientProperty = new SimpleObjectProperty<>();
    private ObjectProperty<Date> birthDay = new SimpleObjectProperty<>();
    private ObjectProperty<RegionProperty> selectedRegion = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClient.AccountType> selectedAccountType = new SimpleObjectProperty<>();
    /**
     * Mirrors the currency combo; saveOrUpdate reads its sid to look up the exchange rate.
     */
    private ObjectProperty<CurrencyProperty> selectedCurrency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrencyProperty = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> altCurrencyValue = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> openingBalance = new SimpleObjectProperty<>();
    /**
     * Pending discount card typed by the user; it is null when the text is blank or the VIP box is
     * unchecked.
     */
    private ObjectProperty<DiscountCardProperty> discountCard = new SimpleObjectProperty<>();

    public DealerClientAddController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/dealer_client_add.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        // A null client is ignored. For a real client, each control that setValues changes fires
        // its own listener, which writes the same value back into the client and re-checks Save.
        dealerClientProperty.addListener((ChangeListener<DealerClientProperty>) (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                setValues(newValue);
            }
        });
        // Converts the picked LocalDate to a Date through DateUtil; clearing the picker stores a
        // null birthday.
        dpBirthDay.valueProperty().addListener((ChangeListener<LocalDate>) (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                dealerClientProperty.get().setBirthday(DateUtil.fromLocale(newValue));
            } else {
                dealerClientProperty.get().setBirthday(null);
            }
        });
        tvRegion.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the selection, or picking a node whose sid is 0, stores no region on the
            // client.
            if (newValue != null && newValue.getValue().getSid() != 0L) {
                dealerClientProperty.get().setRegion(newValue.getValue());
            } else
                dealerClientProperty.get().setRegion(null);

            updateSaveButton();
        });
        btnSave.setOnAction(event -> saveOrUpdate());
        btnCancel.setOnAction(event -> finish());
        cbAccountType.setCellFactory(param -> new MyComboBoxItem<>());
        cbAccountType.setConverter(new MyComboBoxConverter<>());
        cbAccountType.setButtonCell(new MyComboBoxItem<>());
        // Only DEBITOR and CREDITOR are offered, and the combo is disabled, so the account type
        // only changes through setValues or the value passed in the intent.
        cbAccountType.setItems(FXCollections.observableArrayList(DealerClient.AccountType.DEBITOR, DealerClient.AccountType.CREDITOR));
        cbAccountType.setDisable(true);
        cbCurrency.setCellFactory(param -> new MyComboBoxItem<>());
        cbCurrency.setConverter(new MyComboBoxConverter<>());
        cbCurrency.setButtonCell(new MyComboBoxItem<>());
        // The currency list is loaded once, when the screen is created.
        cbCurrency.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));
        cbCurrency.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedCurrency.setValue(newValue);
            dealerClientProperty.get().setCurrency(newValue);
            updateSaveButton();
        });

        txtOpeningBalance.textProperty().addListener((observable, oldValue, newValue) -> {
            // The value is stored only when RegexUtil.matches accepts the new text against
            // DECIMAL_WITH_MINUS; empty text stores null, and accepted text such as "12.50"
            // becomes BigDecimal 12.50. Save is re-checked either way.
            boolean match = RegexUtil.matches(oldValue, newValue, RegexUtil.DECIMAL_WITH_MINUS, txtOpeningBalance);
            if (match) {
                dealerClientProperty.get().setOpeningBalance(!newValue.isEmpty() ? new BigDecimal(newValue) : null);
            }
            updateSaveButton();
        });
        // checkForChangeAccountType may put the old selection back, which fires this listener
        // again with the values swapped. Choosing DEBITOR shows the client-type box with a
        // spinning progress indicator, since a negative progress is indeterminate. Both branches
        // uncheck the VIP box, so setValues must pick the account type before it sets the VIP box.
        cbAccountType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            checkForChangeAccountType(oldValue, newValue);
            if (newValue != null && newValue == DealerClient.AccountType.DEBITOR) {
                vbClientType.setVisible(true);
                piDiscardStatus.setProgress(-1);
                cbClientType.setSelected(false);
            } else {
                vbClientType.setVisible(false);
                cbClientType.setSelected(false);
            }
        });
        // Besides storing the first name, this rebuilds the automatic printable name from the old
        // and new first name, using the current phone text as the phone.
        txtFirstName.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setFirstName(newValue);
            updateSaveButton();
            updatePrintableName(oldValue, newValue, txtPhone.getText(), null);
        });
        txtLastName.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setLastName(newValue);
            updateSaveButton();
        });
        txtPatronymic.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPatronymic(newValue);
            updateSaveButton();
        });
        txtPassportSeries.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPassportSeries(newValue);
            updateSaveButton();
        });
        txtPassportNumber.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPassportNumber(newValue);
            updateSaveButton();
        });
        // Mirrors the first-name case: the printable name is rebuilt from the current first name
        // and the old and new phone.
        txtPhone.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPhone(newValue);
            updateSaveButton();
            updatePrintableName(txtFirstName.getText(), null, oldValue, newValue);
        });
        txtInfo.textProperty().addListener((observable, oldValue, newValue) -> dealerClientProperty.get().setInfo(newValue));
        // A printable name typed by hand is stored too; saveOrUpdate uses this value for its
        // uniqueness check.
        txtName.textProperty().addListener((observable, oldValue, newValue) -> {
            dealerClientProperty.get().setPrintableName(newValue);
            updateSaveButton();
        });
        txtCompanyName.textProperty().addListener((move, oldValue, newValue) -> {
            dealerClientProperty.get().setCompanyName(newValue);
        });
        chBranch.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                dealerClientProperty.get().setBranch(true);
            } else {
                dealerClientProperty.get().setBranch(false);
            }
        });
        chActive.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                dealerClientProperty.get().setStatus(EntityStatus.ACTIVE);
            } else {
                dealerClientProperty.get().setStatus(EntityStatus.PASSIVE);
            }
        });
        // Checking the box makes the client VIP and shows the card box. Unchecking makes it PLAIN
        // and empties the card text, which fires the card listener, and also drops the pending
        // card directly.
        cbClientType.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                dealerClientProperty.get().setType(DealerClient.Type.VIP);
                vbDiscountCard.setVisible(true);
            } else {
                dealerClientProperty.get().setType(DealerClient.Type.PLAIN);
                vbDiscountCard.setVisible(false);
                txtDiscountCard.setText("");
                discountCard.setValue(null);
            }
        });
        // The typed number is the pending discount card that Save stores.
        txtDiscountCard.textProperty().addListener((observable, oldValue, newValue) -> {
            // A new card object is built on every change; blank text yields null, so saveOrUpdate
            // skips the card step.
            DiscountCardProperty card = new DiscountCardProperty();
            card.setNumberCard(newValue);
            discountCard.setValue(StringUtil.isNullEmpty(newValue) ? null : card);
        });
        lbDiscardStatus.setText("");
        // Checkbox cells let the user tick series; updateSeries later reads the selected state of
        // each CheckBoxTreeItem.
        tvClientSeries.setCellFactory(param -> new CheckBoxTreeCell<>());
    }

    /**
     * A new client (id 0 or less) takes the type at once. For a saved client, a real change asks
     * the service for three counts: active invoices, active to-payments and active from-payments.
     * Any non-zero count adds a line to the alert, shows it, and selects the old type again. For
     * example, counts {2,0,1} list the invoice and from-payment lines. The re-selection does not
     * check again, because the stored type still equals the old one. If the service does not
     * return exactly three counts, the type is left as it was. Save is re-checked at the end.
     */
    private void checkForChangeAccountType(DealerClient.AccountType oldValue, DealerClient.AccountType newValue) {
        if (dealerClientProperty.get().getId() > 0) {
            if (dealerClientProperty.get().getAccountType() != newValue) {
                long[] checker = dealerClientService.checkForDeleteOrChangeAccountType(dealerClientProperty.get());
                if (checker.length == 3) {
                    boolean canDelete = true;
                    String error = StringConfig.getValue("dealerClient.has-active") + "\n";
                    if (checker[0] != 0) {
                        error += StringConfig.formatValue("dealerClient.has-active-invoice", checker[0]) + "\n";
                        canDelete = false;
                    }
                    if (checker[1] != 0) {
                        error += StringConfig.formatValue("dealerClient.has-active-to-payment", checker[1]) + "\n";
                        canDelete = false;
                    }
                    if (checker[2] != 0) {
                        error += StringConfig.formatValue("dealerClient.has-active-from-payment", checker[2]) + "\n";
                        canDelete = false;
                    }
                    if (!canDelete) {
                        Message.alert(error);
                        cbAccountType.getSelectionModel().select(oldValue);
                        return;
                    }
                    dealerClientProperty.get().setAccountType(newValue);
                }
            }
        } else {
            dealerClientProperty.get().setAccountType(newValue);
        }
        updateSaveButton();
    }


    /**
     * Update printableName (!IMPORTANT !Only for insert new one)!
     *
     * @param oldFirstName : event oldValue.
     * @param newFirstName : event newValue.
     * @param oldPhone     : event oldValue.
     * @param newPhone     : event newValue.
     */
    private void updatePrintableName(String oldFirstName, String newFirstName,
                                     String oldPhone, String newPhone) {
        // Saved clients keep their printable name. Nothing happens when the first name is empty
        // both before and after the change.
        if (dealerClientProperty.get().getId() > 0) return;
        if ((oldFirstName == null || oldFirstName.isEmpty()) && (newFirstName == null || newFirstName.isEmpty()))
            return;
        // A missing old phone becomes an empty string, so the old automatic name for "Ali" reads
        // "Ali ()".
        if (oldPhone == null) oldPhone = "";
        // The name the form would have generated from the old values is rebuilt so the code can
        // tell whether the user has overwritten it.
        String printableName = oldFirstName + " (" + oldPhone + ")";
        String inPrintableName = txtName.getText();
        // The name is replaced only if the field is empty or still holds the old automatic name.
        // For example, with "Al (123)" in the field, typing "Ali" gives "Ali (123)", while a
        // hand-typed name is left alone.
        if (inPrintableName == null || inPrintableName.isEmpty() || printableName.equals(inPrintableName)) {
            String newPrintableName = (newFirstName != null ? newFirstName : oldFirstName) + " ("
                    + (newPhone != null ? newPhone : oldPhone) + ")";
            txtName.setText(newPrintableName);
        }
    }

    /**
     * When the dealer's recorded app version compares as greater than the local "app-version", the
     * user is told, the update screen opens, and nothing is saved.
     */
    private void saveOrUpdate() {
        if (AppManager.getInstance().getDealer().getAppVersion() != null &&
                UpdatingService.compareVersions(AppManager.getInstance().getDealer().getAppVersion(), Launch.properties.getStr("app-version")) > 0) {
            Message.confirm(StringConfig.getValue("label.appversion.error"));
            AppController.getInstance().updateController();
            return;
        }
        DealerClientProperty clientProperty = dealerClientProperty.get();
        // Uses today's latest rate for the selected currency. If the client's currency is the
        // rate's from-currency, the currency value is 1, the alt value is the rate, and the alt
        // currency is the to-currency. Otherwise the two values swap and the alt currency is the
        // from-currency. For example, with a rate of 12000 from A to B, a client in A gets 1 and
        // 12000 with alt B, and a client in B gets 12000 and 1 with alt A.
        CurrencyRateProperty currencyRate = currencyService.getLastCurrencyRate(new Date(), selectedCurrency.get().getSid());
        CurrencyProperty altCurrencyDto = new CurrencyProperty();
        if (Objects.equals(clientProperty.getCurrency().getSid(), currencyRate.getFromCurrency().getSid())) {
            clientProperty.setCurrencyVal(BigDecimal.ONE);
            clientProperty.setAltCurrencyVal(currencyRate.getRate());
            altCurrencyDto.setSid(currencyRate.getToCurrency().getSid());
            clientProperty.setAltCurrency(altCurrencyDto);
        } else {
            clientProperty.setCurrencyVal(currencyRate.getRate());
            clientProperty.setAltCurrencyVal(BigDecimal.ONE);
            altCurrencyDto.setSid(currencyRate.getFromCurrency().getSid());
            clientProperty.setAltCurrency(altCurrencyDto);
        }
        if (clientProperty != null) {
            boolean isInsert = false;
            updateSeries(clientProperty);
            // Clients are looked up by printable name. Any match blocks a new client. A saved
            // client is blocked only if a match has another id: editing id 7, a result of [7]
            // passes, while [7, 9] is refused.
            List<DealerClientProperty> existDealerClient = dealerClientService.find(clientProperty.getPrintableName());
            if (existDealerClient != null && existDealerClient.size() > 0) { //*** When client is not uniq!
                if (clientProperty.getId() <= 0 ||
                        existDealerClient.stream().anyMatch(c -> c.getId() != clientProperty.getId())) {
                    Note.alert(StringConfig.getValue("err.dealerClient.usedFields"));
                    return;
                }
            }
            // A new client is always inserted as PLAIN. The returned id is set on it and it is
            // handed back as responseData. isInsert stops the plain edit below from running a
            // second time; a typed card still leads to an edit with the new id.
            if (clientProperty.getId() <= 0) { //new one
                clientProperty.setType(DealerClient.Type.PLAIN);
                Long id = dealerClientService.insert(clientProperty);
                if (id != null) {
                    isInsert = true;
                    clientProperty.setId(id);
                    Note.info(StringConfig.getValue("text.client.created"));
                    Bundle bundle = new Bundle();
                    bundle.put("responseData", clientProperty);
                    setResult(bundle);
                    finish(0);
                } else {
                    Note.alert(StringConfig.getValue("err.db.insert"));
                }
            }
            // The card is applied only when a number is pending and the card field is enabled.
            // setValues disables that field for clients already VIP, so their stored card is not
            // sent again. Only the card number from the built object ends up on the client, which
            // then becomes VIP.
            if (discountCard.get() != null && !txtDiscountCard.isDisable()) {
                DiscountCardProperty discount = new DiscountCardProperty();
                discount.setDealer(AppManager.getInstance().getDealer().toEntity(false, false));
                discount.setDealerClient(clientProperty.toEntity());
                discount.setNumberCard(discountCard.get().getNumberCard());
                clientProperty.setType(DealerClient.Type.VIP);
                clientProperty.setDiscountCard(discount.getNumberCard());
                editClient(clientProperty, StringConfig.getValue("text.client.updated"));
            } else if (!isInsert) {
                if (StringUtil.isNullEmpty(clientProperty.getDiscountCard())) {
                    clientProperty.setType(DealerClient.Type.PLAIN);
                }
                editClient(clientProperty, StringConfig.getValue("text.client.updated"));
            }
        }
    }

    /**
     * On success, shows the given message, returns the client as responseData and closes the
     * screen; on failure, shows an alert and keeps the form open.
     */
    private void editClient(DealerClientProperty clientProperty, String info) {
        if (dealerClientService.edit(clientProperty)) {
            Note.info(info);
            Bundle bundle = new Bundle();
            bundle.put("responseData", clientProperty);
            setResult(bundle);
            finish(0);
        } else {
            Note.alert(StringConfig.getValue("err.db.saveOrUpdate"));
        }
    }

    /**
     * When the tree is empty, seriesSids is left unchanged. Otherwise the selected sids are
     * gathered as ",a,b", and ",0," is removed: a selected root with sid 0 and children 3 and 5
     * gives ",0,3,5", which becomes "3,5". Without the root the result stays ",3,5", which
     * selectSeries can still read.
     */
    private void updateSeries(DealerClientProperty clientProperty) {
        if (tvClientSeries.getRoot() == null || tvClientSeries.getRoot().getChildren().isEmpty()) {
            return;
        }
        String seriesSids = series("", (CheckBoxTreeItem<SeriesProperty>) tvClientSeries.getRoot());
        if (seriesSids.contains(",0,")) {
            seriesSids = seriesSids.replaceAll(",0,", "");
        }
        clientProperty.setSeriesSids(seriesSids);
    }

    /**
     * Walks the tree root first and appends "," plus the sid of each selected node. Children that
     * are not CheckBoxTreeItem are skipped together with everything below them.
     */
    private String series(String seriesSids, CheckBoxTreeItem<SeriesProperty> treeItem) {
        if (treeItem == null){
            return seriesSids;
        }
        if (treeItem.isSelected()) {
            seriesSids += "," + treeItem.getValue().getSid();
        }
        for (TreeItem<SeriesProperty> child : treeItem.getChildren()) {
            if (child instanceof CheckBoxTreeItem) {
                seriesSids = series(seriesSids, (CheckBoxTreeItem<SeriesProperty>) child);
            }
        }
        return seriesSids;
    }

    /**
     * The order of the calls matters. The trees must already be filled by onStart so that region
     * and series can be found. The account type is selected before the VIP box so that the
     * account-type listener's reset cannot undo a VIP selection.
     */
    private void setValues(DealerClientProperty client) {
        txtFirstName.setText(client.getFirstName());
        txtLastName.setText(client.getLastName());
        txtPatronymic.setText(client.getPatronymic());
        txtPassportSeries.setText(client.getPassportSeries());
        txtPassportNumber.setText(client.getPassportNumber());
        txtName.setText(client.getPrintableName());
        txtInfo.setText(client.getInfo());
        // A null phone leaves the field as clear() left it, which is empty.
        if (client.getPhone() != null) {
            txtPhone.setText(client.getPhone());
        }
        // A missing opening balance is shown as "0.0", and a missing account type falls back to
        // DEBITOR.
        txtOpeningBalance.setText(client.getOpeningBalance() == null ? "0.0" : client.getOpeningBalance().toString());
        dpBirthDay.setValue(DateUtil.toLocale(client.getBirthday()));
        cbAccountType.getSelectionModel().select(client.getAccountType() != null ? client.getAccountType() : DealerClient.AccountType.DEBITOR);
        cbCurrency.getSelectionModel().select(client.getCurrency());
        selectRegion(client.getRegion(), tvRegion.getRoot());
        selectSeries(client.getSeriesSids());
        txtCompanyName.setText(client.getCompanyName());
        if (client.isBranch()) {
            chBranch.setSelected(true);
        } else {
            chBranch.setSelected(false);
        }
        if (client.getStatus() == EntityStatus.PASSIVE) {
            chActive.setSelected(false);
        } else {
            chActive.setSelected(true);
        }
        // A VIP client's checkbox and card field are locked. The stored card is shown with the
        // progress indicator full. Filling the disabled field still sets the pending card, but
        // saveOrUpdate ignores it because the field is disabled.
        if (client.getType() == DealerClient.Type.VIP) {
            cbClientType.setSelected(true);
            cbClientType.setDisable(true);
            txtDiscountCard.setDisable(true);
            txtDiscountCard.setText(client.getDiscountCard());
            piDiscardStatus.setVisible(true);
            piDiscardStatus.setProgress(1.0);
        } else {
            cbClientType.setSelected(false);
            cbClientType.setDisable(false);
            txtDiscountCard.setDisable(false);
            txtDiscountCard.setText("");
        }
    }

    /**
     * Splits the stored list on commas and ignores blank pieces, so a leading comma as in ",3,5"
     * is harmless. Each sid is searched through the whole series tree.
     */
    private void selectSeries(String seriesSids) {
        if (seriesSids == null || seriesSids.isEmpty()) return;
        String[] sids = seriesSids.trim().split(",");
        for (String sid : sids) {
            if (!sid.trim().isEmpty())
                selectSeries(Long.valueOf(sid), (CheckBoxTreeItem<SeriesProperty>) tvClientSeries.getRoot());
        }
    }

    /**
     * Marks every node whose sid matches as selected and keeps searching below it; only
     * CheckBoxTreeItem children are visited.
     */
    private void selectSeries(Long sid, CheckBoxTreeItem<SeriesProperty> treeItem) {
        if (treeItem == null || treeItem.getValue() == null) return;
        if (treeItem.getValue().getSid() == sid) {
            treeItem.setSelected(true);
        }
        for (TreeItem<SeriesProperty> child : treeItem.getChildren()) {
            if (child instanceof CheckBoxTreeItem)
                selectSeries(sid, (CheckBoxTreeItem<SeriesProperty>) child);
        }
    }

    /**
     * Searches depth first and selects the first node whose sid matches, which fires the region
     * listener. It returns true as soon as a match is found, so the search stops. A null region or
     * tree returns false and changes no selection.
     */
    private boolean selectRegion(RegionProperty region, TreeItem<RegionProperty> treeItem) {
        if (treeItem == null || region == null) return false;
        if (treeItem.getValue().getSid() == region.getSid()) {
            tvRegion.getSelectionModel().select(treeItem);
            return true;
        }
        for (TreeItem<RegionProperty> child : treeItem.getChildren()) {
            if (selectRegion(region, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Save is enabled only while populate() on the current client reports true.
     */
    private void updateSaveButton() {
        if (dealerClientProperty.get().populate().get()) {
            btnSave.setDisable(false);
        } else btnSave.setDisable(true);
    }

    /**
     * Runs each time the screen starts: it resets the visible state and reloads both trees before
     * any client is set, so that setValues can find nodes in them.
     */
    @Override
    public void onStart() {
        clear();
        tvClientSeries.setRoot(seriesService.treeItems());
        tvRegion.setRoot(regionService.treeItems());
        // With "account" in the bundle, the client is loaded for editing, and a missing client
        // closes the screen. "checkedType" marks the client IN_PROCESS. A saved client cannot
        // change its opening balance or currency.
        if (getIntent().getBundle().has("account")) {
            DealerClientProperty property = dealerClientService.getClient(getIntent().getBundle().getLong("account"));
            if (property != null) {
                if (getIntent().getBundle().has("checkedType")) {
                    property.setCheckedType(DealerClient.CheckedType.IN_PROCESS);
                }
                dealerClientProperty.setValue(property);
                lbTitle.setText(StringConfig.getValue("dealerClient.title.edit"));
                txtOpeningBalance.setDisable(property.getId() != 0);
                cbCurrency.setDisable(property.getId() != 0);
                vbQRCode.setVisible(true);
                // The QR code carries the dealer sid and client id joined by "#" and
                // Base64-encoded; dealer 15 and client 42 give "15#42" before encoding.
                String params = String.format("%s#%s", AppManager.getInstance().getDealer().getSid(), property.getId());
                String encodedParams = Base64.getEncoder().encodeToString(params.getBytes());
                ivQRCode.setImage(new Image(dealerClientService.generateQRCode(encodedParams)));
                // The enlarged QR dialog opens only once the client has synced; until then the
                // sync button is shown and opens the sync screen.
                ivQRCode.setOnMouseClicked(event -> {
                    if (property.isHasSynced()) {
                        Dialog.messageQRCode(new ImageView(ivQRCode.getImage()));
                    }
                });
                if (!property.isHasSynced()) {
                    btnOpenSyncPage.setVisible(true);
                    btnOpenSyncPage.setOnAction(event -> {
                        AppController.getInstance().syncController();
                    });
                } else {
                    btnOpenSyncPage.setVisible(false);
                }
            } else {
                finish();
            }
        } else {
            // A new client starts blank, can take a preset account type from the intent, and has
            // the balance and currency controls enabled.
            lbTitle.setText(StringConfig.getValue("dealerClient.title.create"));
            DealerClientProperty property = new DealerClientProperty();
            if (getIntent().getBundle().has("accountType")) {
                property.setAccountType((DealerClient.AccountType) getIntent().getBundle().get("accountType"));
            }
            txtOpeningBalance.setDisable(false);
            cbCurrency.setDisable(false);
            dealerClientProperty.setValue(property);
        }

    }

    /**
     * Hides the card box and status indicator and empties the phone; the other controls are
     * refilled by setValues.
     */
    private void clear() {
        vbDiscountCard.setVisible(false);
        piDiscardStatus.setVisible(false);
        txtPhone.clear();
    }

    /**
     * Nothing happens on resume, pause or dispose; all state is rebuilt in onStart.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onDispose() {
    }
}
