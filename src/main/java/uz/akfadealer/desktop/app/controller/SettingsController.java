/*
 * Builds the settings screen and saves each change right away. The constructor loads the FXML with
 * this object as both root and controller. onCreate fills every combo box and makes its value flow
 * into a matching property. onStart clears the gate, selects the values stored in dealer and
 * terminal settings, and then opens the gate. From then on, a change to any gated property calls
 * saveSettings, which writes every setting that currently has a value. onCreate must run before
 * onStart, because onStart matches stored values against the items that onCreate put in the combo
 * boxes.
 */
package uz.akfadealer.desktop.app.controller;

import static uz.akfadealer.common.util.StringUtil.isNullEmpty;
import static uz.akfadealer.desktop.app.entity.Permission.UTILITY_BLOCKING;
import static uz.akfadealer.desktop.app.entity.TdealerSetting.SettingType.*;
import static uz.akfadealer.desktop.common.util.CurrencyUtils.updateDF;
import static uz.akfadealer.desktop.common.util.StringConfig.getPropertiesFromResource;
import static uz.akfadealer.desktop.common.util.StringConfig.getValue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jfoenix.controls.JFXToggleButton;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.TerminalProperty;
import uz.akfadealer.desktop.app.service.BlockingService;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.TerminalService;
import uz.akfadealer.desktop.common.print.InvoicePrintService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;
import uz.akfadealer.desktop.common.widgets.printer.PrintServiceWrapper;

public class SettingsController extends NavigateScreen.Screen {
    @FXML
    private ComboBox<CurrencyProperty> cbMainCurrencyForInvoice, cbMainCurrencyForInvoicePrint;
    @FXML
    private ComboBox<SalesType> cbMainCurrencyForClientDebt;
    @FXML
    private ComboBox<CurrencyRateByDate> cbCurrencyRateByDateForInvoice;
    @FXML
    private ComboBox<PrintServiceWrapper> cbThermalPrinter, cbStandardPrinter;
    @FXML
    private ComboBox<SalesReceiptFormat> cbSalesReceiptFormat;
    @FXML
    private ComboBox<CurrencyRateByDate> cbCurrencyRateByDateForPayment;
    @FXML
    private ComboBox<Integer> cbAmountRoundingScale;
    @FXML
    private ComboBox<RoundingMode> cbAmountRoundingMode;
    @FXML
    private ComboBox<Locale> cbAppLanguage;
    @FXML
    private TabPane tabpane;
    @FXML
    private Tab tabBlockingProgram;
    @FXML
    private ComboBox<TerminalProperty> cbServerComputer;
    @FXML
    private JFXToggleButton toggleCurrencyRateForPrint, toggleBlockProgram;

    /**
     * Turns the chosen sales receipt format into a JSON string before it is stored. Jackson writes
     * an enum as its name in quotes by default.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final CurrencyService currencyService = new CurrencyService();
    private final DealerSettingService dealerSettingService = new DealerSettingService();
    /**
     * A single list instance is shared as the items of both invoice currency combo boxes, so both
     * always offer the same currencies.
     */
    private final ListProperty<CurrencyProperty> currencyList = new SimpleListProperty<>();
    private final BlockingService blockingService = new BlockingService();
    private final TerminalService terminalService = new TerminalService();

    /**
     * Each selected* property mirrors the value of one combo box. The listeners attached at the
     * end of onCreate save settings when these properties change, but only while afterOnStart is
     * true.
     */
    private final ObjectProperty<CurrencyProperty> selectedCurrencyForInvoice = new SimpleObjectProperty<>();
    private final ObjectProperty<CurrencyProperty> selectedCurrencyForInvoicePrint = new SimpleObjectProperty<>();
    private final ObjectProperty<CurrencyRateByDate> selectedCurrencyRateByDateForInvoice = new SimpleObjectProperty<>();
    private final ObjectProperty<PrintServiceWrapper> selectedThermalPrinter = new SimpleObjectProperty<>();
    private final ObjectProperty<PrintServiceWrapper> selectedStandardPrinter = new SimpleObjectProperty<>();
    private final ObjectProperty<SalesReceiptFormat> selectedSalesReceiptFormat = new SimpleObjectProperty<>();
    private final ObjectProperty<CurrencyRateByDate> selectedCurrencyRateByDateForPayment = new SimpleObjectProperty<>();
    private final ObjectProperty<TerminalProperty> selectedTerminalForSynchronize = new SimpleObjectProperty<>();
    private final ObjectProperty<SalesType> selectedMainCurrencyForClientDebt = new SimpleObjectProperty<>();

    /**
     * Gate for auto-saving. It is false while onStart pushes stored values into the combo boxes,
     * so loading does not write them straight back. It becomes true only after every field is
     * filled.
     */
    private final BooleanProperty afterOnStart = new SimpleBooleanProperty(false);
    /**
     * Starts at -1, which is outside the 0..4 range that saveSettings accepts. No scale is saved
     * until a real value has been chosen or loaded.
     */
    private final IntegerProperty amountRoundingScale = new SimpleIntegerProperty(-1);
    private final ObjectProperty<RoundingMode> amountRoundingMode = new SimpleObjectProperty<>();
    private final ObjectProperty<Locale> appLanguage = new SimpleObjectProperty<>();
    private final BooleanProperty currencyRateForPrintEnabled = new SimpleBooleanProperty();
    private final BooleanProperty blockingFlagProperty = new SimpleBooleanProperty();
    private final InvoicePrintService invoicePrintService = new InvoicePrintService();
    private final ListProperty<TerminalProperty> terminalList = new SimpleListProperty<>();

    /**
     * The two choices for which currency rate to use. nameWithLocale returns a localized label for
     * each constant and an empty string for anything else.
     */
    public enum CurrencyRateByDate implements MyComboBoxObject {
        CURRENCY_RATE_TODAY, CURRENCY_RATE_BY_DATE;

        @Override
        public String nameWithLocale() {
            if (this == CURRENCY_RATE_TODAY) return getValue("label.currency-rate.today");
            else if (this == CURRENCY_RATE_BY_DATE) return getValue("label.currency-rate.invoice-date");
            return "";
        }
    }

    /**
     * Only BY_PRODUCT has a label. BY_SALE yields an empty string, and the combo box in onCreate
     * offers only BY_PRODUCT.
     */
    public enum SalesType implements MyComboBoxObject {
        BY_PRODUCT,
        BY_SALE;

        @Override
        public String nameWithLocale() {
            if (this == BY_PRODUCT) return getValue("reportSale.tab.byProduct");
            return "";
        }

    }

    public SettingsController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/settings.fxml"), getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        // Currencies are fetched once here, not in onStart. onStart only selects from this list,
        // matching entries by sid.
        currencyList.setValue(FXCollections.observableArrayList(currencyService.getListCurrency()));
        cbMainCurrencyForInvoice.setCellFactory(param -> new MyComboBoxItem<>());
        cbMainCurrencyForInvoice.setButtonCell(new MyComboBoxItem<>());
        cbMainCurrencyForInvoice.setConverter(new MyComboBoxConverter<>());
        cbMainCurrencyForInvoice.setItems(currencyList.get());
        // Copies the user's choice into selectedCurrencyForInvoice. The save itself happens in
        // that property's own listener, added further down.
        cbMainCurrencyForInvoice.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedCurrencyForInvoice.setValue(newValue);
        });

        cbMainCurrencyForInvoicePrint.setCellFactory(param -> new MyComboBoxItem<>());
        cbMainCurrencyForInvoicePrint.setButtonCell(new MyComboBoxItem<>());
        cbMainCurrencyForInvoicePrint.setConverter(new MyComboBoxConverter<>());
        cbMainCurrencyForInvoicePrint.setItems(currencyList.get());
        cbMainCurrencyForInvoicePrint.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedCurrencyForInvoicePrint.setValue(newValue);
        });

        cbMainCurrencyForClientDebt.setCellFactory(param -> new MyComboBoxItem<>());
        cbMainCurrencyForClientDebt.setButtonCell(new MyComboBoxItem<>());
        // Offers a single item and selects it before the value listener is attached. That first
        // selection therefore does not reach selectedMainCurrencyForClientDebt.
        cbMainCurrencyForClientDebt.setItems(FXCollections.observableArrayList(SalesType.BY_PRODUCT));
        cbMainCurrencyForClientDebt.getSelectionModel().select(SalesType.BY_PRODUCT);
        cbMainCurrencyForClientDebt.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedMainCurrencyForClientDebt.setValue(newValue);
        });

        cbCurrencyRateByDateForInvoice.setCellFactory(param -> new MyComboBoxItem<>());
        cbCurrencyRateByDateForInvoice.setButtonCell(new MyComboBoxItem<>());
        cbCurrencyRateByDateForInvoice.setItems(FXCollections.observableArrayList(CurrencyRateByDate.CURRENCY_RATE_TODAY, CurrencyRateByDate.CURRENCY_RATE_BY_DATE));
        cbCurrencyRateByDateForInvoice.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedCurrencyRateByDateForInvoice.setValue(newValue);
        });

        // Passing null for both the flavor and the attributes asks the Java print API for every
        // installed print service. Both printer combo boxes get their own observable list built
        // from the same wrappers.
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, null);
        List<PrintServiceWrapper> printerList = Arrays.stream(printers).map(PrintServiceWrapper::new).collect(Collectors.toList());

        cbThermalPrinter.setCellFactory(param -> new MyComboBoxItem<>());
        cbThermalPrinter.setButtonCell(new MyComboBoxItem<>());
        cbThermalPrinter.setConverter(new MyComboBoxConverter<>());
        cbThermalPrinter.setItems(FXCollections.observableArrayList(printerList));
        cbThermalPrinter.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedThermalPrinter.setValue(newValue);
        });

        cbStandardPrinter.setCellFactory(param -> new MyComboBoxItem<>());
        cbStandardPrinter.setButtonCell(new MyComboBoxItem<>());
        cbStandardPrinter.setConverter(new MyComboBoxConverter<>());
        cbStandardPrinter.setItems(FXCollections.observableArrayList(printerList));
        cbStandardPrinter.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedStandardPrinter.setValue(newValue);
        });

        cbSalesReceiptFormat.setCellFactory(param -> new MyComboBoxItem<>());
        cbSalesReceiptFormat.setButtonCell(new MyComboBoxItem<>());
        cbSalesReceiptFormat.setConverter(new MyComboBoxConverter<>());
        cbSalesReceiptFormat.setItems(FXCollections.observableArrayList());
        cbSalesReceiptFormat.setItems(FXCollections.observableArrayList(Arrays.asList(SalesReceiptFormat.values())));
        cbSalesReceiptFormat.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedSalesReceiptFormat.setValue(newValue);
        });

        cbCurrencyRateByDateForPayment.setCellFactory(param -> new MyComboBoxItem<>());
        cbCurrencyRateByDateForPayment.setButtonCell(new MyComboBoxItem<>());
        cbCurrencyRateByDateForPayment.setItems(FXCollections.observableArrayList(CurrencyRateByDate.CURRENCY_RATE_TODAY, CurrencyRateByDate.CURRENCY_RATE_BY_DATE));
        cbCurrencyRateByDateForPayment.valueProperty().addListener((observable, oldValue, newValue) -> {
            selectedCurrencyRateByDateForPayment.setValue(newValue);
        });

        // The offered scales 0 to 4 match the range checks in onStart and saveSettings. A value
        // outside that range is never selected or saved.
        cbAmountRoundingScale.setItems(FXCollections.observableArrayList(0, 1, 2, 3, 4));
        cbAmountRoundingScale.valueProperty().addListener((observable, oldValue, newValue) -> {
            amountRoundingScale.set(newValue);
        });

        cbAmountRoundingMode.setItems(FXCollections.observableArrayList(RoundingMode.HALF_UP, RoundingMode.HALF_DOWN, RoundingMode.HALF_EVEN));
        // Besides mirroring the value, this listener sets the combo box's accessible text to "1",
        // "2" or "3" depending on the mode. A cleared value sets it to an empty string.
        cbAmountRoundingMode.valueProperty().addListener((observable, oldValue, newValue) -> {
            amountRoundingMode.setValue(newValue);
            if (newValue != null) {
                switch (newValue) {
                    case HALF_DOWN -> cbAmountRoundingMode.setAccessibleText("1");
                    case HALF_UP -> cbAmountRoundingMode.setAccessibleText("2");
                    case HALF_EVEN -> cbAmountRoundingMode.setAccessibleText("3");
                }
            } else cbAmountRoundingMode.setAccessibleText("");
        });

        // Shows each of the three rounding modes as a fixed label. fromString maps exactly those
        // labels back. An empty string or any other text yields null.
        cbAmountRoundingMode.setConverter(new StringConverter<RoundingMode>() {
            @Override
            public String toString(RoundingMode object) {
                if (object == null) return "";
                switch (object) {
                    case HALF_DOWN -> {
                        return "ОКРУГЛВНИЗ";
                    }
                    case HALF_UP -> {
                        return "ОКРУГЛВВЕРХ";
                    }
                    case HALF_EVEN -> {
                        return "ЧЕТНАЯ ПОЛОВИНА";
                    }
                }
                return "";
            }

            @Override
            public RoundingMode fromString(String string) {
                // An empty string is checked first so that it returns null before the switch.
                if (string.isEmpty()) return null;
                return switch (string) {
                    case "ОКРУГЛВНИЗ" -> RoundingMode.HALF_DOWN;
                    case "ОКРУГЛВВЕРХ" -> RoundingMode.HALF_UP;
                    case "ЧЕТНАЯ ПОЛОВИНА" -> RoundingMode.HALF_EVEN;
                    default -> null;
                };
            }
        });

        // Only Uzbek and Russian are offered. The converter below compares getLanguage(), so any
        // locale tagged "uz" or "ru" shows its label, and any other locale shows an empty string.
        cbAppLanguage.setItems(FXCollections.observableArrayList(Locale.forLanguageTag("uz"), Locale.forLanguageTag("ru")));
        cbAppLanguage.valueProperty().addListener((observable, oldValue, newValue) -> {
            appLanguage.setValue(newValue);
        });

        cbAppLanguage.setConverter(new StringConverter<Locale>() {
            @Override
            public String toString(Locale object) {
                if (object == null) return "";
                if (object.getLanguage().equals("uz")) return "O'zbek tili";
                if (object.getLanguage().equals("ru")) return "Русский язык";
                return "";
            }

            @Override
            public Locale fromString(String langText) {
                // Null or empty text gives null, and text that matches neither label also gives
                // null, so the combo box never gets an unknown locale.
                if (isNullEmpty(langText)) return null;
                return switch (langText) {
                    case "O'zbek tili" -> Locale.forLanguageTag("uz");
                    case "Русский язык" -> Locale.forLanguageTag("ru");
                    default -> null;
                };
            }
        });

        // The terminals must be loaded before the size check. When exactly one terminal exists,
        // the combo box is disabled because there is nothing else to choose.
        fetchServerComputer();
        if (terminalList.size() == 1) cbServerComputer.setDisable(true);

        cbServerComputer.valueProperty().addListener((obs, ov, nv) -> {
            selectedTerminalForSynchronize.setValue(nv);
        });

        // Cells are reused, so an empty or null item must clear the text. Otherwise a recycled
        // cell would keep showing an earlier device name.
        cbServerComputer.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(TerminalProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getDeviceName());
                }
            }
        });

        // The button cell follows the same rule as the list cells, so the closed combo box also
        // shows the device name or nothing.
        cbServerComputer.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(TerminalProperty item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getDeviceName());
                }
            }
        });

        // Preselects the first terminal flagged as the server computer. This runs in onCreate
        // while afterOnStart is still false, so the selection does not trigger a save.
        cbServerComputer.getItems().stream().filter(TerminalProperty::getServerComputer).findFirst().ifPresent(cbServerComputer.getSelectionModel()::select);

        // Every gated property listener calls the same saveSettings. Changing one setting
        // therefore rewrites all settings that are currently non-null, not just the one that
        // changed.
        selectedTerminalForSynchronize.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedMainCurrencyForClientDebt.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedCurrencyForInvoice.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedCurrencyForInvoicePrint.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedCurrencyRateByDateForInvoice.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedThermalPrinter.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedStandardPrinter.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedSalesReceiptFormat.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        selectedCurrencyRateByDateForPayment.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        amountRoundingScale.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        amountRoundingMode.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });
        appLanguage.addListener((observable, oldValue, newValue) -> {
            if (afterOnStart.get()) {
                saveSettings();
            }
        });

        // The toggle and the property are bound in both directions. A change in either one is
        // passed to invoicePrintService; a checked exception from that call is rethrown unchecked.
        // This listener does not check afterOnStart, and onStart does not load this value.
        toggleCurrencyRateForPrint.selectedProperty().bindBidirectional(currencyRateForPrintEnabled);
        currencyRateForPrintEnabled.addListener((observable, oldValue, newValue) -> {
                    try {
                        invoicePrintService.changeTogglePrint(newValue);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        // Reacts to every change of the toggle. blockingAction only acts when the toggle is on, so
        // the reset to off inside blockingAction fires this listener again but does nothing.
        toggleBlockProgram.selectedProperty().addListener((observable, oldValue, newValue) -> {
            blockingAction();
        });
        // Users without the UTILITY_BLOCKING permission never see the blocking tab, so they cannot
        // reach the block toggle.
        if (!AppManager.getInstance().hasPermission(UTILITY_BLOCKING)) {
            tabpane.getTabs().remove(tabBlockingProgram);
        }
    }

    @Override
    public void onStart() {
        // Must come first. It closes the auto-save gate before the setValue calls below, and
        // resets the three currency selections so values from an earlier visit do not remain.
        clear();

        // The stored currency is matched to a list entry by sid. If no entry matches, the combo
        // box is set to null; if nothing is stored, the current value is left unchanged.
        CurrencyModel mainCurrencyForInvoice = dealerSettingService.getMainCurrencyFor(MAIN_CURRENCY_FOR_INVOICE);
        if (mainCurrencyForInvoice != null) {
            cbMainCurrencyForInvoice.setValue(currencyList.get().stream()
                    .filter(c -> Objects.equals(c.getSid(), mainCurrencyForInvoice.getSid()))
                    .findFirst().orElse(null));
        }

        CurrencyModel mainCurrencyForInvoiceTicket = dealerSettingService.getMainCurrencyFor(MAIN_CURRENCY_FOR_INVOICE_TICKET);
        if (mainCurrencyForInvoiceTicket != null) {
            cbMainCurrencyForInvoicePrint.setValue(currencyList.get().stream()
                    .filter(c -> Objects.equals(c.getSid(), mainCurrencyForInvoiceTicket.getSid()))
                    .findFirst().orElse(null));
        }

        // The stored rate choice is set directly on the combo box, even when it is null.
        CurrencyRateByDate currencyRateByDateForInvoice = dealerSettingService.getCurrencyRateByDateSettingForDealer(CURRENCY_RATE_BY_INVOICE_DATE_OR_TODAY);
        cbCurrencyRateByDateForInvoice.setValue(currencyRateByDateForInvoice);

        // The terminal record is read by the current terminal's code. Its stored printer name is
        // compared, ignoring case, with each print service name. When nothing matches, the
        // existing selection stays.
        String thermalPrinter = terminalService.get(AppManager.getInstance().getTerminal().getCode()).getThermalPrinter();
        if (thermalPrinter != null && !thermalPrinter.isEmpty()) {
            cbThermalPrinter.getItems().stream()
                    .filter(wrapper -> wrapper.getPrintService().getName().equalsIgnoreCase(thermalPrinter))
                    .findFirst()
                    .ifPresent(cbThermalPrinter.getSelectionModel()::select);
        }

        // The same lookup is done again for the standard printer, with a second call to
        // terminalService.get.
        String standardPrinter = terminalService.get(AppManager.getInstance().getTerminal().getCode()).getStandardPrinter();
        if (standardPrinter != null && !standardPrinter.isEmpty()) {
            cbStandardPrinter.getItems().stream()
                    .filter(wrapper -> wrapper.getPrintService().getName().equalsIgnoreCase(standardPrinter))
                    .findFirst()
                    .ifPresent(cbStandardPrinter.getSelectionModel()::select);
        }

        // The stored text is compared, ignoring case, with each SalesReceiptFormat constant name.
        // An empty or unknown value leaves the selection unchanged.
        String salesReceiptFormat = dealerSettingService.getSetting(SALES_RECEIPT_FORMAT, String.class);
        if (salesReceiptFormat != null && !salesReceiptFormat.isEmpty()) {
            cbSalesReceiptFormat.getItems().stream()
                    .filter(item -> item.name().equalsIgnoreCase(salesReceiptFormat))
                    .findFirst()
                    .ifPresent(cbSalesReceiptFormat.getSelectionModel()::select);
        }

        CurrencyRateByDate currencyRateByDateForPayment = dealerSettingService.getCurrencyRateByDateSettingForDealer(CURRENCY_RATE_BY_PAYMENT_DATE_OR_TODAY);
        cbCurrencyRateByDateForPayment.setValue(currencyRateByDateForPayment);

        // load amount scale setting
        Integer amountRoundingScale = dealerSettingService.getAmountRoundingScale();
        // Out-of-range or missing values are ignored, so the combo box keeps only the 0..4 choices
        // it offers. For example, a stored 6 is skipped and a stored 2 is selected.
        if (amountRoundingScale != null && (amountRoundingScale >= 0 && amountRoundingScale <= 4))
            cbAmountRoundingScale.setValue(amountRoundingScale);

        // load amount rounding mode setting
        RoundingMode amountRoundingMode = dealerSettingService.getAmountRoundingMode();
        if (amountRoundingMode != null)
            cbAmountRoundingMode.setValue(amountRoundingMode);

        // load app language
        Locale appLocale = dealerSettingService.getAppLocale();
        if (appLocale != null) cbAppLanguage.setValue(appLocale);

        // after filled fields
        afterOnStart.set(true);
    }

    /**
     * Nothing is released when the screen is disposed. The services and listeners stay attached to
     * this instance.
     */
    @Override
    public void onDispose() {

    }

    /**
     * Writes each non-null setting in a fixed order inside one try block. The first exception
     * stops the remaining writes, and only its message is shown. The success note appears only
     * when every step has finished.
     */
    private void saveSettings() {
        try {
            // save currency for invoice
            if (selectedCurrencyForInvoice.get() != null) {
                // Only sid and code are copied into the model that is saved as the main invoice
                // currency.
                CurrencyModel currencyModel = new CurrencyModel();
                currencyModel.setSid(selectedCurrencyForInvoice.get().getSid());
                currencyModel.setCode(selectedCurrencyForInvoice.get().getCode());
                dealerSettingService.saveMainCurrencyForInvoice(currencyModel, MAIN_CURRENCY_FOR_INVOICE);
            }

            // save currency for invoice print
            if (selectedCurrencyForInvoicePrint.get() != null) {
                // Built the same way as the invoice currency, but stored under the invoice ticket
                // setting type.
                CurrencyModel currencyModel = new CurrencyModel();
                currencyModel.setSid(selectedCurrencyForInvoicePrint.get().getSid());
                currencyModel.setCode(selectedCurrencyForInvoicePrint.get().getCode());
                dealerSettingService.saveMainCurrencyForInvoice(currencyModel, MAIN_CURRENCY_FOR_INVOICE_TICKET);
            }

            if (selectedCurrencyRateByDateForInvoice.get() != null) {
                dealerSettingService.saveCurrencyRateByDateSetting(
                        selectedCurrencyRateByDateForInvoice.get(), CURRENCY_RATE_BY_INVOICE_DATE_OR_TODAY
                );
            }

            if (selectedCurrencyRateByDateForPayment.get() != null) {
                dealerSettingService.saveCurrencyRateByDateSetting(
                        selectedCurrencyRateByDateForPayment.get(), CURRENCY_RATE_BY_PAYMENT_DATE_OR_TODAY
                );
            }
            // The shared terminal object from AppManager is changed in place and then persisted.
            // It stores the wrapper's string form, which onStart later compares with the print
            // service name.
            if (selectedThermalPrinter.get() != null) {
                Tterminal terminal = AppManager.getInstance().getTerminal();
                terminal.setThermalPrinter(String.valueOf(selectedThermalPrinter.getValue()));
                terminalService.update(terminal);
            }

            // Uses the same terminal object as the thermal printer step. When both printers are
            // set, the terminal is updated twice in one save.
            if (selectedStandardPrinter.get() != null) {
                Tterminal terminal = AppManager.getInstance().getTerminal();
                terminal.setStandardPrinter(String.valueOf(selectedStandardPrinter.getValue()));
                terminalService.update(terminal);
            }

            // The format is serialized with Jackson rather than saved as the enum itself.
            if (selectedSalesReceiptFormat.get() != null) {
                dealerSettingService.saveSetting(objectMapper.writeValueAsString(selectedSalesReceiptFormat.get()), SALES_RECEIPT_FORMAT);
            }
            // save amount scale setting
            if (amountRoundingScale.get() >= 0 && amountRoundingScale.get() <= 4) {
                dealerSettingService.saveAmountRoundingScale(amountRoundingScale.get());
                AppManager.getInstance().setAmountScale(amountRoundingScale.get());
                updateDF();
            }

            // save amount rounding mode setting
            if (amountRoundingMode.get() != null) {
                dealerSettingService.saveSetting(amountRoundingMode.get(), AMOUNT_ROUNDING_MODE);
                AppManager.getInstance().setAmountRoundingMode(amountRoundingMode.get());
                updateDF();
            }

            // save app language
            if (appLanguage.get() != null) {
                dealerSettingService.saveSetting(appLanguage.get(), APP_LANGUAGE);
            }

            // Only the sid of the selected terminal is passed on to mark it as the server
            // computer.
            if (selectedTerminalForSynchronize.get() != null) {
                enableSynchronization(selectedTerminalForSynchronize.get().getSid());
            }
            // Saved and also placed on AppManager. Because of the early selection in onCreate,
            // this only happens once the property has actually received a value.
            if (selectedMainCurrencyForClientDebt.get() != null) {
                dealerSettingService.saveSetting(selectedMainCurrencyForClientDebt.get(), MAIN_CURRENCY_FOR_CLIENT_DEBT);
                AppManager.getInstance().setSalesTypeSettingForClientDebt(selectedMainCurrencyForClientDebt.get());
            }
            Note.info(getValue("info.saved.successfully"));
        } catch (Exception ex) {
            Note.error(getValue("label.error") + ": \n " + ex.getMessage());
        }
    }

    /**
     * Only the gate and the three currency-related properties are reset. The other properties keep
     * their values until onStart sets new ones.
     */
    private void clear() {
        afterOnStart.set(false);
        selectedCurrencyForInvoice.set(null);
        selectedCurrencyForInvoicePrint.set(null);
        selectedCurrencyRateByDateForInvoice.set(null);
    }

    /**
     * When the toggle is on, the user is asked to confirm. On YES with a known dealer, the dealer
     * is marked blocked, the main stage is closed and a fresh Login opens in a new stage. Any
     * other answer switches the toggle back off. When the dealer is null, the toggle stays on and
     * nothing else happens.
     */
    private void blockingAction() {
        if (toggleBlockProgram.isSelected()) {
            Dialog.Answer answer = Message.confirm(StringConfig.getValue("text.doYouWantToBlock"));
            if (answer == Dialog.Answer.YES) {
                DealerProperty dealer = AppManager.getInstance().getDealer();
                if (dealer != null) {
                    blockingService.updateBlocked(dealer.getSid(), true);
                    App.stage.close();
                    new Login().start(new Stage());
                }
            } else {
                toggleBlockProgram.setSelected(false);
            }
        }
    }

    /**
     * Delegates to the terminal service, which marks the terminal with the given sid as the server
     * computer.
     */
    private void enableSynchronization(Long sid) {
        terminalService.turnOnServerComputer(sid);
    }

    /**
     * Reloads all terminals and replaces both the backing list and the combo box items. Any
     * current selection that is not in the new list is lost.
     */
    public void fetchServerComputer() {
        List<TerminalProperty> terminals = terminalService.findAll();
        terminalList.set(FXCollections.observableArrayList(terminals));
        cbServerComputer.setItems(terminalList.get());
    }
}
