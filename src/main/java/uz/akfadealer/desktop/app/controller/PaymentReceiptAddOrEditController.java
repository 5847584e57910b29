/*
 * Provides a form for creating, editing or deleting a money transaction of type RECEIPT, PAYMENT
 * or CONTRA between an account and a client, optionally tied to an invoice. onStart reads the
 * intent: either an existing receipt, which setValues copies into the controls, or a bare type for
 * a new entry; initView then sets the labels and the autocomplete sources for that type. The combo
 * boxes, date picker and amount field feed bound or listener-updated properties, and saveOrEdit
 * reads those properties to build and store the receipt. Choosing an invoice computes its unpaid
 * remainder into maxAllowedAmount, which caps what can be typed as the amount. Hot keys are added
 * in onResume and removed in onPaused; they save the form and cycle the currency with conversion.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.VBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.constant.CheckType;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.DealerClient.AccountType;
import uz.akfadealer.desktop.app.entity.PaymentReceipt.Type;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.app.service.UpdatingService;
import uz.akfadealer.desktop.common.print.InvoicePrintService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.TabAndEnterHandler;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyCombinationListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyControlListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyManager;

/**
 * Приходная квитанция и Расходная квитанция
 */
public class PaymentReceiptAddOrEditController extends NavigateScreen.Screen {

	/**
	 * Bundle key under which an existing PaymentReceiptProperty is passed in for editing. Inside
	 * the switch statements below, the label PAYMENT is the Type enum constant, not this string.
	 */
	public static final String PAYMENT = "payment";
	private DealerClientService dealerClientService = new DealerClientService();
	private InvoiceService invoiceService = new InvoiceService();
	private PaymentReceiptService paymentReceiptService = new PaymentReceiptService();
	private DealerService dealerService = new DealerService();
	private CurrencyService currencyService  = new CurrencyService();
	private DealerSettingService dealerSettingService = new DealerSettingService();

	@FXML
    private Label lblAccountBalance;
	@FXML
    private Label lblTitleClient;
	@FXML
    private Label lblTitleAccount;
	@FXML
    private Label lblHeader;
	@FXML
    private Label lblClientBalance;

	@FXML
	private DatePicker dpDate;
	@FXML
	private ComboBox<DealerClientProperty> cbAccounts;
	@FXML
	private ComboBox<DealerClientProperty> cbClient;
	@FXML
	private ComboBox<InvoiceProperty> cbInvoice;
	@FXML
	private TextField txtAmount;
	@FXML
	private TextArea txtInfo;
	@FXML
	private Button btnSave,btnCancel, btnDelete;
	@FXML
	private ComboBox<CurrencyProperty> cbCurrency;
	
	@FXML
	private VBox vbAccountBalanceContainer;
	@FXML
	private VBox vbClientBalanceContainer;
	@FXML
	private Label lbConvertInfo;

	private ListProperty<DealerClientProperty> recipients = new SimpleListProperty<>(FXCollections.observableArrayList());
	/**
	 * Set once in onStart, from the passed receipt or from the "paymentType" entry. It selects the
	 * branch taken by setValues, initView and saveOrEdit.
	 */
	private Type recipientType;
	/**
	 * The three selection properties are bound in onCreate to the combo selections, so they are
	 * read-only mirrors; calling set on a bound property throws.
	 */
	private ObjectProperty<DealerClientProperty> selectedClient = new SimpleObjectProperty<>();
	private ObjectProperty<InvoiceProperty> selectedInvoice = new SimpleObjectProperty<>();
	private ObjectProperty<DealerClientProperty> selectedAccount = new SimpleObjectProperty<>();
	private ObjectProperty<CurrencyProperty> selectedCurrency = new SimpleObjectProperty<>();
	private ObjectProperty<CurrencyRateProperty> selectedCurrencyRate = new SimpleObjectProperty<>();
	/**
	 * java.util.Date copy of the date picker value, kept current by the picker listener and used
	 * for rate lookups and the permission date rule.
	 */
	private ObjectProperty<Date> date = new SimpleObjectProperty<>();
	/**
	 * The amount and currency that were current when an Alt+C conversion chain started. If the
	 * chain cycles back to that currency, the exact starting figure is restored instead of a value
	 * converted there and back with rounding. Both are reset when a digit or separator is typed
	 * and in clear().
	 */
	private ObjectProperty<BigDecimal> initialAmount = new SimpleObjectProperty<>();
	private ObjectProperty<CurrencyProperty> initialCurrency = new SimpleObjectProperty<>();

	/**
	 * Parsed value of txtAmount. It is null while the field is empty and keeps its last good value
	 * when the text does not parse.
	 */
	private ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();

	/**
	 * The receipt being edited. An id of 0 marks a new, unsaved receipt, and many branches below
	 * test for that.
	 */
	private ObjectProperty<PaymentReceiptProperty> paymentReceipt = new SimpleObjectProperty<>(new PaymentReceiptProperty());

	private ComboBoxAutoComplete<DealerClientProperty> cbaRecipients;
	private ComboBoxAutoComplete<DealerClientProperty> cbaClients;
	private ComboBoxAutoComplete<InvoiceProperty> cbaInvoice;

	/**
	 * True only when a currency change comes from Alt+C or a click on the conversion label. A
	 * mouse click or an arrow key on the currency box resets it, so a manual pick changes the
	 * currency without converting the amount.
	 */
	private BooleanProperty doConvertCurrency = new SimpleBooleanProperty(false);

	/**
	 * Unpaid remainder of the selected invoice, in the units of the invoice totals (UZS amounts
	 * divided by their currencyVal). While it is null the amount is not capped.
	 */
	private ObjectProperty<BigDecimal> maxAllowedAmount = new SimpleObjectProperty<>();

	/**
	 * Save hot key. onResume registers it only for a new receipt. After saving it always puts a
	 * fresh receipt in place, whatever the outcome.
	 */
	private HotKeyListener accept = new HotKeyControlListener(KeyCode.A) {
		@Override
		protected void onAction() {
			if(!checkPermission()) {
				Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
				return;
			}
			saveOrEdit(paymentReceipt.get());
			paymentReceipt.set(new PaymentReceiptProperty());
		}
	};

	/**
	 * Alt+C sets the conversion flag before moving to the next currency, so the currency listener
	 * recalculates the amount in the new currency.
	 */
	private HotKeyListener convertCurrency = new HotKeyCombinationListener(new KeyCodeCombination(KeyCode.C, KeyCombination.ALT_DOWN)) {
		@Override
		public void onAction() {
			doConvertCurrency.set(true);
			convertCbCurrency();
		}
	};

	// Для перемещ внутри
	private ComboBoxAutoCompleteListener<DealerClientProperty> fullTypeListener = new ComboBoxAutoCompleteListener<DealerClientProperty>() {

		// Offers six account types. initView uses this listener for both boxes in CONTRA, so
		// either side can be any of them.
		@Override
		public List<DealerClientProperty> load(String filter, int limit) {
			return dealerClientService.list(filter, DealerClient.AccountType.DEBITOR, DealerClient.AccountType.EXPENSE, DealerClient.AccountType.CASH,
					DealerClient.AccountType.BANK, DealerClient.AccountType.CREDITOR, DealerClient.AccountType.DISCOUNT);
		}

		@Override
		public void selected(DealerClientProperty client) {

		}
	};

	private ComboBoxAutoCompleteListener<DealerClientProperty> accountTypeListener = new ComboBoxAutoCompleteListener<DealerClientProperty>() {

		// Only CASH and BANK accounts are offered. This listener serves the account box for
		// RECEIPT and PAYMENT.
		@Override
		public List<DealerClientProperty> load(String filter, int limit) {
			return dealerClientService.list(filter, DealerClient.AccountType.CASH, DealerClient.AccountType.BANK);
		}

		@Override
		public void selected(DealerClientProperty client) {

		}
	};

	private ComboBoxAutoCompleteListener<DealerClientProperty> clientTypeListener = new ComboBoxAutoCompleteListener<DealerClientProperty>() {

		// Payer source for RECEIPT: debitor, creditor and expense clients.
		@Override
		public List<DealerClientProperty> load(String filter, int limit) {
			return dealerClientService.list(filter, DealerClient.AccountType.DEBITOR, DealerClient.AccountType.CREDITOR, DealerClient.AccountType.EXPENSE);
		}

		@Override
		public void selected(DealerClientProperty client) {

		}
	};

	private ComboBoxAutoCompleteListener<DealerClientProperty> toClientTypeListener = new ComboBoxAutoCompleteListener<DealerClientProperty>() {

		// Recipient source for PAYMENT. It uses the same three types as the payer list.
		@Override
		public List<DealerClientProperty> load(String filter, int limit) {
			return dealerClientService.list(filter, DealerClient.AccountType.DEBITOR, DealerClient.AccountType.CREDITOR, DealerClient.AccountType.EXPENSE);
		}

		@Override
		public void selected(DealerClientProperty client) {

		}
	};

	private ComboBoxAutoCompleteListener<InvoiceProperty> invoiceTypeListener = new ComboBoxAutoCompleteListener<InvoiceProperty>() {

		// The invoice search is limited to the client currently chosen in cbClient. With no client
		// chosen, the text "null" is passed as the client id.
		@Override
		public List<InvoiceProperty> load(String filter, int limit) {
			DealerClientProperty selectedClient = cbClient.getSelectionModel().getSelectedItem();
			return invoiceService.list(filter, selectedClient != null ? String.valueOf(selectedClient.getId()) : "null", limit, DealerClient.AccountType.DEBITOR, DealerClient.AccountType.CREDITOR, DealerClient.AccountType.EXPENSE);
		}

		@Override
		public void selected(InvoiceProperty invoice) {

		}
	};

	/**
	 * Loads the FXML with this object as both root and controller, using the string resources for
	 * localisation. If loading fails, an error message is shown and the object is still
	 * constructed.
	 */
	public PaymentReceiptAddOrEditController() {
		try {
			FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/view/payment_receipt_add.fxml"),
					StringConfig.getPropertiesFromResource());
			fxml.setRoot(this);
			fxml.setController(this);
			fxml.load();
		} catch (IOException ex) {
			Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
		}
	}

	/**
	 * Clears first so nothing from a previous use of this screen remains. The edit branch is
	 * checked before the new-entry branch, so a passed receipt wins over a passed type.
	 */
	@Override
	public void onStart() {
		clear();
		if (getIntent().getBundle().has(PAYMENT) && getIntent().get(PAYMENT) instanceof PaymentReceiptProperty) {
			paymentReceipt.setValue((PaymentReceiptProperty) getIntent().get(PAYMENT));
			recipientType = paymentReceipt.get().getType();
			selectedCurrency.set(paymentReceipt.get().getCurrency());
			setValues();
			// An invoice id of 0 means none was passed. Otherwise the invoice is loaded, added to
			// the items and selected, which runs the invoice listener and its remainder logic.
			Long invoiceId = getIntent().getBundle().getLong("invoiceId");
			if (invoiceId != 0) {
				InvoiceProperty invoiceProperty = invoiceService.getInvoice(invoiceId);
				cbInvoice.getItems().add(invoiceProperty);
				cbInvoice.getSelectionModel().select(invoiceProperty);
			}
			// Delete is offered only for a receipt that already has a stored id.
			if(paymentReceipt.get().getId() != 0) {
				btnDelete.setVisible(true);
			} else {
				btnDelete.setVisible(false);
			}
		} else if (getIntent().getBundle().has("paymentType") && getIntent().get("paymentType") instanceof Type) {
			recipientType = (Type) getIntent().get("paymentType");
			if (recipientType == Type.RECEIPT) {
				cbAccounts.getSelectionModel().select(dealerClientService.getClient(AccountType.CASH));
			} else if (cbAccounts.getSelectionModel().getSelectedItem() != null) {
				cbAccounts.getSelectionModel().select(null);
			}
			btnDelete.setVisible(false);
		} else {
			// With neither intent entry the screen closes at once and skips initView, which would
			// need a recipientType.
			finish();
			return;
		}

		// Focus is requested through runLater so that it runs after the current event processing.
		Platform.runLater(() -> cbAccounts.requestFocus());
		initView();
		setResult(getIntent().getBundle());

	}

	/**
	 * заполняет значения полей из переданной квитанции
	 */
	private void setValues() {
		// RECEIPT and CONTRA put toClient in the account box and fromClient in the client box,
		// while PAYMENT reverses this. This matches the mapping in saveOrEdit, so saving writes
		// each party back to the side it was read from. Each item is added to its list before it
		// is selected.
		switch (recipientType) {
			case RECEIPT:
			cbAccounts.getItems().add(paymentReceipt.get().getToClient());
			cbAccounts.getSelectionModel().select(paymentReceipt.get().getToClient());
			cbClient.getItems().add(paymentReceipt.get().getFromClient());
			cbClient.getSelectionModel().select(paymentReceipt.get().getFromClient());
				cbInvoice.getItems().add(paymentReceipt.get().getInvoice());
				// The invoice is selected in a later pulse, after onCreate's listeners and the
				// other combo values have settled. The limit is then recalculated explicitly.
				Platform.runLater(() -> {
					if (paymentReceipt.get().getInvoice() != null) {
						cbInvoice.getSelectionModel().select(paymentReceipt.get().getInvoice());
					}
					manuallyTriggerInvoiceLogic(paymentReceipt.get().getInvoice());
				});
				break;
			case PAYMENT:
			cbAccounts.getItems().add(paymentReceipt.get().getFromClient());
			cbAccounts.getSelectionModel().select(paymentReceipt.get().getFromClient());
			cbClient.getItems().add(paymentReceipt.get().getToClient());
			cbClient.getSelectionModel().select(paymentReceipt.get().getToClient());
				cbInvoice.getItems().add(paymentReceipt.get().getInvoice());
				Platform.runLater(() -> {
					if (paymentReceipt.get().getInvoice() != null) {
						cbInvoice.getSelectionModel().select(paymentReceipt.get().getInvoice());
					}
					manuallyTriggerInvoiceLogic(paymentReceipt.get().getInvoice());
				});
				break;
			case CONTRA:
			cbAccounts.getItems().add(paymentReceipt.get().getToClient());
			cbAccounts.getSelectionModel().select(paymentReceipt.get().getToClient());
			cbClient.getItems().add(paymentReceipt.get().getFromClient());
			cbClient.getSelectionModel().select(paymentReceipt.get().getFromClient());
				cbInvoice.getItems().add(paymentReceipt.get().getInvoice());
				Platform.runLater(() -> {
					if (paymentReceipt.get().getInvoice() != null) {
						cbInvoice.getSelectionModel().select(paymentReceipt.get().getInvoice());
					}
					manuallyTriggerInvoiceLogic(paymentReceipt.get().getInvoice());
				});
				break;
			default:
				break;
		}
		// Setting the amount text runs the text listener, which parses it into amount and applies
		// any cap. Selecting the currency runs the currency listener, but without the conversion
		// flag it does not convert.
		dpDate.setValue(DateUtil.toLocale(paymentReceipt.get().getDate()));
		txtInfo.setText(paymentReceipt.get().getInfo());
		txtAmount.setText(paymentReceipt.get().getAmount().toString().replace(',', '.'));
		cbCurrency.getSelectionModel().select(paymentReceipt.get().getCurrency());
	}

	/**
	 * устанавливает значения ил файла properties
	 */
	private void initView() {
		// Each case sets the header from the menu title and the receipt id, the two column labels,
		// and the autocomplete source of the three combo boxes. The autocomplete wrappers are
		// created in onCreate and must already exist here.
		String title = "";
		switch (recipientType) {
		case RECEIPT:
			title = paymentReceipt.get() != null
					? String.format("%s : %s", StringConfig.getValue("menu.receipts"),
							StringConfig.formatValue("payment.edit.header", paymentReceipt.get().getId()))
					: StringConfig.getValue("menu.receipts");
			lblHeader.setText(title);
			lblTitleAccount.setText(StringConfig.getValue("payment.column.account"));
			lblTitleClient.setText(StringConfig.getValue("payment.column.payer"));
			cbaClients.setListener(clientTypeListener);
			cbaInvoice.setListener(invoiceTypeListener);
			cbaRecipients.setListener(accountTypeListener);
			break;
		case PAYMENT:
			title = paymentReceipt.get() != null
					? String.format("%s : %s", StringConfig.getValue("menu.payments"),
							StringConfig.formatValue("payment.edit.header", paymentReceipt.get().getId()))
					: StringConfig.getValue("menu.payments");
			lblHeader.setText(title);
			lblTitleAccount.setText(StringConfig.getValue("payment.column.account"));
			lblTitleClient.setText(StringConfig.getValue("payment.column.recipient"));
			cbaClients.setListener(toClientTypeListener);
			cbaInvoice.setListener(invoiceTypeListener);
			cbaRecipients.setListener(accountTypeListener);
			break;
		case CONTRA:
			title = paymentReceipt.get() != null
					? String.format("%s : %s", StringConfig.getValue("menu.finance.transaction"),
							StringConfig.formatValue("payment.edit.header", paymentReceipt.get().getId()))
					: StringConfig.getValue("menu.finance.transaction");
			lblHeader.setText(title);
			// the account box is stored as the receiving side (toClient), the client box as the paying one
			lblTitleAccount.setText(StringConfig.getValue("payment.column.recipient"));
			lblTitleClient.setText(StringConfig.getValue("payment.column.payer"));
			cbaClients.setListener(fullTypeListener);
			cbaInvoice.setListener(invoiceTypeListener);
			cbaRecipients.setListener(fullTypeListener);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate() {

		// форматирование с пробелом как разделителем тысяч (напр.: 200 000.78)
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);

		// Each entity combo gets the same cell factory, button cell and converter, an empty
		// observable list, and an autocomplete wrapper whose data source initView chooses later.
		cbClient.setCellFactory(param -> new MyComboBoxItem<>());
		cbClient.setButtonCell(new MyComboBoxItem<>());
		cbClient.setConverter(new MyComboBoxConverter<>());
		cbClient.setItems(FXCollections.observableArrayList());
		cbaClients = new ComboBoxAutoComplete<>(cbClient);

		cbInvoice.setCellFactory(param -> new MyComboBoxItem<>());
		cbInvoice.setButtonCell(new MyComboBoxItem<>());
		cbInvoice.setConverter(new MyComboBoxConverter<>());
		cbInvoice.setItems(FXCollections.observableArrayList());
		cbaInvoice = new ComboBoxAutoComplete<>(cbInvoice);

		cbAccounts.setCellFactory(param -> new MyComboBoxItem<>());
		cbAccounts.setButtonCell(new MyComboBoxItem<>());
		cbAccounts.setConverter(new MyComboBoxConverter<>());
		cbAccounts.setItems(FXCollections.observableArrayList());
		cbaRecipients = new ComboBoxAutoComplete<>(cbAccounts);

		cbCurrency.setCellFactory(param -> new MyComboBoxItem<>());
		cbCurrency.setButtonCell(new MyComboBoxItem<>());
		cbCurrency.setConverter(new MyComboBoxConverter<>());
		// The currency list is loaded once here and shared by every later use of the form.
		cbCurrency.setItems(FXCollections.observableArrayList(currencyService.getListCurrency()));
		cbCurrency.valueProperty().addListener(new ChangeListener<CurrencyProperty>() {

			@Override
			public void changed(ObservableValue<? extends CurrencyProperty> observable, CurrencyProperty oldValue,
					CurrencyProperty newValue) {
				// Kept in sync on every change, so saveOrEdit always reads the currency currently
				// shown.
				selectedCurrency.setValue(newValue);

				if (newValue != null && !txtAmount.getText().isEmpty()) {
					updateSaveButton();
				}

				// Conversion runs only for a change from one currency to another with the flag
				// set. Example: 100 in A, then Alt+C to B, records A and 100 as the starting
				// point. A rate from A to B of 12 500 has a fromCurrency that is not B, so the
				// multiply branch gives 1 250 000. Pressing Alt+C again back to A matches
				// initialCurrency, and the text returns to exactly 100.
				if (oldValue != null && newValue != null && doConvertCurrency.get()) {

					if (initialCurrency.get() == null) {
						initialCurrency.set(oldValue);
					}

					if (initialAmount.get() == null) {
						initialAmount.set(amount.get());
					}

					if (initialAmount.get() != null && initialCurrency.get() != null && initialCurrency.get().getSid() == newValue.getSid()) {
						txtAmount.setText(formatter.format(initialAmount.get()));
					} else {
						CurrencyRateProperty currencyRate = currencyService.getCurrencyRateBySettingType(
								AppManager.getInstance().getCurrencyRateByDateSettingForPayment(),
								oldValue.getSid(),
								newValue.getSid(),
								date.get());
						if (currencyRate != null) {
							// The rate is stored one way, from fromCurrency to toCurrency. When
							// the new selection is the rate's fromCurrency, the amount is divided
							// at the app's scale and rounding; otherwise it is multiplied. Setting
							// the text runs the text listener, which updates amount.
							if (currencyRate.getFromCurrency().getSid() == cbCurrency.getSelectionModel().getSelectedItem().getSid()) {
								txtAmount.setText(formatter.format(
										amount.get().divide(currencyRate.getRate(), AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode())
								));
							} else {
								txtAmount.setText(formatter
										.format(amount.get().multiply(currencyRate.getRate())));
							}
						}
					}
					// Places the caret at the end of the rewritten text so that typing continues
					// after the last digit.
					txtAmount.positionCaret(txtAmount.getText().length());
				}
			}
		});

		// Manual selection by mouse or by arrow keys turns conversion off, so the next listener
		// call only records the new currency.
		cbCurrency.setOnMouseClicked(event -> doConvertCurrency.set(false));
		cbCurrency.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP)
				doConvertCurrency.set(false);
		});

		// These bindings make the selection properties follow the combos; the listeners below add
		// the side effects.
		selectedAccount.bind(cbAccounts.getSelectionModel().selectedItemProperty());
		selectedClient.bind(cbClient.getSelectionModel().selectedItemProperty());
		selectedInvoice.bind(cbInvoice.getSelectionModel().selectedItemProperty());
		cbInvoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<InvoiceProperty>() {

			@Override
			public void changed(ObservableValue<? extends InvoiceProperty> observable, InvoiceProperty oldValue,
					InvoiceProperty newValue) {
				// Example: one UZS item of 1 000 000 with a currencyVal of 12 500 counts as 80,
				// and one item of 20 in another currency counts as is, giving a total of 100. A
				// single earlier payment of 30 leaves a remainder of 70, which becomes
				// maxAllowedAmount. Amounts in any currency other than UZS are summed without
				// conversion.
				if (newValue != null) {
					// The remainder, the limit and the currency are recalculated for every chosen
					// invoice, whether or not its client is already in the client list.
						List<InvoiceItemProperty> invoiceItems = invoiceService.getInvoiceItems(newValue);
						List<PaymentReceiptProperty> paymentReceiptsByInvoiceId = paymentReceiptService.getPaymentReceiptsByInvoiceId(newValue.getId());

						BigDecimal totalAmount = invoiceItems.stream()
								.map(item -> {
									BigDecimal amount = item.getAmount();
									String currencyCode = item.getCurrency().getCode();
									BigDecimal currencyVal = item.getCurrencyVal();
									if ("UZS".equals(currencyCode) && currencyVal != null && currencyVal.compareTo(BigDecimal.ZERO) != 0) {
										return amount.divide(currencyVal, AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
									} else {
										return amount;
									}
								})
								.filter(Objects::nonNull)
								.reduce(BigDecimal.ZERO, BigDecimal::add);

						BigDecimal totalPayment = paymentReceiptsByInvoiceId.stream()
								.map(receipt -> {
									BigDecimal amount = receipt.getAmount();
									String currencyCode = receipt.getCurrency().getCode();
									BigDecimal currencyVal = receipt.getCurrencyVal();
									if ("UZS".equals(currencyCode) && currencyVal != null && currencyVal.compareTo(BigDecimal.ZERO) != 0) {
										return amount.divide(currencyVal, AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
									} else {
										return amount;
									}
								})
								.filter(Objects::nonNull)
								.reduce(BigDecimal.ZERO, BigDecimal::add);

						BigDecimal amount = totalAmount.subtract(totalPayment);
						maxAllowedAmount.set(amount);

						// A fully paid invoice cannot start a new receipt. The amount is cleared,
						// and the client and invoice are cleared through runLater instead of
						// inside this selection listener; the method returns before the client is
						// selected.
						if (amount.compareTo(BigDecimal.ZERO) == 0 && paymentReceipt.get().getId() == 0L) {
							txtAmount.clear();
							Platform.runLater(() -> {
								cbClient.getSelectionModel().clearSelection();
								cbInvoice.getSelectionModel().clearSelection();
							});
							Note.info("Этот счет фактура уже оплачено.");
							return;
						}

						// The invoice's client is added to the list if it is missing and then
						// selected. This runs the client listener, which refreshes the balances
						// and the save button.
						if (!cbClient.getItems().contains(newValue.getClient())) {
							cbClient.getItems().add(newValue.getClient());
						}
						cbClient.getSelectionModel().select(newValue.getClient());
						if (paymentReceipt.get().getId() == 0L) {
							// For a new receipt the remainder is entered as the amount. The text
							// listener still applies the cap in whatever currency is selected at
							// that moment.
							txtAmount.setText(formatter.format(amount));
						}
						// When editing, this receipt's own amount is already counted in
						// totalPayment, so it is added back to the limit in the same units.
						// Otherwise the current value could not be saved again.
						if (paymentReceipt.get().getId() != 0L) {
							txtAmount.setText(formatter.format(paymentReceipt.get().getAmount()));
							maxAllowedAmount.set(amount.add(ownAmount()));
						}
						
						// After an invoice is chosen for a new receipt, the currency switches to "SHB"
						// if that currency exists. This is the currency in which the computed remainder
						// is meant to be entered; a receipt opened for editing keeps its own currency.
						if (paymentReceipt.get().getId() == 0L) {
							currencyService.getListCurrency().stream().filter(currency -> {
								return "SHB".equals(currency.getCode());
							}).findFirst().ifPresent(cbCurrency.getSelectionModel()::select);
						}
				}
				// Deselecting the invoice removes the cap and the amount, and clears the client
				// and invoice in a later pulse.
				if (newValue == null) {
					maxAllowedAmount.set(null);
					txtAmount.clear();
					Platform.runLater(() -> {
						cbClient.getSelectionModel().clearSelection();
						cbInvoice.getSelectionModel().clearSelection();
					});
				}
			}
		});

		// When the client is cleared, the invoice list is reloaded with up to 100 debitor and
		// creditor invoices, and the amount and currency are emptied. Balances and the save button
		// are refreshed on every change.
		cbClient.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (cbClient.getSelectionModel().getSelectedItem() == null) {
				cbInvoice.getItems().clear();
				if (newValue == null) {
					txtAmount.clear();
					cbCurrency.getSelectionModel().clearSelection();
					cbInvoice.getItems().addAll(invoiceService.list(null, null, 100,
							AccountType.DEBITOR, AccountType.CREDITOR));

				} else {
					cbInvoice.setItems(FXCollections.observableArrayList(invoiceService.list(null, String.valueOf(newValue.getId()), 100,
							AccountType.DEBITOR, AccountType.CREDITOR, AccountType.EXPENSE)));
				}
			}

			updateClientBalance(newValue);
			updateSaveButton();
		});

		// Any account change redraws the account balance lines and rechecks whether saving is
		// possible.
		cbAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			updateAccountBalance(newValue);
			updateSaveButton();
		});

		dpDate.valueProperty().addListener(new ChangeListener<LocalDate>() {
			@Override
			public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
				date.setValue(DateUtil.fromLocale(newValue));
				updateSaveButton();
			}
		});
		// Intermediate input is allowed to stand. A trailing "." is left alone the first time so a
		// fraction can be typed, and a first trailing "," becomes "." (the nested call then takes
		// the dot rule). A trailing ".0" is also kept so "5.0" can grow into "5.05" instead of
		// being reformatted to "5". Each setText runs this listener again; a nested call whose
		// text equals the current one fires no change, so the recursion stops.
		txtAmount.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && !newValue.isEmpty()) {
				if(newValue.endsWith(".") && !oldValue.contains(".")) {
					return;
				}
				if(newValue.endsWith(",") && !oldValue.contains(".")) {
					txtAmount.setText(newValue.replace(',', '.'));
					return;
				}
				if(newValue.endsWith(".0")) {
					return;
				}
				try {
					BigDecimal value = new BigDecimal(newValue.replaceAll(" ", ""));

					// Ограничение maxAllowedAmount
					CurrencyProperty selectedCurr = cbCurrency.getSelectionModel().getSelectedItem();
					if (selectedCurr != null && maxAllowedAmount.get() != null) {
						BigDecimal allowed = maxAllowedAmount.get();
						BigDecimal rate = currencyService
								.getLastCurrencyRate(date.get(), Long.valueOf(selectedCurr.getSid()))
								.getRate();
						BigDecimal maxInSelectedCurrency;

						if ("SHB".equals(selectedCurr.getCode())) {
							maxInSelectedCurrency = allowed;
						} else {
							maxInSelectedCurrency = allowed.multiply(rate);
						}

						maxInSelectedCurrency = maxInSelectedCurrency
								.setScale(AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());

						if (value.compareTo(maxInSelectedCurrency) > 0) {
							txtAmount.setText(formatter.format(maxInSelectedCurrency));
							amount.set(maxInSelectedCurrency);
							Note.alert("Введённая сумма превышает допустимую сумму оплаты по счёту.");
							return;
						}
					}

					// The text is reformatted with grouping spaces, while amount keeps the exact
					// parsed BigDecimal.
					txtAmount.setText(formatter.format(value.doubleValue()));
					amount.setValue(value);

				} catch (Exception ex) {
					if (amount.get() != null) {
						txtAmount.setText(formatter.format(amount.get().doubleValue()));
					}
				}
			} else {
				txtAmount.setText("");
				amount.setValue(null);
			}
			updateSaveButton();
		});

		// Typing a digit, a separator or Backspace ends a conversion chain, so the next Alt+C
		// starts from the value the user typed.
		txtAmount.setOnKeyPressed(event -> {
			List<KeyCode> numpads = Arrays.asList(KeyCode.NUMPAD0, KeyCode.NUMPAD1, KeyCode.NUMPAD2, KeyCode.NUMPAD3, KeyCode.NUMPAD4,
					KeyCode.NUMPAD5, KeyCode.NUMPAD6, KeyCode.NUMPAD7, KeyCode.NUMPAD8, KeyCode.NUMPAD9);
			List<KeyCode> digits = Arrays.asList(KeyCode.DIGIT0, KeyCode.DIGIT1, KeyCode.DIGIT2, KeyCode.DIGIT3, KeyCode.DIGIT4, KeyCode.DIGIT5, KeyCode.DIGIT6,
					KeyCode.DIGIT7, KeyCode.DIGIT8, KeyCode.DIGIT9);
			if (event.getCode() == KeyCode.BACK_SPACE || numpads.contains(event.getCode()) || digits.contains(event.getCode())
					|| event.getCode() == KeyCode.PERIOD || event.getCode() == KeyCode.DECIMAL || event.getCode() == KeyCode.COMMA) {
				initialAmount.set(null);
				initialCurrency.set(null);
			}
		});

		txtInfo.setOnKeyPressed(new TabAndEnterHandler(txtInfo));

		// After saving, only a new receipt is replaced with a fresh one. An edited receipt keeps
		// its id, so pressing Save again edits it rather than inserting a copy.
		btnSave.setOnAction(event -> {
			if(!checkPermission()) {
				Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
				return;
			}
			saveOrEdit(paymentReceipt.get());
			if (paymentReceipt.get() == null || paymentReceipt.get().getId() == 0L) {
				paymentReceipt.set(new PaymentReceiptProperty());
			}
		});

		btnCancel.setOnAction(event -> finish());
		// Delete checks its own permission, which unlike saving has no date rule and no
		// request-code bypass.
		btnDelete.setOnAction(event -> {
			if(!checkPermissionToDelete()) {
				Note.info(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
				return;
			}
			delete();
		});

		dpDate.setConverter(Time.converter);

		// Clicking the conversion label behaves exactly like Alt+C.
		lbConvertInfo.setOnMouseClicked(event -> {
			doConvertCurrency.set(true);
			convertCbCurrency();
		});

	}

	/**
	 * Deletion needs a Yes answer and a stored id. On success the screen closes with result 0.
	 */
	private void delete() {
		Dialog.Answer response = Message.confirm(StringConfig.getValue("payment.delete.confirm") + " ?");
		if (response == Dialog.Answer.YES) {
			if (paymentReceipt.get() != null && paymentReceipt.get().getId() != 0) {
				paymentReceiptService.delete(paymentReceipt.get().getId());
			} else {
				Note.info(StringConfig.getValue("text.payment.delete.error"));
				return;
			}
			Note.info(StringConfig.getValue("text.deleted"));
			finish(0);
		}
	}

	/**
	 * Removes the old lines first, so a null account leaves the area empty. One label is added for
	 * each currency entry that has a non-null balance.
	 */
	private void updateAccountBalance(DealerClientProperty property) {
		vbAccountBalanceContainer.getChildren().clear();
		if (property == null)
			return;

		List<DealerClientProperty> clients = dealerClientService.getClientWithBalanceByCurrency(property, null);
		for (DealerClientProperty dc : clients) {

			if (dc.getBalance() != null) {
				Label lbAccountBalance = new Label(CurrencyUtils.toCurrency(dc.getBalance(), dc.getCurrency()));
				lbAccountBalance.getStyleClass().add("label");
				vbAccountBalanceContainer.getChildren().add(lbAccountBalance);
			}
		}

	}

	/**
	 * Does the same for the client box, so a client with balances in several currencies shows one
	 * line for each.
	 */
	private void updateClientBalance(DealerClientProperty property) {
		vbClientBalanceContainer.getChildren().clear();
		if (property == null)
			return;

		List<DealerClientProperty> clients = dealerClientService.getClientWithBalanceByCurrency(property, null);
		for (DealerClientProperty dc : clients) {

			if (dc.getBalance() != null) {
				Label lbClientBalance = new Label(CurrencyUtils.toCurrency(dc.getBalance(), dc.getCurrency()));
				lbClientBalance.getStyleClass().add("label");
				vbClientBalanceContainer.getChildren().add(lbClientBalance);
			}
		}
	}

	/**
	 * Save is enabled only when the client, account, date, amount and currency are all present;
	 * saveOrEdit checks the same set.
	 */
	private void updateSaveButton() {
		if (selectedClient.get() != null && selectedAccount.get() != null && date.get() != null && amount.get() != null
				&& cbCurrency.getValue() != null) {
			btnSave.setDisable(false);
		} else {
			btnSave.setDisable(true);
		}
	}

	private void saveOrEdit(PaymentReceiptProperty pr) {

		// If the dealer's recorded app version compares newer than the local "app-version", saving
		// is refused and the update flow starts instead.
		if (AppManager.getInstance().getDealer().getAppVersion() != null
				&& UpdatingService.compareVersions(AppManager.getInstance().getDealer().getAppVersion(), Launch.properties.getStr("app-version")) > 0) {
			Message.confirm(StringConfig.getValue("label.appversion.error"));
			AppController.getInstance().updateController();
			return;
		}

		String info = txtInfo.getText();

		if (selectedAccount.get() != null && selectedClient.get() != null && date.get() != null && amount.get() != null && selectedCurrency.get() != null) {
			// A receipt whose account and client are the same entry is rejected before anything is
			// changed.
			if (selectedAccount.get().getId() == selectedClient.get().getId()) {
				Note.alert(StringConfig.getValue("payment.client"));
				return;
			}
			if (pr == null)
				pr = new PaymentReceiptProperty();
			pr.setDate(date.get());
			pr.setType(recipientType);
			pr.setAmount(amount.get());
			pr.setActionType(pr.getType().getActionType());
			pr.setInfo(info);
			pr.setCurrency(selectedCurrency.get());
			// Both rate fields are filled from the last rate for the date. If the receipt currency
			// is the rate's fromCurrency, currencyVal is 1 and the alternate currency is
			// toCurrency at the rate. Otherwise the roles swap. Example: a UZS receipt with a rate
			// from X to UZS of 12 500 gets a currencyVal of 12 500, which is the divisor the
			// invoice remainder code applies to UZS amounts.
			CurrencyRateProperty currencyRate = currencyService.getLastCurrencyRate(date.get(), Long.valueOf(selectedCurrency.get().getSid()));
			CurrencyProperty currencyDto = new CurrencyProperty();
			if (Objects.equals(pr.getCurrency(), currencyRate.getFromCurrency())) {
				pr.setCurrencyVal(BigDecimal.ONE);
				currencyDto.setSid(currencyRate.getToCurrency().getSid());
				pr.setAltCurrencyVal(currencyRate.getRate());
				pr.setAltCurrency(currencyDto);
			} else {
				pr.setAltCurrencyVal(BigDecimal.ONE);
				currencyDto.setSid(currencyRate.getFromCurrency().getSid());
				pr.setCurrencyVal(currencyRate.getRate());
				pr.setAltCurrency(currencyDto);
			}

			// A stored receipt records who edited it and when; a new one records only its creator.
			if (pr.getId() > 0) {
				pr.setUpdatedUser(AppManager.getInstance().getLoggedUser());
				pr.setUpdated(new Date());
			} else {
				pr.setCreatedUser(AppManager.getInstance().getLoggedUser());
			}

			switch (recipientType) {
				case RECEIPT:
					pr.setToClient(selectedAccount.get()); // счет
					pr.setFromClient(selectedClient.get()); // плательщик
					pr.setInvoice(selectedInvoice.get());
					break;
				case PAYMENT:
					pr.setToClient(selectedClient.get()); // получатель
					pr.setFromClient(selectedAccount.get()); // счет
					pr.setInvoice(selectedInvoice.get());
					break;
				case CONTRA:
					pr.setFromClient(selectedClient.get());
					pr.setToClient(selectedAccount.get());
					pr.setInvoice(selectedInvoice.get());
					break;
				default:
					break;
			}
			// A successful insert closes the screen when a result is expected. Otherwise it offers
			// to print the linked invoice and clears the form for the next entry. A failed insert
			// or edit falls through to the error note.
			if (pr.getId() == 0) {
				if (paymentReceiptService.insert(pr)) {
					Note.info(StringConfig.getValue("text.created"));
					if (isForResult()) {
						finish(0);
					} else {
						if (cbInvoice.getSelectionModel().getSelectedItem() != null) {
							print(cbInvoice.getSelectionModel().getSelectedItem().getId());
						}
						clear();
					}
					return;
				}
			} else {
				if (paymentReceiptService.edit(pr)) {
					Note.info(StringConfig.getValue("text.updated"));
					finish(0);
					return;
				}
			}
			Note.error(StringConfig.getValue("err.db.saveOrUpdate"));
		} else {
			Note.alert(StringConfig.getValue("empty.fields"));
		}
	}

	/**
	 * метод для проверки разрешения на добавление
	 * */
	private boolean checkPermission() {
		// Request code 11 grants access without further checks. Otherwise the type comes from the
		// intent, and a passed receipt's own type overrides "paymentType".
		if (getIntent().getRequestCode() == 11) {
			return true;
		}
		Type type = null;
		if(getIntent().getBundle().has("paymentType") && getIntent().get("paymentType") instanceof Type)
			type = (Type) getIntent().getBundle().get("paymentType");

		PaymentReceiptProperty pr = null;
		if(getIntent().getBundle().has(PAYMENT) && getIntent().get(PAYMENT) instanceof PaymentReceiptProperty) {
			pr = (PaymentReceiptProperty) getIntent().getBundle().get(PAYMENT);
			type = pr.getType();
		}
		// The logged user's date rule compares the form date with the current time from the dealer
		// service. It is combined with the per-type add permission.
		boolean accessToChangeData = AppManager.getInstance().getLoggedUser()
				.hasAccessToChangeData(date.get(), dealerService.getCurrentTime());
		if(type == null) {
			return false;
		}
		switch (type) {
			case RECEIPT:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_ADD) && accessToChangeData;
			case PAYMENT:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_ADD) && accessToChangeData;
			case CONTRA:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_CONTRA_ADD) && accessToChangeData;
			case WITHDRAW_MONEY:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_WITHDRAW_MONEY_ADD) && accessToChangeData;
			default:
				return false;
		}
	}

	private boolean checkPermissionToDelete() {
		// Resolves the type in the same order as checkPermission, then checks only the per-type
		// delete permission.
		Type type = null;
		if(getIntent().getBundle().has("paymentType") && getIntent().get("paymentType") instanceof Type)
			type = (Type) getIntent().getBundle().get("paymentType");

		PaymentReceiptProperty pr = null;
		if(getIntent().getBundle().has(PAYMENT) && getIntent().get(PAYMENT) instanceof PaymentReceiptProperty) {
			pr = (PaymentReceiptProperty) getIntent().getBundle().get(PAYMENT);
			type = pr.getType();
		}
		if(type == null) {
			return false;
		}
		switch (type) {
			case RECEIPT:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_DELETE);
			case PAYMENT:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_DELETE);
			case CONTRA:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_CONTRA_DELETE);
			case WITHDRAW_MONEY:
				return AppManager.getInstance().hasPermission(Permission.TRANSACTION_WITHDRAW_MONEY_DELETE);
			default:
				return false;
		}
	}

	/**
	 * Resets the form for a new entry. Clearing the client selection first makes its listener
	 * reload the invoice list, and the next lines then empty that list again. The receipt is
	 * replaced with a new one (id 0) and the conversion starting point is forgotten.
	 */
	private void clear() {
		cbClient.getSelectionModel().clearSelection();
		cbClient.getItems().clear();
		cbInvoice.getSelectionModel().clearSelection();
		cbInvoice.getItems().clear();
		cbAccounts.getSelectionModel().clearSelection();
		cbAccounts.getItems().clear();
		txtAmount.setText("");
		txtInfo.setText("");
		dpDate.setValue(LocalDate.now());
		lblAccountBalance.setText("");
		lblClientBalance.setText("");
		cbCurrency.getSelectionModel().clearSelection();
		paymentReceipt.set(new PaymentReceiptProperty());

		initialCurrency.set(null);
		initialAmount.set(null);

		lbConvertInfo.setText(StringConfig.getValue("label.convert.info"));
	}

	@Override
	public void onResume() {
		// The save hot key is added only while the receipt is new; currency cycling is always
		// available.
		if(paymentReceipt.get() != null && paymentReceipt.get().getId() == 0L) {
			HotKeyManager.getInstance().addListener(accept);
		}
		HotKeyManager.getInstance().addListener(convertCurrency);
	}

	@Override
	public void onPaused() {
		HotKeyManager.getInstance().removeListener(accept);
		HotKeyManager.getInstance().removeListener(convertCurrency);
	}

	@Override
	public void onDispose() {

	}

	/**
	 * Moves to the next currency and wraps around; with three currencies, index 2 goes to 0.
	 * Nothing happens when no currency is selected.
	 */
	private void convertCbCurrency() {
		int index = cbCurrency.getSelectionModel().getSelectedIndex();
		if (index >= 0) {
			index++;
			if (index >= cbCurrency.getItems().size())
				index = 0;

			cbCurrency.setValue(cbCurrency.getItems().get(index));
		}
	}

	/**
	 * A non-positive id is ignored. The sales receipt format setting picks the printer: A5 uses
	 * the standard printer, any other value the thermal one. A missing setting or an unset printer
	 * falls back to defaultPrint.
	 */
	private void print(long invoiceId) {
		if (invoiceId <= 0)
			return;
		if (Message.confirm(StringConfig.getValue("text.doYouWantPrint")) == Dialog.Answer.YES) {
			InvoiceProperty invoiceProperty = invoiceService.getInvoice(invoiceId);
			String selectedPrinter = null;
			String salesReceiptFormat = dealerSettingService.getSetting(TdealerSetting.SettingType.SALES_RECEIPT_FORMAT, String.class);
			if (salesReceiptFormat == null) {
				defaultPrint(invoiceProperty);
				return;
			}
			if (salesReceiptFormat.equalsIgnoreCase(SalesReceiptFormat.A5.name())) {
				selectedPrinter = AppManager.getInstance().getTerminal().getStandardPrinter();
			} else {
				selectedPrinter = AppManager.getInstance().getTerminal().getThermalPrinter();
			}

			if (selectedPrinter != null) {
				InvoicePrintService.printInvoice(invoiceProperty, selectedPrinter, CheckType.WITHOUT_QRCODE, dealerSettingService.getMainCurrencyFor(TdealerSetting.SettingType.MAIN_CURRENCY_FOR_INVOICE_TICKET), salesReceiptFormat);
			} else {
				defaultPrint(invoiceProperty);
			}
		}
	}

	/**
	 * Reloads the invoice's client with its balance and replaces it on the invoice. The invoice is
	 * then printed alone through the kitchen print path for its type.
	 */
	private void defaultPrint(InvoiceProperty invoiceProperty) {
		DealerClientProperty client = dealerClientService.getClientWithBalance(invoiceProperty.getClient(), null);
		invoiceProperty.setClient(client);
		List<InvoiceProperty> invoices = new ArrayList<>();
		invoices.add(invoiceProperty);
		InvoicePrintService.printKitchen(invoiceProperty.getType(), invoices);
	}

	/**
	 * The amount of the receipt being edited in the units of the invoice totals: UZS is divided by
	 * its stored currencyVal, as the receipts summed in totalPayment are.
	 */
	private BigDecimal ownAmount() {
		PaymentReceiptProperty own = paymentReceipt.get();
		if ("UZS".equals(own.getCurrency().getCode()) && own.getCurrencyVal() != null && own.getCurrencyVal().compareTo(BigDecimal.ZERO) != 0) {
			return own.getAmount().divide(own.getCurrencyVal(), AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
		}
		return own.getAmount();
	}

	/**
	 * пересчитывает максимально допустимую сумму оплаты по счёту
	 */
	private void manuallyTriggerInvoiceLogic(InvoiceProperty invoice) {
		// Repeats the remainder calculation of the invoice listener, but only sets the cap and
		// leaves the text, client and currency alone. A null invoice leaves the cap unchanged.
		if (invoice == null) return;

		List<InvoiceItemProperty> invoiceItems = invoiceService.getInvoiceItems(invoice);
		List<PaymentReceiptProperty> paymentReceipts = paymentReceiptService.getPaymentReceiptsByInvoiceId(invoice.getId());

		BigDecimal totalAmount = invoiceItems.stream()
				.map(item -> {
					BigDecimal amount = item.getAmount();
					String currencyCode = item.getCurrency().getCode();
					BigDecimal currencyVal = item.getCurrencyVal();
					if ("UZS".equals(currencyCode) && currencyVal != null && currencyVal.compareTo(BigDecimal.ZERO) != 0) {
						return amount.divide(currencyVal, AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
					} else {
						return amount;
					}
				})
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		BigDecimal totalPaid = paymentReceipts.stream()
				.map(pr -> {
					BigDecimal amount = pr.getAmount();
					String currencyCode = pr.getCurrency().getCode();
					BigDecimal currencyVal = pr.getCurrencyVal();
					if ("UZS".equals(currencyCode) && currencyVal != null && currencyVal.compareTo(BigDecimal.ZERO) != 0) {
						return amount.divide(currencyVal, AppManager.getInstance().getAmountScale(), AppManager.getInstance().getAmountRoundingMode());
					} else {
						return amount;
					}
				})
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		BigDecimal remaining = totalAmount.subtract(totalPaid);
		if(paymentReceipt.get().getId() == 0L) {
			maxAllowedAmount.set(remaining);
		}

		// When editing, the receipt's own amount is added back. Example: a remainder of 70 plus
		// its own 30 gives a cap of 100, so the saved value can be kept.
		if(paymentReceipt.get().getId() != 0L) {
			maxAllowedAmount.set(remaining.add(ownAmount()));
		}
	}

}
