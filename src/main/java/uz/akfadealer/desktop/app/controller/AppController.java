/*
 * Controller of the main window: it builds the side menu from permission-gated entries, the header
 * hot-key buttons for sales, purchase, returns, payments and receipts, and the footer status bar,
 * and opens most content screens through a NavigateScreen over boxContent. FXMLLoader calls
 * initialize after injection; it publishes the instance through getInstance, starts the footer
 * clock, the two-hour sync task (server computer only) and the ten-minute client check, and
 * registers the F-key listener. The footer clock refreshes the sync status and currency rates, and
 * it shows a reconnect link while the database is unreachable. Incoming notifications take turns
 * with the footer labels on a five-second cycle of slide animations. exit stops the timers, closes
 * the stage and reopens the login window.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.service.CurrencyRateService;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.SynchronizeService;
import uz.akfadealer.desktop.app.service.TerminalService;
import uz.akfadealer.desktop.app.service.UpdatingService;
import uz.akfadealer.desktop.common.navigation.Navigation;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.OSUtils;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.qr.QrCodeUtil;
import uz.akfadealer.desktop.common.widgets.DateTimeClock;
import uz.akfadealer.desktop.common.widgets.TaskManager;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyListener;
import uz.akfadealer.desktop.common.widgets.hotkey.HotKeyManager;

public class AppController {

	/**
	 * Set in initialize, so it is null until the first main window has loaded. Code outside the
	 * controller, and the clock callback below, reach the controller through it.
	 */
	private static AppController instance;

	@FXML
	private AnchorPane boxContent;
	@FXML
	private VBox boxNotes;
	@FXML
	private VBox boxMenu;
	@FXML
	private HBox hbHotKeys;

	/**
	 * The hot-key buttons are created in code, not in FXML. Their captions are read from
	 * StringConfig when the field is initialized. addHotKeys decides which of them are placed in
	 * hbHotKeys.
	 */
	private Button btnSales = new Button(StringConfig.getValue("hot.sales"));
	private Button btnPurchase = new Button(StringConfig.getValue("hot.purchase"));
	private Button btnReturnClient = new Button(StringConfig.getValue("hot.return.client"));
	private Button btnReturnBase = new Button(StringConfig.getValue("hot.return.supplier"));
	private Button btnPayments = new Button(StringConfig.getValue("hot.payment"));
	private Button btnReceipts = new Button(StringConfig.getValue("hot.receipt"));

	@FXML private Label lbUser;
	/**
	 * Public and also returned by getLbStatus. If the FXML declares a matching fx:id, FXMLLoader
	 * replaces this default Label with the injected one.
	 */
	@FXML
	public Label lbStatus = new Label();
	@FXML
	private Label lbLicenseKey = new Label();

	@FXML
	private Label lbCurrencyRate = new Label();

	@FXML
	private Label lbNotification = new Label();
	@FXML
	private Label lbTerminal = new Label();
	@FXML
	private Label lbVersion = new Label();

	@FXML
	private VBox menuFooter;
	@FXML
	private AnchorPane menuAnchor;
	@FXML
	private ImageView imgMenuDashboard;
	@FXML
	private ScrollPane scrollMenu;

	/**
	 * Field initializers run before the constructor body, so dealerService already exists when the
	 * constructor loads the dealer.
	 */
	private DealerService dealerService = new DealerService();
	private DealerClientService dealerClientService = new DealerClientService();
	private SynchronizeService synchronizeService = new SynchronizeService();
	private CurrencyService currencyService = new CurrencyService();
	private CurrencyRateService currencyRateService = new CurrencyRateService();
	private QrCodeUtil qrCodeUtil = new QrCodeUtil();
	private TerminalService terminalService = new TerminalService();

	private NavigateScreen navigateScreen;
	/**
	 * Captured once when the controller is constructed; initialize reads the terminal, dealer and
	 * logged user from it.
	 */
	private AppManager manager = AppManager.getInstance();

	/**
	 * Tells which side of the notification exchange is showing. Each toggle flips it as soon as
	 * the animations start, not when they finish.
	 */
	private boolean isNotificationVisible = false;

	private Node lastSelectedSubItem;

	@FXML
	private StackPane stackPane;
	@FXML
	private AnchorPane menuPane;
	@FXML
	private HBox userBox;
	@FXML
	private HBox terminalBox;
	@FXML
	private HBox helpBox;
	@FXML
	private HBox exitBox;

	/**
	 * Each action key needs either the ADD or the EDIT permission of its transaction. F1 and F2
	 * are also refused while the count of unsynced invoices has reached the dealer's limit. For
	 * example, with a limit of 50 and 50 unsynced invoices, 50 < 50 is false and F1 does nothing.
	 * F3 to F6 check permissions only, and F11 needs no permission.
	 */
	private HotKeyListener hot = new HotKeyListener() {
		@Override
		public void onKeyPressed(KeyEvent event) {
			if (event.getCode() == KeyCode.F1) {
				// The count is queried on every key press, so the block lifts as soon as a sync
				// lowers it, even if the header buttons have not been rebuilt yet.
				if (synchronizeService.countUnsyncedInvoices() < AppManager.getInstance().getDealer().getLimitUnsynced()) {
					if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_ADD)
							|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_EDIT)) {
						salesAction();
					}
				}
			}

			if (event.getCode() == KeyCode.F2) {
				if (synchronizeService.countUnsyncedInvoices() < AppManager.getInstance().getDealer().getLimitUnsynced()) {
					if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_ADD)
							|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_EDIT)) {
						purchaseAction();
					}
				}
			}

			if (event.getCode() == KeyCode.F3) {
				if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_ADD)
						|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_EDIT)) {
					returnClientAction();
				}
			}
			if (event.getCode() == KeyCode.F4) {
				if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_ADD)
						|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_EDIT)) {
					returnBaseAction();
				}
			}
			if (event.getCode() == KeyCode.F5) {
				if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_ADD)
						|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_EDIT)) {
					paymentsAction();
				}
			}
			if (event.getCode() == KeyCode.F6) {
				if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_ADD)
						|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_EDIT)) {
					receiptsAction();
				}
			}

			if (event.getCode() == KeyCode.F11) {
				showOrHideMenu();
			}
		}
	};

	/**
	 * Callback of the footer clock; self is the clock, and its triggerAction reruns this callback
	 * at once. The currency rates are rebuilt on every run. The status text is chosen from four
	 * cases: a last sync date while syncing, a date only, syncing with no date, or neither.
	 */
	private DateTimeClock dtc = new DateTimeClock((self) -> {
		DealerProperty dealer = AppManager.getInstance().getDealer();
		lbCurrencyRate.setText(getCurrencyRateFooter());
		// Example: with a syncing date set and syncing true, the text shows the date and the
		// syncing terminal's device name. If that terminal is null, an empty name is passed
		// instead.
		if (dealer.getSyncingDate() != null && dealer.isSyncing()) {
			lbStatus.setText(StringConfig.formatValue(
				"text.lastUpdateWidthUpdating",
				Time.toString(dealer.getSyncingDate(), false),
				dealer.getSyncingTerminal() != null ? dealer.getSyncingTerminal().getDeviceName() : ""));
		} else if (dealer.getSyncingDate() != null) {
			lbStatus.setText(StringConfig.formatValue("text.lastUpdate", Time.toString(dealer.getSyncingDate(), false)));
		} else if (dealer.isSyncing()) {
			lbStatus.setText(StringConfig.formatValue("text.updating",
				dealer.getSyncingTerminal() != null ? dealer.getSyncingTerminal().getDeviceName() : ""));
		} else {
			lbStatus.setText(StringConfig.getValue("text.notUpdated"));
		}

		// проверяем соединение с БД; если его нет, выводим кнопку для ручного переподключения
		if (! HibernateUtil.isDatabaseAvailable()) {
			// This overwrites the status just computed and colours it red. The else branch below
			// restores the normal style once the database answers again.
			AppController.getInstance().lbStatus.setText("Соединение с глав.компьютером...");
			AppController.getInstance().lbStatus.setStyle("-fx-text-fill: #a81503");
			// This assumes lbStatus sits in an HBox that has at least two children. The id of the
			// child at index 1 shows whether the reconnect box is already inserted, so repeated
			// ticks do not add a second one.
			if (! "vb_reconnect".equals(lbStatus.getParent().getChildrenUnmodifiable().get(1).getId())) {
				VBox vb = new VBox();
				vb.setAlignment(Pos.CENTER);
				vb.setId("vb_reconnect");
				TextFlow txflow = new TextFlow();
				VBox.setVgrow(txflow, Priority.NEVER);
				Text text = new Text(StringConfig.getValue("button.reconnect"));
				text.getStyleClass().add("tx_flow-db-access");
				txflow.getChildren().add(text);
				vb.getChildren().add(txflow);
				((HBox) lbStatus.getParent()).getChildren().add(1, vb);

				// A click rebuilds the session factory against the configured db-host and reports
				// the result. It then reruns the clock callback so the status and the link update
				// at once and do not wait for the next tick.
				text.setOnMouseClicked(event -> {
					HibernateUtil.buildSessionFactory(Launch.properties.getStr("db-host"));
					if (HibernateUtil.isDatabaseAvailable()) {
						Note.info("Db connection is successfully restored");
					} else {
						Note.alert(StringConfig.getValue("auth.db.failed"));
					}
					self.triggerAction();
				});
			}
		} else {
			// Resets the red colour and restores the left padding of the status label.
			lbStatus.setStyle("-fx-text-fill: #888; -fx-padding: 0 0 0 60px");
			// This matches the insertion above, so the box removed at index 1 is the reconnect box
			// and never the label itself.
			if ("vb_reconnect".equals(lbStatus.getParent().getChildrenUnmodifiable().get(1).getId())) {
				((HBox) lbStatus.getParent()).getChildren().remove(1);
				// the database came back by itself: drop the factory's dead connections, as the link does
				HibernateUtil.buildSessionFactory(Launch.properties.getStr("db-host"));
			}
		}
	});

	/**
	 * Runs a sync every two hours with no end and ignores whether it succeeded. initialize starts
	 * it only on the server computer, and exit stops it.
	 */
	private TaskManager syncTask = (new TaskManager(() -> {
		Modul.instanceSync().onSync(false, isSuccess -> { });
	}, Duration.hours(2), Timeline.INDEFINITE, "SYNCHRONIZE"));

	/**
	 * Every ten minutes, this loads the clients whose checked type is NOT_CORRECTED. If there are
	 * any, it shows a dialog on the FX thread listing them, and choosing one opens that client's
	 * edit screen.
	 */
	private TaskManager dealerClientsNotCorrectedTask = (new TaskManager(() -> {
		List<DealerClientProperty> list = dealerClientService.listByCheckedType(DealerClient.CheckedType.NOT_CORRECTED);
		if (list != null && list.size() > 0) {
			// If another dialog is open, this run is skipped instead of stacking a second dialog;
			// the next run ten minutes later tries again.
			if (Dialog.isShowing()) {
				return;
			}
			Platform.runLater(() -> {
				// At most five clients are listed. For example, 8 flagged clients give subList(0,
				// 5), and 3 give all three.
				Dialog.Result<DealerClientProperty> result = Dialog.messageWithHyperlink(
					StringConfig.getValue("text.correctlyEnterDataOfTheseClients"),
					"", list.subList(0, Math.min(list.size(), 5)));
				if (result != null && result.getData() != null) {
					// The permission is checked only after the user has picked a client. Without
					// the DEALER_CLIENT group, the choice is dropped silently.
					if (! AppManager.getInstance().hasGroup(Permission.Group.DEALER_CLIENT)) {
						return;
					}
					DealerClientProperty dealerClient = result.getData();
					NavigateScreen.Intent intent = null;
					Class<? extends NavigateScreen.Screen> clazz = null;
					// The account type picks the edit screen: DEBITOR or CREDITOR, EXPENSE, or
					// BANK, CASH or DISCOUNT. Any other type leaves clazz null, and then no screen
					// opens.
					if (Arrays.asList(DealerClient.AccountType.DEBITOR, DealerClient.AccountType.CREDITOR).contains(dealerClient.getAccountType())) { clazz = DealerClientAddController.class; }
					else if (Arrays.asList(DealerClient.AccountType.EXPENSE).contains(dealerClient.getAccountType())) { clazz = ExpenseAddOrEditController.class; }
					else if (Arrays.asList(DealerClient.AccountType.BANK, DealerClient.AccountType.CASH, DealerClient.AccountType.DISCOUNT).contains(dealerClient.getAccountType())) { clazz = AccountAddOrEditController.class; }
					
					// The edit screen gets the client id under "account" and the flag checkedType
					// set to true.
					Bundle bundle = new Bundle().put("account", dealerClient.getId()).put("checkedType", true);
					if(clazz != null) {
						intent = new NavigateScreen.Intent(clazz, bundle);
						startScreen(intent);
					}
				}
			});
		}
	}, Duration.minutes(10), Timeline.INDEFINITE, "DEALER CLIENTS NOT CORRECTED"));

	public AppController() {
		DealerProperty dealer = dealerService.getDealerProperty();
		// exit is called first so the login window appears. The exception then stops this
		// controller from being created, so initialize never runs.
		if (dealer == null) { exit(); throw new IllegalStateException("Dealer data could not be loaded"); } // Ошибка получения данных

		/* Снимаем статус "Синхронизация включена", если он остался за этим терминалом,
		 * т.е. синхронизация не была явно выключена пользователем.
		 */
		if (dealer.isSyncing() && dealer.getSyncingTerminal() != null
			&& Objects.equals(dealer.getSyncingTerminal().getCode(), OSUtils.getHardwareCode()) && dealer.isSyncing()) {
			// The code comparison to this machine's hardware code ensures that only a flag held by
			// this terminal is cleared.
			dealerService.updateSyncing(dealer.getSid(), false, OSUtils.getHardwareCode());
		}
	}

	/**
	 * The clock and both task timers are stopped before the stage closes, so none of their
	 * callbacks runs against the closed window. A new Login is then started on a fresh Stage.
	 */
	public void exit() {
		dtc.stop();
		syncTask.stop();
		dealerClientsNotCorrectedTask.stop();
		App.stage.close();
		new Login().start(new Stage());
	}

	/**
	 * Returns the controller that ran initialize most recently, or null if none has.
	 */
	public static AppController getInstance() {
		return instance;
	}

	/**
	 * The dashboard is loaded straight into boxContent through Modul, not through navigateScreen.
	 * Any hot-key highlight is cleared first. initialize calls this with a null event.
	 */
	@FXML
	void menuDashboard(MouseEvent event) {
		doUnActiveForHotKey();
		Modul.getDashboard(boxContent);
	}

	/**
	 * The four invoice actions all open SalesController and differ only in the invoiceType placed
	 * in the bundle; this one passes RASXOD_KLIENT.
	 */
	public void salesAction() {
		NavigateScreen.Intent intent = new NavigateScreen.Intent(SalesController.class, Bundle.create().put("invoiceType", Invoice.Type.RASXOD_KLIENT));
		startScreenWithHotKey(intent, btnSales);
	}

	/**
	 * Same screen as salesAction, with invoice type PRIXOD_BAZA.
	 */
	public void purchaseAction() {
		NavigateScreen.Intent intent = new NavigateScreen.Intent(SalesController.class, Bundle.create().put("invoiceType", Invoice.Type.PRIXOD_BAZA));
		startScreenWithHotKey(intent, btnPurchase);

	}

	/**
	 * Same screen as salesAction, with invoice type VOZVRAT_KLIENT.
	 */
	public void returnClientAction() {
		NavigateScreen.Intent intent = new NavigateScreen.Intent(SalesController.class, Bundle.create().put("invoiceType", Invoice.Type.VOZVRAT_KLIENT));
		startScreenWithHotKey(intent, btnReturnClient);

	}

	/**
	 * Same screen as salesAction, with invoice type VOZVRAT_BAZA.
	 */
	public void returnBaseAction() {
		NavigateScreen.Intent intent = new NavigateScreen.Intent(SalesController.class, Bundle.create().put("invoiceType", Invoice.Type.VOZVRAT_BAZA));
		startScreenWithHotKey(intent, btnReturnBase);
	}

	/**
	 * Payments and receipts share PaymentReceiptAddOrEditController and differ only in the
	 * paymentType in the bundle.
	 */
	public void paymentsAction() {
		NavigateScreen.Intent intent = new NavigateScreen.Intent(PaymentReceiptAddOrEditController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.PAYMENT));
		startScreenWithHotKey(intent, btnPayments);
	}

	/**
	 * Same screen as paymentsAction, with payment type RECEIPT.
	 */
	public void receiptsAction() {
		 NavigateScreen.Intent intent = new NavigateScreen.Intent(PaymentReceiptAddOrEditController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.RECEIPT));
		 startScreenWithHotKey(intent, btnReceipts);
	}

	/**
	 * Builds the about dialog from pairs of a plain caption and a bold value. The values come from
	 * the launch properties, the current terminal and the dealer. The license count shown is the
	 * size of the dealer's terminal list.
	 */
	@FXML
	void menuInfo(ActionEvent event) {
		Message.info(Arrays.asList(
				new Dialog.TextObject(StringConfig.formatValue("text.version", "")),
				new Dialog.TextObject(Launch.properties.getStr("app-version") + "\n\n", "-fx-font-weight : bold;"),

				new Dialog.TextObject(StringConfig.formatValue("text.licenseKey", "")),
				new Dialog.TextObject(AppManager.getInstance().getTerminal().getCode() + "\n", "-fx-font-weight: bold;"),

				new Dialog.TextObject(StringConfig.formatValue("text.licensesQty", "")),
				new Dialog.TextObject(AppManager.getInstance().getDealer().getTerminals().size() + "\n\n", "-fx-font-weight : bold;"),

				new Dialog.TextObject(StringConfig.formatValue("text.dealerName", "")),
				new Dialog.TextObject(AppManager.getInstance().getDealer().getName() + "\n", "-fx-font-weight: bold;"),

				new Dialog.TextObject(StringConfig.formatValue("text.deviceName", "")),
				new Dialog.TextObject(AppManager.getInstance().getTerminal().getDeviceName() + "\n\n", "-fx-font-weight : bold;"),
				new Dialog.TextObject("Telegram: "),
				new Dialog.TextObject("https://support-chat.example/help", "", "link", "https://support-chat.example/help"),

				new Dialog.TextObject("\n" + StringConfig.formatValue("text.technicalSupport", "")),
				new Dialog.TextObject("+000(00)-000-00-00", "-fx-font-weight : bold;")
		), Launch.properties.getStr("app-name"));
	}

	@FXML
	void menuExit(MouseEvent event) { exit(); }

	/**
	 * The order matters here. The instance is published first, and the buttons are styled and
	 * wired before addHotKeys places them. The menu is built before navigateScreen, and the
	 * dashboard is shown before the timers and the hot-key listener start.
	 */
	@FXML
	void initialize() {
		instance = this;

		btnSales.getStyleClass().add("header-btn");
		btnPurchase.getStyleClass().add("header-btn");
		btnReturnClient.getStyleClass().add("header-btn");
		btnReturnBase.getStyleClass().add("header-btn");
		btnPayments.getStyleClass().add("header-btn");
		btnReceipts.getStyleClass().add("header-btn");

		btnSales.setOnAction(event -> salesAction());
		btnPurchase.setOnAction(event -> purchaseAction());
		btnReturnClient.setOnAction(event -> returnClientAction());
		btnReturnBase.setOnAction(event -> returnBaseAction());
		btnPayments.setOnAction(event -> paymentsAction());
		btnReceipts.setOnAction(event -> receiptsAction());

		// Следим за изменением ширины AnchorPane
		menuPane.widthProperty().addListener((obs, oldWidth, newWidth) -> {
			// Each of the four footer boxes gets half the menu width. For example, a width of 240
			// gives each box a preferred width of 120.
			double halfWidth = newWidth.doubleValue() / 2;
			userBox.setPrefWidth(halfWidth);
			terminalBox.setPrefWidth(halfWidth);
			helpBox.setPrefWidth(halfWidth);
			exitBox.setPrefWidth(halfWidth);
		});

		// This may queue a warning about too many unsynced invoices before the window is shown.
		addHotKeys();

		// Deferred because App.stage may not have its scene yet while this FXML is still loading.
		// If the scene is still missing when the task runs, the QR attach is only logged and not
		// retried.
		Platform.runLater(() -> {
			if(App.stage.getScene() != null) {
				qrCodeUtil.attach(App.stage.getScene());
			} else System.err.println("Scene is not yet null, attach failed");
		});
		App.stage.setTitle(Launch.properties.getStr("app-name"));
		// This requires the manager to hold a terminal and a dealer, which the login is expected
		// to have set.
		lbTerminal.setText(StringConfig.getValue("short.terminal") + ": "  + manager.getTerminal().getDeviceName());
		lbVersion.setText(StringConfig.getValue("short.version") + " :"  + manager.getDealer().getAppVersion());

		// Each entry is gated by a single permission or by a permission group. Entries with
		// screen(...) give a controller class and a bundle. Entries with action(...) run a Modul
		// loader into boxContent instead. Several entries reuse one controller with a different
		// bundle value, for example InvoiceController for four invoice types and
		// DealerClientController for four account types. isServerComputer is evaluated once, here,
		// for the synchronize entry.
		Navigation navigation = new Navigation(this, AppManager.getInstance()).singleOpen()
			.add(Navigation.item().select().title(StringConfig.getValue("menu.transactions")).iconStyleClass("menu-emprestimo")
				.addChild(Navigation.item().title(StringConfig.getValue("menu.archive.sales")).permission(Permission.ARCHIVE_TRANSACTION_SALES).screen(InvoiceController.class, Bundle.create().put("invoiceType", Invoice.Type.RASXOD_KLIENT)))
				.addChild(Navigation.item().title(StringConfig.getValue("login.link.order")).permission(Permission.ARCHIVE_TRANSACTION_SALES).screen(OrderController.class, Bundle.create().put("invoiceType", Invoice.Type.RASXOD_KLIENT)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.archive.purchase")).permission(Permission.ARCHIVE_TRANSACTION_PURCHASE).screen(InvoiceController.class, Bundle.create().put("invoiceType", Invoice.Type.PRIXOD_BAZA)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.archive.return.client")).permission(Permission.ARCHIVE_TRANSACTION_RETURN_FROM_CLIENT).screen(InvoiceController.class, Bundle.create().put("invoiceType", Invoice.Type.VOZVRAT_KLIENT)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.archive.return.base")).permission(Permission.ARCHIVE_TRANSACTION_RETURN_TO_BASE).screen(InvoiceController.class, Bundle.create().put("invoiceType", Invoice.Type.VOZVRAT_BAZA)))
				.addChild(Navigation.item().screen(PhysicalStockController.class, Bundle.create()).group(Permission.Group.TRANSACTION_PHYSICAL_STOCK).title(StringConfig.getValue("menu.physical.stock")))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.archive.physical.stock")).permission(Permission.ARCHIVE_TRANSACTION_PHYSICAL_STOCK).screen(PhysicalStockArchiveController.class, Bundle.create()))
			)
			.add(Navigation.item().title(StringConfig.getValue("menu.finance")).iconStyleClass("menu-finance")
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.statistic")).group(Permission.Group.TRANSACTION_RECEIPT).screen(StatisticsController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.transaction")).group(Permission.Group.TRANSACTION_CONTRA).screen(PaymentReceiptAddOrEditController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.CONTRA)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.withdraw.money")).group(Permission.Group.TRANSACTION_WITHDRAW_MONEY).screen(WithdrawAddOrEditController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.WITHDRAW_MONEY)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.income")).group(Permission.Group.TRANSACTION_RECEIPT).screen(PaymentReceiptController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.RECEIPT)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.outcome")).group(Permission.Group.TRANSACTION_PAYMENT).screen(PaymentReceiptController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.PAYMENT)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.transactions")).group(Permission.Group.TRANSACTION_CONTRA).screen(PaymentReceiptController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.CONTRA)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.finance.withdraws")).group(Permission.Group.TRANSACTION_WITHDRAW_MONEY).screen(PaymentReceiptController.class, Bundle.create().put("paymentType", PaymentReceipt.Type.WITHDRAW_MONEY)))
			)
			.add(Navigation.item().title(StringConfig.getValue("menu.report")).iconStyleClass("menu-relatorios")
				.addChild(Navigation.item().screen(DaybookController.class, null).permission(Permission.DAYBOOK).title(StringConfig.getValue("menu.client.daybook")))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.report.sales")).permission(Permission.REPORT_SALES).screen(ReportSaleController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.report.purchases")).permission(Permission.REPORT_PURCHASES).screen(ReportPurchaseController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.report.clients")).permission(Permission.REPORT_CLIENTS).screen(ReportClientController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.report.suppliers")).permission(Permission.REPORT_SUPPLIERS).screen(ReportSupplierController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.ostatok")).permission(Permission.OSTATOK).screen(OstatokController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.client.debt")).permission(Permission.OSTATOK).screen(ReportClientDebtController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.income")).permission(Permission.INCOME).screen(IncomeController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.turnover")).permission(Permission.GOODS_TURNOVER).screen(TovarOborotController.class, Bundle.create()))
				.addChild(Navigation.item().screen(ClientBalanceController.class, Bundle.create().put("account_type", DealerClient.AccountType.DEBITOR)).permission(Permission.CLIENT_BALANCE).title(StringConfig.getValue("dealerClient.balance")))
				.addChild(Navigation.item().screen(DiscountBalanceController.class, Bundle.create().put("account_type", DealerClient.AccountType.DEBITOR)).permission(Permission.CLIENT_DISCOUNT_BALANCE).title(StringConfig.getValue("menu.discount.balance")))
				.addChild(Navigation.item().screen(PriceDiscountController.class, Bundle.create()).permission(Permission.PRICE_DISCOUNT_REPORT).title(StringConfig.getValue("menu.price.discount.report")))
				.addChild(Navigation.item().screen(ClientDebitController.class, Bundle.create().put("account_type", DealerClient.AccountType.DEBITOR)).permission(Permission.DEBT_MONITORING).title(StringConfig.getValue("menu.debt.monitoring")))
				.addChild(Navigation.item().screen(ClientBalanceController.class, Bundle.create().put("account_type", DealerClient.AccountType.CREDITOR)).permission(Permission.SUPPLIER_BALANCE).title(StringConfig.getValue("menu.supplier.balance")))
				.addChild(Navigation.item().screen(ClientHistoryController.class, null).permission(Permission.CLIENT_HISTORY).title(StringConfig.getValue("menu.client.history")))
				.addChild(Navigation.item().screen(ProductRateReportController.class,null).permission(Permission.PRODUCT_RATE_CHANGE).title(StringConfig.getValue("menu.product.rate.change")))
				.addChild(Navigation.item().screen(ClientRatingController.class,null).permission(Permission.CLIENT_RATING).title(StringConfig.getValue("menu.client.rating")))
				.addChild(Navigation.item().screen(SalesByClientController.class,null).permission(Permission.SALES_BY_CLIENT).title(StringConfig.getValue("menu.report.salesbyclient")))
				.addChild(Navigation.item().screen(SalesByDateController.class, null).permission(Permission.SALES_BY_DATE).title(StringConfig.getValue("menu.sales.by.date")))
				.addChild(Navigation.item().screen(SalesByMonthController.class, null).permission(Permission.SALES_BY_MONTH).title(StringConfig.getValue("menu.sales.by.month")))
				.addChild(Navigation.item().title(StringConfig.getValue("label.currency_rate")).permission(Permission.CURRENCY_RATE).screen(CurrencyRateController.class, Bundle.create()))
			)
			.add(Navigation.item().title(StringConfig.getValue("menu.accounts")).iconStyleClass("menu-visitantes")
				.addChild(Navigation.item().title(StringConfig.getValue("menu.accounts.clients")).group(Permission.Group.DEALER_CLIENT).screen(DealerClientController.class, Bundle.create().put("accountType", DealerClient.AccountType.DEBITOR)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.accounts.suppliers")).group(Permission.Group.DEALER_CLIENT).screen(DealerClientController.class, Bundle.create().put("accountType", DealerClient.AccountType.CREDITOR)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.accounts.accounts")).group(Permission.Group.DEALER_CLIENT).screen(DealerClientController.class, Bundle.create().put("accountType", DealerClient.AccountType.CASH)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.accounts.expenses")).group(Permission.Group.DEALER_CLIENT).screen(DealerClientController.class, Bundle.create().put("accountType", DealerClient.AccountType.EXPENSE)))
			)
			.add(Navigation.item().title(StringConfig.getValue("menu.components")).iconStyleClass("menu-seguranca")
				.addChild(Navigation.item().title(StringConfig.getValue("menu.product")).permission(Permission.PRODUCT).action(() -> Modul.getProduct(boxContent)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.product.group")).permission(Permission.PRODUCT_GROUP).action(() -> Modul.getProductGroup(boxContent)))
			)
			.add(Navigation.item().title(StringConfig.getValue("menu.utility")).iconStyleClass("menu-utilidade")
				.addChild(Navigation.item().title(StringConfig.getValue("menu.users")).group(Permission.Group.DEALER_USER).action(() -> Modul.getDealerUser(boxContent)))
				.addChild(Navigation.item().title(StringConfig.getValue("menu.roles")).group(Permission.Group.DEALER_ROLE).action(() -> Modul.getDealerRole(boxContent)))
				.addChild(Navigation.item().permission(Permission.UTILITY_SYNCHRONIZE).visible(isServerComputer()).title(StringConfig.getValue("menu.synchronize")).action(() -> Modul.getSync(boxContent)))
				.addChild(Navigation.item().permission(Permission.UTILITY_UPDATING).title(StringConfig.getValue("menu.updating")).action(() -> Modul.getUpdating(boxContent)))
				.addChild(Navigation.item().title(StringConfig.getValue("backup.title")).permission(Permission.DB_BACKUP).screen(BackupController.class, Bundle.create()))
				.addChild(Navigation.item().title(StringConfig.getValue("label.application.setting")).permission(Permission.UTILITY_UPDATING).screen(SettingsController.class,Bundle.create()))
			)
		;

		// Renders the built tree into boxMenu; doUnselectedForMenu later walks the VBoxes and
		// toggles created here.
		navigation.update(boxMenu);

		// The user label stays at its FXML text when no user is logged in.
		if (manager != null && manager.getLoggedUser() != null) {
			lbUser.setText(manager.getDealer().getName() + " / " +  manager.getLoggedUser().getName());
		}

		// startScreen does nothing until this is built, so any menu or hot-key action reached
		// before this line is ignored.
		navigateScreen = new NavigateScreen.Builder().content(boxContent).task(13).welcomeScreen(new DashTestController()).build();
		menuDashboard(null);

		dtc.start();
		// Asks the terminal service again, so the sync task starts only if this machine is still
		// marked as the server computer.
		if(isServerComputer()) {
			syncTask.start();
		}
		terminalService.syncTerminalCodeV2();
		dealerClientsNotCorrectedTask.start();

		// The label shows the current terminal's code, and the same code is copied by the double
		// click below.
		lbLicenseKey.setText(StringConfig.formatValue("text.licenseKey", AppManager.getInstance().getTerminal().getCode()));
		// Двойной клик копирует лицензионный ключ в буфер обмена
		lbLicenseKey.setOnMouseClicked(event -> {
			// Only an exact double click copies the code; a single click or a triple click (count
			// 3) does nothing.
			if (event.getClickCount() == 2) {
				Note.info(StringConfig.formatValue("text.copied"));
				ClipboardContent content = new ClipboardContent();
				content.putString(AppManager.getInstance().getTerminal().getCode());
				Clipboard.getSystemClipboard().setContent(content);
			}
		});

		// Registers the F-key handler above. Each run of initialize adds the listener once.
		HotKeyManager.getInstance().addListener(hot);

		// Если у дилера версия новее текущей, переходим в меню обновления
		if(AppManager.getInstance().getDealer().getAppVersion() != null
			&& UpdatingService.compareVersions(AppManager.getInstance().getDealer().getAppVersion(), Launch.properties.getStr("app-version")) > 0) {
			// Runs after initialization has finished. updateController opens the updating module
			// after the confirm dialog, whatever the answer was.
			Platform.runLater(() -> {
				Message.confirm(StringConfig.getValue("label.new.appversion"));
				updateController();
			});
		}
	}

	/**
	 * Ignores null or empty bodies. The first valid notification starts the exchange cycle, and
	 * later ones only replace the text while the cycle keeps running.
	 */
	public void onNotificationReceived(String notificationBody) {
		if (notificationBody == null || notificationBody.isEmpty()) {return;}

		// Устанавливаем текст уведомления в Label
		if (lbNotification != null) {
			lbNotification.setText(notificationBody);
		} else { System.err.println("lbNotification is null!"); }

		// Запускаем обменный таймер, если он не запущен
		if (exchangeTimeline == null || ! exchangeTimeline.getStatus().equals(Animation.Status.RUNNING)) {
			// The timeline is started on the FX application thread, because this method may be
			// called from another thread.
			Platform.runLater(this::startContinuousExchange);
		}
	}

	/**
	 * Null when no exchange is running. stopContinuousExchange sets it back to null, so the next
	 * start builds a new timeline.
	 */
	private Timeline exchangeTimeline;

	private void startContinuousExchange() {
		if (exchangeTimeline == null) {
			// The frame at zero seconds toggles, and the empty frame at five seconds only sets the
			// cycle length, so each cycle toggles once at its start. Timeline: at 0 s the
			// notification shows, at 5 s the footer labels return, at 10 s the notification shows
			// again, and so on.
			exchangeTimeline = new Timeline(new KeyFrame(Duration.seconds(0), event -> toggleVisibility()), new KeyFrame(Duration.seconds(5)));
			exchangeTimeline.setCycleCount(Timeline.INDEFINITE);
		}
		exchangeTimeline.play();
	}

	/**
	 * Flips between the two slide sequences according to isNotificationVisible.
	 */
	private void toggleVisibility() {
		if (isNotificationVisible) {
			hideNotificationAndShowElements();
		} else {
			showNotificationAndHideElements();
		}
	}

	/**
	 * The status, license and rate labels each slide down by their own height in half a second.
	 * Only statusHide swaps the visibility, which works because all three transitions take the
	 * same time. The notification then slides in from one height above down to zero. The flag is
	 * set at once, before any animation ends.
	 */
	private void showNotificationAndHideElements() {
		TranslateTransition statusHide = new TranslateTransition(Duration.seconds(0.5), lbStatus);
		statusHide.setFromY(0);
		statusHide.setToY(lbStatus.getHeight());
		statusHide.setInterpolator(Interpolator.EASE_IN);

		TranslateTransition licenseKeyHide = new TranslateTransition(Duration.seconds(0.5), lbLicenseKey);
		licenseKeyHide.setFromY(0);
		licenseKeyHide.setToY(lbLicenseKey.getHeight());
		licenseKeyHide.setInterpolator(Interpolator.EASE_IN);

		TranslateTransition currencyRateHide = new TranslateTransition(Duration.seconds(0.5), lbCurrencyRate);
		currencyRateHide.setFromY(0);
		currencyRateHide.setToY(lbCurrencyRate.getHeight());
		currencyRateHide.setInterpolator(Interpolator.EASE_IN);

		TranslateTransition notificationShow = new TranslateTransition(Duration.seconds(0.5), lbNotification);
		notificationShow.setFromY(-lbNotification.getHeight());
		notificationShow.setToY(0);
		notificationShow.setInterpolator(Interpolator.EASE_OUT);

		statusHide.setOnFinished(event -> {
			lbStatus.setVisible(false);
			lbLicenseKey.setVisible(false);
			lbCurrencyRate.setVisible(false);
			lbNotification.setVisible(true);
			notificationShow.play();
		});

		statusHide.play();
		licenseKeyHide.play();
		currencyRateHide.play();

		isNotificationVisible = true;
	}

	/**
	 * The reverse of showNotificationAndHideElements. The notification slides down first. When it
	 * finishes, the three footer labels become visible and slide in from above together.
	 */
	private void hideNotificationAndShowElements() {
		TranslateTransition notificationHide = new TranslateTransition(Duration.seconds(0.5), lbNotification);
		notificationHide.setFromY(0);
		notificationHide.setToY(lbNotification.getHeight());
		notificationHide.setInterpolator(Interpolator.EASE_IN);

		TranslateTransition statusShow = new TranslateTransition(Duration.seconds(0.5), lbStatus);
		statusShow.setFromY(-lbStatus.getHeight());
		statusShow.setToY(0);
		statusShow.setInterpolator(Interpolator.EASE_OUT);

		TranslateTransition licenseKeyShow = new TranslateTransition(Duration.seconds(0.5), lbLicenseKey);
		licenseKeyShow.setFromY(-lbLicenseKey.getHeight());
		licenseKeyShow.setToY(0);
		licenseKeyShow.setInterpolator(Interpolator.EASE_OUT);

		TranslateTransition currencyRateShow = new TranslateTransition(Duration.seconds(0.5), lbCurrencyRate);
		currencyRateShow.setFromY(-lbCurrencyRate.getHeight());
		currencyRateShow.setToY(0);
		currencyRateShow.setInterpolator(Interpolator.EASE_OUT);

		notificationHide.setOnFinished(event -> {
			lbNotification.setVisible(false);
			lbStatus.setVisible(true);
			lbLicenseKey.setVisible(true);
			lbCurrencyRate.setVisible(true);
			statusShow.play();
			licenseKeyShow.play();
			currencyRateShow.play();
		});

		notificationHide.play();

		isNotificationVisible = false;
	}

	/**
	 * Stops the cycle wherever it is. Whichever side is showing stays on screen, and
	 * isNotificationVisible keeps its value.
	 */
	public void stopContinuousExchange() {
		if (exchangeTimeline != null) {
			exchangeTimeline.stop();
			exchangeTimeline = null;
		}
	}

	/**
	 * Loads the sync module straight into boxContent, without navigateScreen and without changing
	 * any highlight.
	 */
	public void syncController() {
		Modul.getSync(boxContent);
	}

	/**
	 * Loads the updating module into boxContent. initialize calls this when the dealer's app
	 * version is newer.
	 */
	public void updateController() {
		Modul.getUpdating(boxContent);
	}

	/**
	 * Posts the rebuild to the FX thread, so it can be called from a background task after a sync
	 * has changed the unsynced count.
	 */
	public void updateHotKeys() {
		Platform.runLater(() -> addHotKeys());

	}

	private ToggleButton lastSelectedMainToggle;

	/**
	 * Rebuilds the header from empty on each call, in a fixed order. When the unsynced count has
	 * reached the limit (for example 100 of 100 gives false), the sales button is left out and a
	 * warning is queued, but only for users with a sales permission. The purchase button is left
	 * out silently. The return value tells whether new sales and purchases are allowed.
	 */
	public boolean addHotKeys() {
		boolean notblok = synchronizeService.countUnsyncedInvoices() < AppManager.getInstance().getDealer().getLimitUnsynced();
		hbHotKeys.getChildren().clear();
		if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_ADD)
				|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_EDIT)) {
			if (notblok) { hbHotKeys.getChildren().add(btnSales); }
			else { Platform.runLater(() -> Message.info(StringConfig.getValue("err.lotof.unsynched.invoice"))); }
		}
		
		if (notblok
			&& (AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_ADD)
				|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_PURCHASE_EDIT))) {
			hbHotKeys.getChildren().add(btnPurchase);
		}
				
		if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_ADD)
				|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_FROM_CLIENT_EDIT)) {
			hbHotKeys.getChildren().add(btnReturnClient);
		}
		if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_ADD)
				|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_RETURN_TO_BASE_EDIT)) {
			hbHotKeys.getChildren().add(btnReturnBase);
		}
		if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_ADD)
				|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_PAYMENT_EDIT)) {
			hbHotKeys.getChildren().add(btnPayments);
		}
		
		if (AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_ADD)
				|| AppManager.getInstance().hasPermission(Permission.TRANSACTION_RECEIPT_EDIT)) {
			hbHotKeys.getChildren().add(btnReceipts);
		}
		return notblok;
	}

	/**
	 * Gives other code the VBox that holds the notes.
	 */
	public VBox boxNotes() {
		return this.boxNotes;
	}

	public NavigateScreen getNavigateScreen() {
		return navigateScreen;
	}

	/**
	 * Clears every hot-key highlight: null highlights nothing after all highlights are removed.
	 */
	public void itemOnAction() { doActiveForHotKey(null); }

	/**
	 * Does nothing before initialize has built navigateScreen.
	 */
	public void startScreen(NavigateScreen.Intent intent) { if (navigateScreen != null) { navigateScreen.startScreen(intent); } }

	/**
	 * After opening the screen, this highlights the Payments or Receipts button to match the type
	 * and clears the menu selection. Other types leave no button highlighted. The switch requires
	 * a non-null paymentReceiptType.
	 */
	public void startScreen(NavigateScreen.Intent intent, PaymentReceipt.Type paymentReceiptType) {
		if (navigateScreen != null) {
			navigateScreen.startScreen(intent);
			switch (paymentReceiptType) {
				case PAYMENT -> doActiveForHotKey(btnPayments);
				case RECEIPT -> doActiveForHotKey(btnReceipts);
				default -> { }
			}
			doUnselectedForMenu();
		}
	}

	/**
	 * The path shared by all six hot-key actions. It opens the screen, highlights the matching
	 * button and deselects the side menu, so at most one of the two shows as active.
	 */
	public void startScreenWithHotKey(NavigateScreen.Intent intent, Button btn) {
		startScreen(intent);
		doActiveForHotKey(btn);
		doUnselectedForMenu();
	}

	// Делаем активным стиль кнопки быстрого доступа, остальные сбрасываем
	public void doActiveForHotKey(Button btn) {
		// Removes the active style from every button currently in the header.
		hbHotKeys.getChildren().forEach(hb -> {
			if (hb.getStyleClass().contains("header-btn-active")) {
				hb.getStyleClass().remove("header-btn-active");
			}
		});

		// A button that is not in the header, such as sales while it is blocked, is never marked
		// active.
		if (btn != null && hbHotKeys.getChildren().contains(btn)) {
			btn.getStyleClass().add("header-btn-active");
		}
	}

	/**
	 * The same reset as the first half of doActiveForHotKey, with no new highlight.
	 */
	public void doUnActiveForHotKey() {
		hbHotKeys.getChildren().forEach(hb -> {
			if (hb.getStyleClass().contains("header-btn-active")) {
				hb.getStyleClass().remove("header-btn-active");
			}
		});
	}

	/**
	 * Only VBox children of boxMenu are visited; any other top-level node is left as it is.
	 */
	private void doUnselectedForMenu() {
		for (Node node : boxMenu.getChildren()) {
			if (node instanceof VBox) { doUnselectedForMenuItem((VBox) node); }	
		}
	}

	/**
	 * Descends through nested VBoxes and deselects every ToggleButton it finds, at any depth.
	 * Other node types and empty boxes are skipped.
	 */
	private void doUnselectedForMenuItem(VBox vb) {
		if (vb != null && !vb.getChildren().isEmpty()) {
			for (Node node :  vb.getChildren()) {
				if (node instanceof VBox) {
					doUnselectedForMenuItem((VBox) node);
				} else if (node instanceof ToggleButton) {
					if (((ToggleButton) node).isSelected())
						((ToggleButton) node).setSelected(false);
				}
			}
		}
	}

	/**
	 * Builds one text of the form "1 FROM = rate TO" for each complete rate, joined by " / ".
	 * Entries missing either currency are skipped. A separator is added unless the entry's sid
	 * equals the sid of the last list entry. For example, rates A and B give "A / B". An empty
	 * list gives an empty string.
	 */
	private String getCurrencyRateFooter() {
		List<CurrencyRateProperty> currencyRateList = AppManager.getInstance().getLatestCurrencyRates();
		StringBuilder sb = new StringBuilder();
		for (CurrencyRateProperty currencyRate : currencyRateList) {
			if (currencyRate == null || currencyRate.getFromCurrency() == null || currencyRate.getToCurrency() == null) {
				continue;
			}
			sb.append(String.format("%s = %s",
				CurrencyUtils.toCurrencyForInvoiceTicket(BigDecimal.ONE, currencyRate.getFromCurrency()),
				CurrencyUtils.toCurrencyForInvoiceTicket(currencyRate.getRate(), currencyRate.getToCurrency())
			));
			if (currencyRate.getSid() != currencyRateList.get(currencyRateList.size() - 1).getSid()) {
				sb.append(" / ");
			}
		}
		return sb.toString();
	}

	/**
	 * A negative min and max width (-1, JavaFX's USE_COMPUTED_SIZE) means the menu is expanded.
	 * Collapsing fixes the menu at a 30-pixel strip, hides the footer, user label and dashboard
	 * icon, disables the menu and deselects a selected top-level toggle. Expanding restores the
	 * computed size and everything that collapsing hid. F11 calls this.
	 */
	private void showOrHideMenu() {
		if (menuAnchor.getMinWidth() < 0 && menuAnchor.getMaxWidth() < 0) {
			menuAnchor.setMinWidth(30);
			menuAnchor.setMaxWidth(30);
			AnchorPane.setRightAnchor(scrollMenu, 20.0);
			this.menuFooter.setVisible(false);
			this.lbUser.setVisible(false);
			this.imgMenuDashboard.setVisible(false);
			this.boxMenu.setDisable(true);
			Optional<Node> selectedMenuOpt = boxMenu.getChildren().stream()
				.filter(menuItem -> menuItem instanceof ToggleButton && ((ToggleButton) menuItem).isSelected())
				.findFirst();
			selectedMenuOpt.ifPresent(node -> ((ToggleButton) node).setSelected(false));
		} else {
			menuAnchor.setMinWidth(-1);
			menuAnchor.setMaxWidth(-1);
			AnchorPane.setRightAnchor(scrollMenu, 0.0);
			this.menuFooter.setVisible(true);
			this.lbUser.setVisible(true);
			this.imgMenuDashboard.setVisible(true);
			this.boxMenu.setDisable(false);
		}
	
	}

	/**
	 * Looks up this machine's terminal record by its hardware code. Callers unbox the Boolean in
	 * conditions, so this requires a record with the flag set.
	 */
	private Boolean isServerComputer() {
		return terminalService.get(OSUtils.getHardwareCode()).getServerComputer();
	}

	//открываем модалку help
	@FXML
	public void openHelpModal() {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/help.fxml"), StringConfig.getPropertiesFromResource());

			// The root of help.fxml must be an AnchorPane, or this cast fails.
			AnchorPane modalRoot = (AnchorPane) fxmlLoader.load();

			Stage modalStage = new Stage();
			modalStage.setTitle(StringConfig.getValue("modal.help.title"));
			modalStage.initModality(Modality.APPLICATION_MODAL);
			modalStage.getIcons().add(new Image(String.format("/themes/%s/icon.png", Launch.properties.getStr("app-theme"))));
			modalStage.setResizable(false);

			Scene modalScene = new Scene(modalRoot);
			modalStage.setScene(modalScene);

			modalStage.showAndWait();
		} catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Returns the same label as the public lbStatus field.
	 */
	public Label getLbStatus() {
		return lbStatus;
	}
}
