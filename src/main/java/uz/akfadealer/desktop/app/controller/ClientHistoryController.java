/*
 * Shows one dealer client's transactions for a date range in a table, with footer rows giving
 * opening, current-period and closing balances split by currency, and exports the same figures to
 * an Excel file. The constructor loads the FXML with this object as both root and controller.
 * onCreate wires widgets and column width bindings, and records how many fixed children each
 * footer HBox starts with. onStart takes the client and dates from the intent bundle, falls back
 * to today and the first of the month, and then calls syncBase. syncBase reloads the rows and
 * rebuilds the per-currency footer labels; the refresh button and a returning payment screen both
 * call it again.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoComplete;
import uz.akfadealer.desktop.common.widgets.ComboBoxAutoCompleteListener;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

/**
 * Screen driven by the NavigateScreen lifecycle: FXML fields are ready only after construction,
 * onCreate runs the one-time wiring, and onStart loads the data.
 */
public class ClientHistoryController extends NavigateScreen.Screen {
	private ReportClientService reportClientService = new ReportClientService();
	private DealerClientService dealerClientService = new DealerClientService();
	private PaymentReceiptService paymentReceiptService = new PaymentReceiptService();
	private CurrencyService currencyService = new CurrencyService();

	/**
	 * Rows of the history table; tbClient shows this list itself, so the clear and setAll calls in
	 * syncBase redraw the table.
	 */
	private ListProperty<ReportClientProperty> listDealerClient = new SimpleListProperty<>(
			FXCollections.observableArrayList());
	/**
	 * Item list of cbClient; onStart adds the client passed in the bundle to it so that client can
	 * be selected.
	 */
	private ListProperty<DealerClientProperty> clients = new SimpleListProperty<>(
			FXCollections.observableArrayList());
	@SuppressWarnings("unused")
	private DealerClient.AccountType accountType;
	/**
	 * Bundle keys for callers; onStart reads CLIENT as a numeric client id.
	 */
	public static final String ACCOUNT_TYPE = "account_type";
	public static final String CLIENT = "client";

	@FXML
	private Label lbTitle, lbOpeningAllTotal, lbOpeningVouchNomerTotal, lbCurrentAllTotal, lbCurrentVouchNomerTotal,
			lbClosingAllTotal, lbClosingVouchNomerTotal, lbDate;

	@FXML
	private DatePicker dpFromDate, dpToDate;
	@FXML
	private Button btnRefresh, btnExcel, btnPrint, btnBack;

	@FXML
	private TableView<ReportClientProperty> tbClient;

	@FXML
	private TableColumn<ReportClientProperty, String> colDate;

	@FXML
	private TableColumn<ReportClientProperty, String> colTime;

	@FXML
	private TableColumn<ReportClientProperty, String> colParticule;

	@FXML
	private TableColumn<ReportClientProperty, String> colVouchType;

	@FXML
	private TableColumn<ReportClientProperty, String> colVouchNomer;

	@FXML
	private TableColumn<ReportClientProperty, String> colDebit;

	@FXML
	private TableColumn<ReportClientProperty, String> colCredit;

	@FXML
	private TableColumn<ReportClientProperty, String> colVouchInfo;

	@FXML
	private ComboBox<DealerClientProperty> cbClient;

	/**
	 * Created in code in onCreate rather than from FXML; syncBase puts them at the head of
	 * hbCurrency only when the period has rows.
	 */
	private Label lbCurrencyAllTotal, lbCurrencyVoucherNomerTotal;
	@FXML
	private HBox hbCurrency, hbOpening, hbCurrent, hbClosing;

	/**
	 * Child counts of the footer HBoxes as loaded from FXML; syncBase removes everything past
	 * these indexes, so the fixed labels survive repeated refreshes while the old currency labels
	 * are dropped.
	 */
	private IntegerProperty defaultFooterOpeningSize = new SimpleIntegerProperty();
	private IntegerProperty defaultFooterCurrentSize = new SimpleIntegerProperty();
	private IntegerProperty defaultFooterClosingSize = new SimpleIntegerProperty();
	/**
	 * Currently chosen client, copied from the cbClient selection; while it is null, syncBase
	 * loads no rows and no balances.
	 */
	private ObjectProperty<DealerClientProperty> client = new SimpleObjectProperty<>();

	/**
	 * Date copies of the two pickers, set by listeners in onCreate; a cleared picker sets the
	 * current moment instead of null.
	 */
	private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
	private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();
	/**
	 * Combined width of the first four columns, shared by every "all total" footer label so they
	 * line up with the table.
	 */
	private DoubleProperty allTotalWidthProperty = new SimpleDoubleProperty(0);

	public ClientHistoryController() {
		try {
			FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/client_history.fxml"),
					StringConfig.getPropertiesFromResource());
			fxml.setRoot(this);
			fxml.setController(this);
			fxml.load();
		} catch (IOException ex) {
			Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
		}
	}

	/**
	 * Rebuilds table rows and all footer rows. Opening balances are read one second before
	 * fromDate and closing balances 86399 seconds after toDate; with toDate at midnight, that is
	 * 23:59:59 of the last day, so the whole last day is included.
	 */
	private void syncBase() {
		listDealerClient.clear();
		// Resets the scroll position so a new result starts at its first row.
		tbClient.scrollTo(0);

		List<CurrencyProperty> currencyList = currencyService.getListCurrency();
		List<DealerClientProperty> openingList = null;
		List<DealerClientProperty> closingList = null;

		// With no client, openingList and closingList stay null, and the footer sections below are
		// only cleared, not refilled.
		if (client.get() != null) {
			listDealerClient.setAll(
					reportClientService.clientHistory(client.get().getId(), fromDate.get(), toDate.get()));
			openingList = dealerClientService.getClientWithBalanceByCurrency(client.get(),
					DateUtil.addSeconds(fromDate.get(), -1));
			closingList = dealerClientService.getClientWithBalanceByCurrency(client.get(),
					DateUtil.addSeconds(toDate.get(), 86399));
		}

		// Clear and populate footerOpening
		if (hbOpening.getChildren().size() > defaultFooterOpeningSize.get()) {
			hbOpening.getChildren().remove(defaultFooterOpeningSize.get(), hbOpening.getChildren().size());
		}

		List<Node> openingDebitList = new ArrayList<>();
		List<Node> openingCreditList = new ArrayList<>();

		// One debit label and one credit label per currency, in currencyList order; each takes the
		// column width divided by the number of currencies, e.g. colDebit at 380 px with 2
		// currencies gives 190 px per label.
		if (openingList != null && !openingList.isEmpty()) {
			for (CurrencyProperty currency : currencyList) {
				Label lbOpeningDebit = new Label();
				lbOpeningDebit.getStyleClass().add("footer-box-cell-label");
				lbOpeningDebit.setAlignment(Pos.CENTER_RIGHT);
				lbOpeningDebit.prefWidthProperty().bind(colDebit.widthProperty().divide(currencyList.size()));
				Label lbOpeningCredit = new Label();
				lbOpeningCredit.getStyleClass().add("footer-box-cell-label");
				lbOpeningCredit.setAlignment(Pos.CENTER_RIGHT);
				lbOpeningCredit.prefWidthProperty().bind(colCredit.widthProperty().divide(currencyList.size()));
				for (DealerClientProperty opening : openingList) {
					// Several balance entries could match one currency; each match overwrites the
					// label text, so the last match wins.
					if (opening.getCurrency().getSid() == currency.getSid()) {
						// A positive balance goes under debit; a zero, negative or null balance
						// goes under credit with its sign as stored.
						if (opening.getBalance() != null && opening.getBalance().compareTo(BigDecimal.ZERO) > 0) {
							lbOpeningDebit.setText(CurrencyUtils.toAmount(opening.getBalance()));
						} else {
							lbOpeningCredit.setText(CurrencyUtils.toAmount(opening.getBalance()));
						}
					}
				}
				Separator sepV1 = new Separator(Orientation.VERTICAL);
				Separator sepV2 = new Separator(Orientation.VERTICAL);
				// All debit labels are collected before any credit label, so the row reads debit
				// currencies then credit currencies, the same order as the hbCurrency header.
				openingDebitList.addAll(Arrays.asList(lbOpeningDebit, sepV1));
				openingCreditList.addAll(Arrays.asList(lbOpeningCredit, sepV2));
			}
		}
		// Even when no balances exist, these add empty lists, so the HBox keeps only its fixed
		// children.
		hbOpening.getChildren().addAll(openingDebitList);
		hbOpening.getChildren().addAll(openingCreditList);

		// Clear and populate footerClosing
		if (hbClosing.getChildren().size() > defaultFooterClosingSize.get()) {
			hbClosing.getChildren().remove(defaultFooterClosingSize.get(), hbClosing.getChildren().size());
		}

		List<Node> closingDebitList = new ArrayList<>();
		List<Node> closingCreditList = new ArrayList<>();

		if (closingList != null && !closingList.isEmpty()) {
			for (CurrencyProperty currency : currencyList) {
				Label lbClosingDebit = new Label();
				lbClosingDebit.getStyleClass().add("footer-box-cell-label");
				lbClosingDebit.setAlignment(Pos.CENTER_RIGHT);
				lbClosingDebit.prefWidthProperty().bind(colDebit.widthProperty().divide(currencyList.size()));
				Label lbClosingCredit = new Label();
				lbClosingCredit.getStyleClass().add("footer-box-cell-label");
				lbClosingCredit.setAlignment(Pos.CENTER_RIGHT);
				lbClosingCredit.prefWidthProperty().bind(colCredit.widthProperty().divide(currencyList.size()));
				for (DealerClientProperty closing : closingList) {
					if (closing.getCurrency().getSid() == currency.getSid()) {
						if (closing.getBalance() != null && closing.getBalance().compareTo(BigDecimal.ZERO) > 0) {
							lbClosingDebit.setText(CurrencyUtils.toAmount(closing.getBalance()));
						} else {
							lbClosingCredit.setText(CurrencyUtils.toAmount(closing.getBalance()));
						}
					}
				}
				Separator sepV1 = new Separator(Orientation.VERTICAL);
				Separator sepV2 = new Separator(Orientation.VERTICAL);
				closingDebitList.addAll(Arrays.asList(lbClosingDebit, sepV1));
				closingCreditList.addAll(Arrays.asList(lbClosingCredit, sepV2));
			}
		}
		hbClosing.getChildren().addAll(closingDebitList);
		hbClosing.getChildren().addAll(closingCreditList);

		// Process listDealerClient for calculating totals
		Map<String, BigDecimal> debitMap = new HashMap<>();
		Map<String, BigDecimal> creditMap = new HashMap<>();

		listDealerClient.forEach(client -> {
			if (client.getDebit() != null)
				debitMap.put(client.getCurrency().getCode(),
						debitMap.getOrDefault(client.getCurrency().getCode(), BigDecimal.ZERO).add(client.getDebit()));
			if (client.getCredit() != null)
				creditMap.put(client.getCurrency().getCode(),
						creditMap.getOrDefault(client.getCurrency().getCode(), BigDecimal.ZERO).add(client.getCredit()));
		});

		// The currency header is rebuilt from scratch on each call and filled only when rows
		// exist.
		hbCurrency.getChildren().clear();

		// Clear and populate footerCurrent
		if (hbCurrent.getChildren().size() > defaultFooterCurrentSize.get()) {
			hbCurrent.getChildren().remove(defaultFooterCurrentSize.get(), hbCurrent.getChildren().size());
		}

		// For a period without rows, the current footer and the currency header stay empty even
		// though the opening and closing balances were filled above.
		if (!listDealerClient.isEmpty()) {
			// Populate footerCurrent with currency totals
			List<Node> debitNodes = new ArrayList<>();
			List<Node> creditNodes = new ArrayList<>();
			for (CurrencyProperty currency : currencyList) {
				// A currency with no debit rows in the period has no map entry, so toAmount
				// receives null here.
				Label lbCurrentDebit = new Label(CurrencyUtils.toAmount(debitMap.get(currency.getCode())));
				lbCurrentDebit.prefWidthProperty().bind(colDebit.widthProperty().divide(currencyList.size()));
				lbCurrentDebit.getStyleClass().add("footer-box-cell-label");
				lbCurrentDebit.setAlignment(Pos.CENTER_RIGHT);
				Separator sepV1 = new Separator(Orientation.VERTICAL);
				debitNodes.addAll(Arrays.asList(lbCurrentDebit, sepV1));

				Label lbCurrentCredit = new Label(CurrencyUtils.toAmount(creditMap.get(currency.getCode())));
				lbCurrentCredit.prefWidthProperty().bind(colCredit.widthProperty().divide(currencyList.size()));
				lbCurrentCredit.getStyleClass().add("footer-box-cell-label");
				lbCurrentCredit.setAlignment(Pos.CENTER_RIGHT);
				Separator sepV2 = new Separator(Orientation.VERTICAL);
				creditNodes.addAll(Arrays.asList(lbCurrentCredit, sepV2));
			}
			hbCurrent.getChildren().addAll(debitNodes);
			hbCurrent.getChildren().addAll(creditNodes);

			// Populate hbCurrency with currency header bindings
			hbCurrency.getChildren().addAll(lbCurrencyAllTotal, new Separator(Orientation.VERTICAL),
					lbCurrencyVoucherNomerTotal, new Separator(Orientation.VERTICAL));
			for (CurrencyProperty currency : currencyList) {
				Label lbCurrency = new Label(currency.getCode());
				lbCurrency.setAlignment(Pos.CENTER);
				lbCurrency.getStyleClass().add("footer-box-cell-label");
				Separator sep = new Separator(Orientation.VERTICAL);
				lbCurrency.prefWidthProperty().bind(colDebit.widthProperty().divide(currencyList.size()));
				hbCurrency.getChildren().addAll(lbCurrency, sep);
			}
			for (CurrencyProperty currency : currencyList) {
				Label lbCurrency = new Label(currency.getCode());
				lbCurrency.setAlignment(Pos.CENTER);
				lbCurrency.getStyleClass().add("footer-box-cell-label");
				Separator sep = new Separator(Orientation.VERTICAL);
				lbCurrency.prefWidthProperty().bind(colCredit.widthProperty().divide(currencyList.size()));
				hbCurrency.getChildren().addAll(lbCurrency, sep);
			}
		}

	}

	private void table() {
		// Widths are percentages of the table width summing to 99, each minus 1 px; for a 1000 px
		// table, date gets 89 px, debit and credit 189 px each.
		colDate.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 9 / 100).subtract(1));
		colTime.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 8 / 100).subtract(1));
		colParticule.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 12 / 100).subtract(1));
		colVouchType.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 12 / 100).subtract(1));
		colVouchNomer.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 10 / 100).subtract(1));
		colVouchInfo.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 10 / 100).subtract(1));
		colDebit.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 19 / 100).subtract(1));
		colCredit.prefWidthProperty().bind(tbClient.widthProperty().multiply((double) 19 / 100).subtract(1));

		// Dates are shown as dd-MM-yyyy text; the comparator parses them back so sorting is
		// chronological, since plain text order would sort by day first. A value that does not
		// parse throws a RuntimeException from the sort.
		colDate.setCellValueFactory(cellData -> {
			if (cellData.getValue() != null) {
				return new SimpleStringProperty(
						Time.toString(cellData.getValue().getDate(), "dd-MM-yyyy"));
			}
			return null;
		});
		colDate.setComparator((dateTime1, dateTime2) -> {
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
			try {
				Date date1 = format.parse(dateTime1);
				Date date2 = format.parse(dateTime2);
				return date1.compareTo(date2);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		});
		// The row type decides which enum the stored number indexes; getVchType is used as an
		// ordinal into values(), so it must lie within that enum's range. Other types leave the
		// cell empty.
		colVouchType.setCellValueFactory(cellData -> {
			if (cellData.getValue() != null) {
				switch (cellData.getValue().getType()) {
				case "invoice":
					return new SimpleStringProperty(
							Invoice.Type.values()[cellData.getValue().getVchType()].getTitle());
				case "payment":
					return new SimpleStringProperty(
							PaymentReceipt.Type.values()[cellData.getValue().getVchType()].getTitle());
					
				default:
					return null;
				}
			}
			return null;
		});

		// Returns the row's own text property, so later changes to it show in the cell without a
		// refresh.
		colDebit.setCellValueFactory(cellData -> {
			if (cellData.getValue() != null && cellData.getValue().getDebit() != null) {
				return cellData.getValue().getDebitText();
			}
			return null;
		});
		// Null cells sort first. Spaces, such as thousands separators, are stripped and the text
		// is parsed with the default locale, so "1 200" ranks above "950" instead of below it as
		// plain text would; text that fails to parse falls back to string order.
		colDebit.setComparator((value1, value2) -> {
			if (value1 == null && value2 == null) {
				return 0;
			}
			if (value1 == null) {
				return -1;
			}
			if (value2 == null) {
				return 1;
			}
			try {
				// Convert the string to a numeric value
				NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
				BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
				BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
				return amount1.compareTo(amount2);
			} catch (ParseException | NumberFormatException e) {
				// Handle parsing errors if the amount is not in the expected format
				return value1.compareTo(value2);
			}
		});

		colCredit.setCellValueFactory(cellData -> {
			if (cellData.getValue() != null && cellData.getValue().getCreditText() != null) {
				return cellData.getValue().getCreditText();
			}
			return null;
		});
		colCredit.setComparator((value1, value2) -> {
			if (value1 == null && value2 == null) {
				return 0;
			}
			if (value1 == null) {
				return -1;
			}
			if (value2 == null) {
				return 1;
			}
			try {
				// Convert the string to a numeric value
				NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
				BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
				BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
				return amount1.compareTo(amount2);
			} catch (ParseException | NumberFormatException e) {
				return value1.compareTo(value2);
			}
		});

		// Enter and a primary-button double click both open the selected row through invoiceEdit.
		tbClient.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				invoiceEdit(tbClient.getSelectionModel().getSelectedItem());
			}
		});

		tbClient.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				if (event.getClickCount() == 2) {
					invoiceEdit(tbClient.getSelectionModel().getSelectedItem());
				}
			}
		});

	}

	/**
	 * Invoices open InvoiceViewController with the voucher id, the client and the row date, and no
	 * result is awaited. Payments first load the receipt by voucher id, then open the edit screen
	 * with request code 15 so onScreenResult can refresh afterwards. Any other type does nothing.
	 */
	private void invoiceEdit(ReportClientProperty clientProperty) {
		// nothing selected
		if (clientProperty == null) {
			return;
		}
		NavigateScreen.Intent intent = null;
		switch (clientProperty.getType()) {
		case "invoice":
			Bundle bundle = Bundle.create().put(InvoiceViewController.INVOICE, clientProperty.getVchId())
					.put(InvoiceViewController.DEALER_CLIENT, cbClient.getValue())
					.put(InvoiceViewController.INVOICE_DATE, clientProperty.getDate());
			intent = new NavigateScreen.Intent(this, InvoiceViewController.class, bundle);
			startScreen(intent);
			break;
		case "payment":
			PaymentReceiptProperty pr = paymentReceiptService
					.getPaymentReceipt(clientProperty.getVchId());
			intent = new NavigateScreen.Intent(this, PaymentReceiptAddOrEditController.class,
					Bundle.create().put("payment", pr));
			startScreenForResult(intent, 15);
			break;
		}
	}

	@Override
	public void onScreenResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == 15 && resultCode == 0) {
			syncBase();
		}
	}

	/**
	 * Autocomplete searches clients of every account type by the typed text, ignoring the limit
	 * argument; selected does nothing because the selection listener in onCreate already updates
	 * client.
	 */
	private void synchronizedComboClients() {
		new ComboBoxAutoComplete<>(cbClient, new ComboBoxAutoCompleteListener<DealerClientProperty>() {

			@Override
			public List<DealerClientProperty> load(String text, int limit) {
				return dealerClientService.list(text, DealerClient.AccountType.values());
			}

			@Override
			public void selected(DealerClientProperty item) {
			}
		});
	}

	@Override
	public void onCreate() {
		// Must run before the first syncBase, because these counts have to reflect only the
		// children defined in FXML.
		defaultFooterOpeningSize.setValue(hbOpening.getChildren().size());
		defaultFooterCurrentSize.setValue(hbCurrent.getChildren().size());
		defaultFooterClosingSize.setValue(hbClosing.getChildren().size());
		btnRefresh.setOnAction(event -> syncBase());
		btnBack.setOnAction(event -> finish(0));
		dpFromDate.setConverter(Time.converter);
		dpToDate.setConverter(Time.converter);
		cbClient.setConverter(new MyComboBoxConverter<>());
		cbClient.setCellFactory(listView -> new MyComboBoxItem<>());
		cbClient.setButtonCell(new MyComboBoxItem<>());

		// The picker listeners only store dates and never reload; the table changes only when
		// syncBase runs, from onStart or the refresh button.
		dpToDate.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				toDate.setValue(DateUtil.fromLocale(newValue));
			} else {
				toDate.setValue(new Date());
			}
		});

		dpFromDate.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				fromDate.setValue(DateUtil.fromLocale(newValue));
			} else {
				fromDate.setValue(new Date());
			}
		});

		tbClient.setItems(listDealerClient);
		lbTitle.setText(StringConfig.getValue("menu.client.history"));
		table();

		// footer
		lbOpeningVouchNomerTotal.prefWidthProperty().bind(colVouchInfo.widthProperty().add(colVouchNomer.widthProperty()));
		lbCurrentVouchNomerTotal.prefWidthProperty().bind(colVouchInfo.widthProperty().add(colVouchNomer.widthProperty()));
		lbClosingVouchNomerTotal.prefWidthProperty().bind(colVouchInfo.widthProperty().add(colVouchNomer.widthProperty()));
		lbOpeningVouchNomerTotal.setText(StringConfig.getValue("dealerClient.openingBalance"));
		lbCurrentVouchNomerTotal.setText(StringConfig.getValue("dealerClient.currentBalance"));
		lbClosingVouchNomerTotal.setText(StringConfig.getValue("dealerClient.closingBalance"));
		lbOpeningVouchNomerTotal.setAlignment(Pos.CENTER_RIGHT);
		lbCurrentVouchNomerTotal.setAlignment(Pos.CENTER_RIGHT);
		lbClosingVouchNomerTotal.setAlignment(Pos.CENTER_RIGHT);


		// Combo
		cbClient.setItems(clients);
		synchronizedComboClients();
		// Any selection, including one made programmatically in onStart, updates client, which
		// syncBase reads.
		cbClient.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> client.setValue(newValue));

		// footer
		lbCurrencyAllTotal = new Label();
		lbCurrencyVoucherNomerTotal = new Label();
		lbCurrencyVoucherNomerTotal.prefWidthProperty().bind(colVouchNomer.widthProperty().add(colVouchInfo.widthProperty()));

		// Listens to the widths and visibility of the columns at indexes 0 to 3 and to
		// colVouchInfo visibility, so it recomputes on resize or hide. The indexes follow the
		// column order defined in the FXML.
		allTotalWidthProperty.bind(new DoubleBinding() {
			{
				bind(tbClient.getColumns().get(0).widthProperty(), tbClient.getColumns().get(1).widthProperty(),
						tbClient.getColumns().get(2).widthProperty(), tbClient.getColumns().get(3).widthProperty(),
						colVouchInfo.visibleProperty());
				bind(tbClient.getColumns().get(0).visibleProperty(), tbClient.getColumns().get(1).visibleProperty(),
						tbClient.getColumns().get(2).visibleProperty(), tbClient.getColumns().get(3).visibleProperty());
			}

			@Override
			protected double computeValue() {
				double value = 0;
				// Sums the visible columns among the first four, e.g. 89 + 79 + 119 + 119 = 406
				// px, then subtracts colVouchInfo's width when that column is hidden.
				for (int i = 0; i < 4; i++) {
					if (tbClient.getColumns().get(i).isVisible()) {
						value += tbClient.getColumns().get(i).getWidth();
					}
				}

				if (!colVouchInfo.isVisible()) {
					value -= colVouchInfo.getWidth();
				}

				return value;
			}
		});
		lbOpeningAllTotal.prefWidthProperty().bind(allTotalWidthProperty);
		lbCurrentAllTotal.prefWidthProperty().bind(allTotalWidthProperty);
		lbClosingAllTotal.prefWidthProperty().bind(allTotalWidthProperty);
		lbCurrencyAllTotal.prefWidthProperty().bind(allTotalWidthProperty);
	}

	@Override
	public void onStart() {
		// With a client id in the bundle, the client is loaded, added to the combo and selected,
		// which sets client through the listener; the back button is shown only in that case.
		if (getIntent().getBundle().has(CLIENT) && getIntent().get(CLIENT) instanceof Number) {
			Long clientId = (Long) getIntent().get(CLIENT);
			DealerClientProperty clientProperty = dealerClientService.getClient(clientId);
			cbClient.getItems().add(clientProperty);
			cbClient.getSelectionModel().select(clientProperty);
			btnBack.setVisible(true);
		} else {
			btnBack.setVisible(false);
		}

		// Dates passed in the bundle fill the pickers, and the picker listeners turn them into
		// fromDate and toDate.
		if (getIntent().getBundle().has("from_date") && getIntent().getBundle().get("from_date") instanceof Date) {
			dpFromDate.setValue(DateUtil.toLocale((Date) getIntent().getBundle().get("from_date")));
		}

		if (getIntent().getBundle().has("to_date") && getIntent().getBundle().get("to_date") instanceof Date) {
			dpToDate.setValue(DateUtil.toLocale((Date) getIntent().getBundle().get("to_date")));
		}

		Date now = new Date();

		// Defaults apply only to empty pickers: the to date becomes today, and the from date
		// becomes midnight on the first of the current month, built from getYear and getMonth.
		if (dpToDate.getValue() == null) dpToDate.setValue(LocalDate.now());
		if (dpFromDate.getValue() == null) {
			dpFromDate.setValue(DateUtil.toLocaleOrNow(new Date(now.getYear(), now.getMonth(), 1)));
		}

		// Called last, so that client and both dates are already set.
		syncBase();
	}

	@Override
	public void onDispose() {
	}

	@FXML
	void excelAction(ActionEvent event) {
		// The button is disabled for the whole export and re-enabled at the end, after any
		// exception has been caught.
		Button excelBtn = (Button) event.getSource();
		excelBtn.setDisable(true);
		String[] headers = { StringConfig.getValue("label.date"), StringConfig.getValue("label.time"),
				StringConfig.getValue("dealerClient.particular"), StringConfig.getValue("label.vchtype"),
				StringConfig.getValue("label.vchnomer"), StringConfig.getValue("label.info"),
				StringConfig.getValue("dealerClient.debit"), StringConfig.getValue("dealerClient.credit") };
		// Field keys for ExcelWriter; there are nine of them, matching the nine-entry span arrays
		// passed below, with currency last.
		String[] fields = { "vchDate", "vchTime", "particular", "invoiceType", "voucherNumber", "info", "debit",
				"credit", "currency" };

		List<CurrencyProperty> currencyList = currencyService.getListCurrency();
		List<ExcelItem.ClientHistory> dataset = new ArrayList<>();
		List<ExcelItem.ClientHistory> footer = new ArrayList<>();
		// Exports the table's current items, so the file follows the rows loaded by the last
		// syncBase.
		List<ReportClientProperty> dealerClientProperties = tbClient.getItems();
		int count = 1;

		Map<String, BigDecimal> debitTotal = new LinkedHashMap<>();
		Map<String, BigDecimal> creditTotal = new LinkedHashMap<>();

		// Sums per-currency totals the same way syncBase does; the LinkedHashMap keeps currencies
		// in the order they first appear.
		for (ReportClientProperty item : dealerClientProperties) {
			String vchType = "";
			switch (item.getType()) {
			case "invoice":
				vchType = Invoice.Type.values()[item.getVchType()].getTitle();
				break;
			case "payment":
				vchType = PaymentReceipt.Type.values()[item.getVchType()].getTitle();
				break;
			default:
				vchType = null;
				break;
			}
			// The voucher id is written into the voucher number column of the sheet.
			dataset.add(new ExcelItem.ClientHistory(Time.toString(item.getDate(), "dd-MM-yyyy"), item.getVchTime(),
					item.getParticule(), vchType, item.getVchId(), item.getInfo(), item.getDebit(), item.getCredit(),
					item.getCurrency()));
			
			if (item.getDebit() != null)
				debitTotal.put(item.getCurrency().getCode(),
						debitTotal.getOrDefault(item.getCurrency().getCode(), BigDecimal.ZERO).add(item.getDebit()));
			if (item.getCredit() != null)
				creditTotal.put(item.getCurrency().getCode(),
						creditTotal.getOrDefault(item.getCurrency().getCode(), BigDecimal.ZERO).add(item.getCredit()));			
		}

		// opening and closing balance
		List<DealerClientProperty> openingList = dealerClientService.getClientWithBalanceByCurrency(client.get(),
				DateUtil.addSeconds(fromDate.get(), -1));
		Map<String, BigDecimal> openingDebitTotal = new LinkedHashMap<>();
		Map<String, BigDecimal> openingCreditTotal = new LinkedHashMap<>();

		if (openingList != null && !openingList.isEmpty()) {
			for (DealerClientProperty opening : openingList) {
				if (opening.getBalance() != null) {
					if (opening.getBalance().compareTo(BigDecimal.ZERO) > 0)
						openingDebitTotal.put(opening.getCurrency().getCode(),
								openingDebitTotal.getOrDefault(opening.getCurrency().getCode(), BigDecimal.ZERO)
										.add(opening.getBalance()));
					else
						openingCreditTotal.put(opening.getCurrency().getCode(),
								openingCreditTotal.getOrDefault(opening.getCurrency().getCode(), BigDecimal.ZERO)
										.add(opening.getBalance().multiply(BigDecimal.valueOf(-1))));
				}
			}
		}
		List<DealerClientProperty> closingList = dealerClientService.getClientWithBalanceByCurrency(client.get(),
				DateUtil.addSeconds(toDate.get(), 24 * 60 * 60 - 1));
		Map<String, BigDecimal> closingDebitTotal = new HashMap<>();
		Map<String, BigDecimal> closingCreditTotal = new HashMap<>();
		if (closingList != null && !closingList.isEmpty()) {
			for (DealerClientProperty closing : closingList) {
				if (closing.getBalance() != null) {
					if (closing.getBalance().compareTo(BigDecimal.ZERO) > 0)
						closingDebitTotal.put(closing.getCurrency().getCode(),
								closingDebitTotal.getOrDefault(closing.getCurrency().getCode(), BigDecimal.ZERO)
										.add(closing.getBalance()));
					else
						closingCreditTotal.put(closing.getCurrency().getCode(),
								closingCreditTotal.getOrDefault(closing.getCurrency().getCode(), BigDecimal.ZERO)
										.add(closing.getBalance().multiply(BigDecimal.valueOf(-1))));
				}
			}
		}

		// fill footer - currency
		Map<String, String> debitCurMap = new HashMap<>();
		Map<String, String> creditCurMap = new HashMap<>();
		for (CurrencyProperty currency : currencyList) {
			debitCurMap.put(currency.getCode(), currency.getCode());
			creditCurMap.put(currency.getCode(), currency.getCode());
		}
		// Footer rows go in this order: currency header, opening balance, period totals, closing
		// balance.
		footer.add(new ExcelItem.ClientHistory(null, null, null, null, null, null, debitCurMap, creditCurMap, null));
		footer.add(new ExcelItem.ClientHistory(null, null, null, null, null,
				StringConfig.getValue("dealerClient.openingBalance"), openingDebitTotal, openingCreditTotal, null));
		footer.add(new ExcelItem.ClientHistory(null, null, null, null, null,
				StringConfig.getValue("dealerClient.currentBalance"), debitTotal, creditTotal, null));
		footer.add(new ExcelItem.ClientHistory(null, null, null, null, null,
				StringConfig.getValue("dealerClient.closingBalance"), closingDebitTotal, closingCreditTotal, null));
		try {

			String period = StringConfig.getValue("label.date") + ": " + Time
					.toString(DateUtil.fromLocale(dpFromDate.getValue()), "dd-MM-yyyy")
					+ "/" + Time.toString(DateUtil.fromLocale(dpToDate.getValue()), "dd-MM-yyyy");
			String title = "";
			title = StringConfig.getValue("menu.client.history");
			// Debit and credit each span one column per currency, e.g. with 3 currencies the sheet
			// has 6 + 3 + 3 + 1 = 13 columns; the call returns the path of the written file.
			String outputFilePath = new ExcelWriter<ExcelItem.ClientHistory>().exportMultiColumn(title, period,
					headers, fields, currencyList,
					new int[] { 1, 1, 1, 1, 1, 1, currencyList.size(), currencyList.size(), 1 },
					new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, dataset, footer, "ClientsHistory", true);
			// The file is opened only when the desktop supports the OPEN action; otherwise an info
			// note is shown and the file just stays on disk.
			Desktop desktop = Desktop.getDesktop();
			if (!Desktop.isDesktopSupported()) {
				Note.info(StringConfig.getValue("text.desktopNotSupported"));
			} else if (!desktop.isSupported(Desktop.Action.OPEN)) {
				Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
			} else {
				Link.file(new File(outputFilePath));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		excelBtn.setDisable(false);
	}
}
