/*
 * Holds the row types of the spreadsheet exports as value holders with Lombok-generated getters
 * and no setters, so fields are not reassigned after construction. ClientHistory and
 * DiscountHistory declare some fields as Object so one field can hold either a single value or a
 * per-currency map; their public constructors fix which kind by parameter type and all pass into
 * one private constructor. DealerClient serves several lists, and each of its constructors fills
 * only its own subset, leaving the rest null. Values are stored exactly as passed, with no copying
 * or checks.
 */
package uz.akfadealer.desktop.common.util.excel;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Getter;

import uz.akfadealer.desktop.app.property.CurrencyProperty;

/**
 * Row beans for {@link ExcelWriter}: the screens fill them and pass field names that the writer
 * reads through the getters. A Map value is keyed by currency code and fills one sub-column per
 * currency; {@code currency} says under which currency a single amount goes.
 */
public class ExcelItem {

    /**
     * One row of the client debt list; every amount in it shares the single currency field.
     */
    @Getter
    public static class ClientDebt {
        private final String id;
        private final String client;
        private final String phone;
        private final BigDecimal debt;
        private final Integer dpd;
        private final Integer dpdIndex;
        private final BigDecimal lastPaymentAmount;
        private final String lastPaymentDate;
        private final BigDecimal lastPurchaseAmount;
        private final String lastPurchaseDate;
        private final BigDecimal creditLimit;
        private final Integer utilizedLimit;
        private final String manager;
        private final BigDecimal totalPayment;
        private final BigDecimal totalPurchase;
        private final CurrencyProperty currency;

        /**
         * Takes all sixteen values in field order; with so many neighbouring BigDecimal, Integer
         * and String parameters a swapped pair still compiles, so call sites must follow this
         * order exactly.
         */
        public ClientDebt(String id, String client, String phone, BigDecimal debt, Integer dpd, Integer dpdIndex,
                          BigDecimal lastPaymentAmount, String lastPaymentDate, BigDecimal lastPurchaseAmount,
                          String lastPurchaseDate, BigDecimal creditLimit, Integer utilizedLimit, String manager,
                          BigDecimal totalPayment, BigDecimal totalPurchase, CurrencyProperty currency) {
            this.id = id;
            this.client = client;
            this.phone = phone;
            this.debt = debt;
            this.dpd = dpd;
            this.dpdIndex = dpdIndex;
            this.lastPaymentAmount = lastPaymentAmount;
            this.lastPaymentDate = lastPaymentDate;
            this.lastPurchaseAmount = lastPurchaseAmount;
            this.lastPurchaseDate = lastPurchaseDate;
            this.creditLimit = creditLimit;
            this.utilizedLimit = utilizedLimit;
            this.manager = manager;
            this.totalPayment = totalPayment;
            this.totalPurchase = totalPurchase;
            this.currency = currency;
        }
    }

    /**
     * Debit and credit are either one amount in {@code currency} or maps keyed by currency code.
     */
    @Getter
    public static class ClientHistory {
        private final String vchDate;
        /**
         * Null in rows built through the constructors that take no time.
         */
        private final String vchTime;
        private final String particular;
        private final String invoiceType;
        /**
         * Holds a String or a Long, depending on the public constructor used.
         */
        private final Object voucherNumber;
        private final String info;
        /**
         * Either a Map keyed by currency code or one BigDecimal; the getter returns Object, so a
         * reader must test the type before using it.
         */
        private final Object debit;
        private final Object credit;
        private final CurrencyProperty currency;

        /**
         * The only place fields are assigned; being private, it keeps debit and credit to the Map
         * or BigDecimal pairs and the voucher to the String or Long that the public overloads
         * allow.
         */
        private ClientHistory(String vchDate, String vchTime, String particular, String invoiceType, Object voucherNumber,
                              String info, Object debit, Object credit, CurrencyProperty currency) {
            this.vchDate = vchDate;
            this.vchTime = vchTime;
            this.particular = particular;
            this.invoiceType = invoiceType;
            this.voucherNumber = voucherNumber;
            this.info = info;
            this.debit = debit;
            this.credit = credit;
            this.currency = currency;
        }

        public ClientHistory(String vchDate, String particular, String invoiceType, String voucherNumber, String info,
                             Map<String, ?> debit, Map<String, ?> credit) {
            // Eight arguments match only the overload just below, which passes vchTime as null.
            this(vchDate, particular, invoiceType, voucherNumber, info, debit, credit, null);
        }

        public ClientHistory(String vchDate, String particular, String invoiceType, String voucherNumber, String info,
                             Map<String, ?> debit, Map<String, ?> credit, CurrencyProperty currency) {
            // vchTime is null here; the Object casts make the private constructor the target, so
            // the voucher String and the maps land unchanged in the Object fields.
            this(vchDate, null, particular, invoiceType, (Object) voucherNumber, info, (Object) debit, (Object) credit, currency);
        }

        public ClientHistory(String vchDate, String vchTime, String particular, String invoiceType, Long voucherNumber,
                             String info, Map<String, ?> debit, Map<String, ?> credit, CurrencyProperty currency) {
            // Without the casts this call would match this same constructor and fail to compile as
            // a recursive invocation; casting sends it to the private one.
            this(vchDate, vchTime, particular, invoiceType, (Object) voucherNumber, info, (Object) debit, (Object) credit, currency);
        }

        /**
         * Single-amount variant: debit and credit are plain BigDecimal values, both in currency.
         */
        public ClientHistory(String vchDate, String vchTime, String particular, String invoiceType, Long voucherNumber,
                             String info, BigDecimal debit, BigDecimal credit, CurrencyProperty currency) {
            this(vchDate, vchTime, particular, invoiceType, (Object) voucherNumber, info, (Object) debit, (Object) credit, currency);
        }
    }

    /**
     * One bean for the client lists: each screen fills the fields it exports.
     */
    @Getter
    public static class DealerClient {
        /**
         * Fields are not final, so each constructor can leave the ones it does not set at null,
         * and the info overload can assign info after delegating.
         */
        private Integer number;
        private String name;
        private String printableName;
        private String phone;
        private String birthday;
        private String region;
        private BigDecimal openingBalance;
        private String debtLimit;
        private String info;
        private String discountCard;
        private CurrencyProperty currency;
        private String invoiceDate;
        private Map<String, ?> debit;
        private Map<String, ?> credit;
        private Map<String, ?> payAmount;
        private Map<String, ?> buyAmount;
        private Map<String, ?> balance;
        private Map<String, ?> discBalance;

        /**
         * Client card row: every scalar field is set, while all six Map fields and invoiceDate
         * stay null.
         */
        public DealerClient(Integer number, String name, String printableName, String phone, String birthday, String region,
                            BigDecimal openingBalance, String debtLimit, String info, String discountCard,
                            CurrencyProperty currency) {
            this.number = number;
            this.name = name;
            this.printableName = printableName;
            this.phone = phone;
            this.birthday = birthday;
            this.region = region;
            this.openingBalance = openingBalance;
            this.debtLimit = debtLimit;
            this.info = info;
            this.discountCard = discountCard;
            this.currency = currency;
        }

        /**
         * Invoice row with a note: delegates to the constructor below, which leaves info null,
         * then sets it.
         */
        public DealerClient(Integer number, String name, String phone, String invoiceDate, String info,
                            Map<String, BigDecimal> debit, Map<String, BigDecimal> credit, CurrencyProperty currency) {
            this(number, name, phone, invoiceDate, debit, credit, currency);
            this.info = info;
        }

        /**
         * Invoice row: debit and credit per currency code; printableName, birthday, region,
         * openingBalance, debtLimit, discountCard and the other four maps stay null.
         */
        public DealerClient(Integer number, String name, String phone, String invoiceDate,
                            Map<String, BigDecimal> debit, Map<String, BigDecimal> credit, CurrencyProperty currency) {
            this.number = number;
            this.name = name;
            this.phone = phone;
            this.invoiceDate = invoiceDate;
            this.debit = debit;
            this.credit = credit;
            this.currency = currency;
        }

        /**
         * Discount-card row; here discountCard comes before phone, the reverse of the other
         * overloads, and since both are Strings a swap would still compile. currency stays null.
         */
        public DealerClient(Integer number, String name, String discountCard, String phone, Map<String, BigDecimal> discBalance) {
            this.number = number;
            this.name = name;
            this.discountCard = discountCard;
            this.phone = phone;
            this.discBalance = discBalance;
        }

        /**
         * Turnover row: paid, bought and balance amounts as maps per currency code; phone and
         * currency stay null.
         */
        public DealerClient(Integer number, String name, Map<String, BigDecimal> payAmount, Map<String, BigDecimal> buyAmount,
                            Map<String, BigDecimal> balance) {
            this.number = number;
            this.name = name;
            this.payAmount = payAmount;
            this.buyAmount = buyAmount;
            this.balance = balance;
        }
    }

    /**
     * Data rows carry qty and the formatted amount texts; footer rows carry maps keyed by currency
     * code.
     */
    @Getter
    public static class DiscountHistory {
        private final Long id;
        private final String vchDate;
        private final String vchTime;
        private final String debitor;
        private final String vchType;
        private final Long vchNomer;
        private final String productName;
        /**
         * BigDecimal on data rows and String on footer rows, as the two public constructors fix.
         */
        private final Object qty;
        /**
         * Text on data rows, a currency-keyed Map on footer rows; callers of the Object getter
         * must check which.
         */
        private final Object amount;
        private final Object discount;

        /**
         * Sole place fields are set; private, so qty, amount and discount only ever take the type
         * combinations of the two public overloads.
         */
        private DiscountHistory(Long id, String vchDate, String vchTime, String debitor, String vchType, Long vchNomer,
                                String productName, Object qty, Object amount, Object discount) {
            this.id = id;
            this.vchDate = vchDate;
            this.vchTime = vchTime;
            this.debitor = debitor;
            this.vchType = vchType;
            this.vchNomer = vchNomer;
            this.productName = productName;
            this.qty = qty;
            this.amount = amount;
            this.discount = discount;
        }

        public DiscountHistory(Long id, String vchDate, String vchTime, String debitor, String vchType, Long vchNomer,
                               String productName, BigDecimal qty, String amount, String discount) {
            // The Object casts stop this call from matching this constructor itself, which would
            // not compile; they route it to the private one.
            this(id, vchDate, vchTime, debitor, vchType, vchNomer, productName, (Object) qty, (Object) amount, (Object) discount);
        }

        public DiscountHistory(Long id, String vchDate, String vchTime, String debitor, String vchType, Long vchNomer,
                               String productName, String qty, Map<String, ?> amount, Map<String, ?> discount) {
            this(id, vchDate, vchTime, debitor, vchType, vchNomer, productName, (Object) qty, (Object) amount, (Object) discount);
        }
    }

    /**
     * One payment row: a single amount in currency, with the date passed in as ready text.
     */
    @Getter
    public static class PaymentReceipt {
        private final Long id;
        private final String client;
        private final String account;
        private final String info;
        private final String date;
        private final BigDecimal amount;
        private final CurrencyProperty currency;

        public PaymentReceipt(Long id, String client, String account, String info, String date, BigDecimal amount,
                              CurrencyProperty currency) {
            this.id = id;
            this.client = client;
            this.account = account;
            this.info = info;
            this.date = date;
            this.amount = amount;
            this.currency = currency;
        }
    }

    /**
     * A product rate change: the rates are in {@code rateCurrency}, the amount in {@code currency}.
     */
    @Getter
    public static class Product {
        private final Integer number;
        private final String name;
        private final String date;
        private final BigDecimal qty;
        private final BigDecimal oldRate;
        private final BigDecimal newRate;
        private final BigDecimal amount;
        private final CurrencyProperty rateCurrency;
        private final CurrencyProperty currency;

        /**
         * qty, oldRate, newRate and amount are four BigDecimals in a row, so a swap compiles; keep
         * the order. The two currencies may differ.
         */
        public Product(Integer number, String name, String date, BigDecimal qty, BigDecimal oldRate, BigDecimal newRate,
                       BigDecimal amount, CurrencyProperty rateCurrency, CurrencyProperty currency) {
            this.number = number;
            this.name = name;
            this.date = date;
            this.qty = qty;
            this.oldRate = oldRate;
            this.newRate = newRate;
            this.amount = amount;
            this.rateCurrency = rateCurrency;
            this.currency = currency;
        }
    }
}
