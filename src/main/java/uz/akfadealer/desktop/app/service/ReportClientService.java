/*
 * Builds client, invoice and payment report data by running native SQL over invoice items,
 * invoices, payment receipts, dealer clients, product groups and currencies. The results come back
 * as report property objects or as raw column maps. Each query method opens the current session
 * and builds the SQL text together with a list or map of bound values. It runs the query with rows
 * turned into alias-keyed maps and closes the session in a finally block. Most invoice figures use
 * amount minus price discount, times action_type, so action_type decides whether an item adds or
 * subtracts. The multi-currency methods write one column per currency sid, with the sid as the
 * column suffix. When the try block fails, the error is logged (one method prints the stack trace
 * instead) and whatever result was built so far is returned.
 */
package uz.akfadealer.desktop.app.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.InvoiceItem;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.property.ReportGroupProperty;
import uz.akfadealer.desktop.app.property.ReportInvoiceProperty;
import uz.akfadealer.desktop.app.property.ReportPaymentProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.Parser;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;

/**
 * Keeps no per-call state beyond the logger and a currency service. Sessions come from the
 * inherited openCurrentSession and closeCurrentSession pair, and each public method closes what it
 * opened in its finally block.
 */
public class ReportClientService extends BaseService {

    /**
     * Logger used by the catch blocks to print the err.db.list message followed by the exception
     * text.
     */
    private LogUtil log = LogUtil.getLog(getClass());
    /**
     * Supplies the full currency list that listAccount and listAccountTotal turn into per-currency
     * columns. The other multi-currency methods take the list from the caller instead.
     */
    private CurrencyService currencyService = new CurrencyService();

    /**
     * Lists one row per invoice and item currency for a client, with the net item total of each
     * invoice. Rows are ordered by invoice date descending, then id descending. Totals are
     * multiplied by the sign ReportSaleService.getSign gives for the client's account type.
     * fromDate and toDate are inclusive, and either may be null to leave that side open.
     */
    public List<ReportInvoiceProperty> listInvoice(long clientId, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        // The client is loaded only for its account type, which selects the sign multiplied into
        // every total below.
        DealerClient dealerClient = (DealerClient) dealerClientDao.get(DealerClient.class, clientId);
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        // Net item value is amount minus price discount (a missing discount counts as 0), times
        // action_type. For example, amount 120 with discount 20 and action_type -1 contributes
        // -100 to the invoice total.
        sql.append("SELECT i.id id, i.date date, i.created, SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total, c.code as currency_code FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN t_currency c ON c.sid = ii.currency_sid ");
        // Values are collected in the same order as the ? placeholders appear in the text, because
        // they are bound by position below. Any new condition must add its value at the matching
        // point.
        sql.append(" WHERE i.client_id = ?");
        values.add(clientId);

        // Both the invoice and the item must be non-deleted, so the DELETED ordinal is added once
        // for each of the two placeholders.
        sql.append(" AND i.status != ? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        // With both dates the range is inclusive on both ends; with one date only that side is
        // bounded. With neither date, no condition and no value is added, so the placeholder and
        // value counts stay equal.
        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        // Grouping by currency code as well means an invoice whose items use two currencies yields
        // two rows with the same id.
        sql.append(" GROUP BY i.id, c.code");
        sql.append(" ORDER BY i.date desc, i.id desc");
        List<ReportInvoiceProperty> properties = new ArrayList<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            // Hibernate's legacy positional parameters are zero-based, so index i binds the i-th ?
            // in the SQL text.
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the column aliases. That is
            // why the lambda reads id, date, created, total and currency_code by name.
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> entities = q.list();
            // The sign is fetched once, outside the loop, because every row belongs to the same
            // client and account type.
            BigDecimal sign = ReportSaleService.getSign(dealerClient.getAccountType());
            entities.forEach(map -> {
                ReportInvoiceProperty item = new ReportInvoiceProperty();
                item.setId(org.apache.commons.collections4.MapUtils.getLong(map, "id"));
                if (MapUtils.getObject(map, "date") != null) item.setDate((Date) MapUtils.getObject(map, "date"));
                if (MapUtils.getObject(map, "created") != null)
                    item.setCreated((Date) MapUtils.getObject(map, "created"));
                // total is read back as a string and parsed, so the numeric type the driver
                // returns does not matter. A null total falls back to "0" before the sign is
                // applied.
                item.setTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "total", "0"), null).multiply(sign));
                // Each row gets a new CurrencyProperty carrying the currency code of that invoice
                // total.
                CurrencyProperty currency = new CurrencyProperty();
                currency.setSid(org.apache.commons.collections4.MapUtils.getLong(map, "currency_sid", 0L));
                currency.setCode(org.apache.commons.collections4.MapUtils.getString(map, "currency_code", ""));
                item.setCurrency(currency);
                properties.add(item);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Returns one raw map per invoice of the client, with a total_<sid> column for each currency
     * in currencyList instead of one row per currency. These totals are not signed. A currency
     * with no items on an invoice gives a null column, since SUM over no rows is null.
     */
    public List<Map<String, Object>> listInvoiceMultiCurrency(long clientId, Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT i.id id, i.date date, \n");
        for (CurrencyProperty currency : currencyList) {

            // The aggregate FILTER clause limits each SUM to one currency's items. For sid 3 the
            // fragment becomes SUM(...) FILTER (WHERE ii.currency_sid = 3) total_3. The sid is
            // written into the text rather than bound, so it adds nothing to values.
            sql.append(String.format(
                    "SUM((ii.amount - coalesce(ii.price_discount_amount, 0)) * ii.action_type) FILTER (WHERE ii.currency_sid = %s) total_%s, \n",
                    currency.getSid(), currency.getSid()
            ));
        }
        // i.created ends the select list and absorbs the trailing comma that each currency column
        // leaves. With an empty currencyList only id, date and created are selected.
        sql.append("i.created \n");
        sql.append("FROM INVOICE_ITEM ii \n");
        sql.append("LEFT JOIN invoice i ON i.id=ii.invoice_id \n");
        sql.append("WHERE i.client_id = ?");
        values.add(clientId);

        sql.append(" AND i.status != ? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        // Grouping by invoice id alone gives one row per invoice; the FILTER columns do the
        // per-currency split.
        sql.append(" GROUP BY i.id");
        sql.append(" ORDER BY i.date desc, i.id desc");
        List<Map<String, Object>> entities = new ArrayList<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            entities = q.list();
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entities;
        } finally {
            closeCurrentSession();
        }
        return entities;
    }

    /**
     * Lists the client's non-deleted payment receipts, newest date first. A receipt qualifies when
     * either side is this client and at least one side has the given account type. The amount is
     * positive when the client is the sender and negative when it is the receiver. accountname
     * shows the counterparty's name.
     */
    public List<ReportPaymentProperty> listPayments(long clientId, DealerClient.AccountType accountType, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        // Both ? in the select list take clientId. The first case shows the receiver's name when
        // this client sent the money and the sender's name otherwise. The second case signs the
        // amount the same way, so 500 sent by the client reads as +500 and 500 received reads as
        // -500.
        sql.append("SELECT pr.id id, pr.date date, (case when pr.from_client_id=? then tc.printable_name else fc.printable_name end) as accountname, pr.type, " +
                "(case when pr.from_client_id=? then 1 else -1 end) * pr.amount amount, c.code as currency_code ");
        sql.append("FROM payment_receipt pr");
        // The values follow placeholder order in the final text. This clientId feeds the first
        // select ?. The three added below feed the second select ? and the two in the WHERE, and
        // the two account type values follow them.
        values.add(clientId);
        sql.append(" LEFT JOIN dealer_client fc ON fc.id = pr.from_client_id");
        sql.append(" LEFT JOIN dealer_client tc ON tc.id = pr.to_client_id");
        sql.append(" LEFT JOIN t_currency c ON c.sid=pr.currency_sid ");
        // The account type test passes if either the sender or the receiver has that type. A
        // receipt between two clients of that type still appears once.
        sql.append(" WHERE (pr.to_client_id = ? OR pr.from_client_id=?) AND (fc.account_type = ? or tc.account_type = ?)");
        values.add(clientId);
        values.add(clientId);
        values.add(clientId);
        values.add(accountType.ordinal());
        values.add(accountType.ordinal());

        sql.append(" AND pr.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND pr.date >= ? AND pr.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND pr.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND pr.date <= ?");
            values.add(toDate);
        }

        sql.append(" ORDER BY pr.date desc ");

        List<ReportPaymentProperty> properties = new ArrayList<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> entities = q.list();
            entities.forEach(map -> {
                ReportPaymentProperty item = new ReportPaymentProperty();
                item.setId(MapUtils.getLong(map, "id"));
                // The stored type is read as an ordinal and mapped back to its title, so
                // reordering the PaymentReceipt.Type constants changes the labels shown for
                // existing rows. A missing type defaults to index 0.
                item.setType(PaymentReceipt.Type.values()[MapUtils.getIntValue(map, "type", 0)].getTitle());
                item.setAccountName(MapUtils.getString(map, "accountname"));
                if (MapUtils.getObject(map, "date") != null) item.setDate((Date) MapUtils.getObject(map, "date"));
                item.setAmount(StringUtil.strToBigDecimal(MapUtils.getString(map, "amount", "0"), null));
                CurrencyProperty currency = new CurrencyProperty();
                currency.setSid(org.apache.commons.collections4.MapUtils.getLong(map, "currency_sid", 0L));
                currency.setCode(org.apache.commons.collections4.MapUtils.getString(map, "currency_code", ""));
                item.setCurrency(currency);
                properties.add(item);
            });

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Summarises one invoice by product group and currency, giving a signed quantity and a signed
     * net total per group. The sign comes from the invoice client's account type. The date bounds
     * still apply to the invoice's own date, so a range that excludes it yields an empty list.
     */
    public List<ReportGroupProperty> listGroup(long invoiceId, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        // The invoice is loaded only to reach its client and that client's account type.
        Invoice invoice = (Invoice) invoiceDao.get(Invoice.class, invoiceId);
        DealerClient dealerClient = invoice.getClient();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        // Quantity uses qty times action_type, so items with action_type -1 subtract. For example,
        // rows with qty 5 at action_type 1 and qty 2 at action_type -1 give qty 3.
        sql.append("SELECT pg.sid , pg.name , SUM(ii.qty*ii.action_type) qty, SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total, c.code as currency_code FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        // Because of the left joins, items without a product or group still take part and are
        // grouped under a null group sid.
        sql.append(" LEFT JOIN t_product p ON p.sid=ii.product_sid");
        sql.append(" LEFT JOIN t_product_group pg ON pg.sid=p.group_sid");
        sql.append(" LEFT JOIN t_currency c ON c.sid = ii.currency_sid");
        sql.append(" WHERE i.id = ?");
        values.add(invoiceId);

        sql.append(" AND ii.status != ? ");
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        // Produces one row per group and currency code, so a group priced in two currencies
        // appears twice.
        sql.append(" GROUP BY pg.sid, c.code");

        List<ReportGroupProperty> properties = new ArrayList<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> entities = q.list();
            BigDecimal sign = ReportSaleService.getSign(dealerClient.getAccountType());
            entities.forEach(map -> {
                ReportGroupProperty item = new ReportGroupProperty();
                item.setSid(MapUtils.getLong(map, "sid"));
                item.setName(MapUtils.getString(map, "name"));
                item.setQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "qty", "0"), null).multiply(sign));
                item.setTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "total", "0"), null).multiply(sign));
                CurrencyProperty currency = new CurrencyProperty();
                currency.setSid(org.apache.commons.collections4.MapUtils.getLong(map, "currency_sid", 0L));
                currency.setCode(org.apache.commons.collections4.MapUtils.getString(map, "currency_code", ""));
                item.setCurrency(currency);
                properties.add(item);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Gives the same per-group summary of one invoice as listGroup, but with one total_<sid>
     * column per currency via FILTER and no sign applied. qty is summed across all currencies. The
     * raw maps are keyed by sid, qty, total_<sid> and name.
     */
    public List<Map<String, Object>> listGroupMultiCurrency(long invoiceId, Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT pg.sid, SUM(ii.qty*ii.action_type) qty, \n");

        for (CurrencyProperty currency : currencyList) {
            sql.append(String.format(
                    "SUM((ii.amount - coalesce(ii.price_discount_amount, 0)) * ii.action_type) FILTER (WHERE ii.currency_sid = %s) total_%s, \n",
                    currency.getSid(), currency.getSid()
            ));
        }

        // pg.name ends the select list and absorbs the last currency column's trailing comma.
        sql.append("pg.name \n");
        sql.append(" FROM INVOICE_ITEM ii \n");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN t_product p ON p.sid=ii.product_sid");
        sql.append(" LEFT JOIN t_product_group pg ON pg.sid=p.group_sid");
        sql.append(" WHERE i.id = ?");
        values.add(invoiceId);

        sql.append(" AND ii.status != ? ");
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        sql.append(" GROUP BY pg.sid");

        List<Map<String, Object>> entities = new ArrayList<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            entities = q.list();
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entities;
        } finally {
            closeCurrentSession();
        }
        return entities;
    }


    /**
     * Breaks one product group of one invoice down by product and currency, giving summed rate,
     * signed quantity and signed net total. Only items whose product belongs to groupSid count.
     * Items without a product drop out, because p.group_sid is then null.
     */
    public List<ReportProductProperty> listProduct(long invoiceId, long groupSid, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        Invoice invoice = (Invoice) invoiceDao.get(Invoice.class, invoiceId);
        DealerClient dealerClient = invoice.getClient();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        // rate is a plain SUM over the item rows; it is neither weighted by qty nor multiplied by
        // action_type. Two rows with rate 10 give 20.
        sql.append("SELECT p.sid as sid, p.name as name, SUM(ii.rate) rate, SUM(ii.qty*ii.action_type) qty, SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total, c.code as currency_code FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN t_product p ON p.sid=ii.product_sid");
        sql.append(" LEFT JOIN t_currency c ON c.sid = ii.currency_sid");
        // invoiceId and groupSid are added in this order to match the two placeholders in the
        // text.
        sql.append(" WHERE i.id = ? AND p.group_sid=?");
        values.add(invoiceId);
        values.add(groupSid);

        sql.append(" AND ii.status != ? ");
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        sql.append(" GROUP BY p.sid, c.code");

        List<ReportProductProperty> properties = new ArrayList<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> entities = q.list();
            BigDecimal sign = ReportSaleService.getSign(dealerClient.getAccountType());
            entities.forEach(map -> {
                ReportProductProperty item = new ReportProductProperty();
                // getLongValue yields 0 for a null sid, whereas getLong in the other methods
                // yields null.
                item.setSid(MapUtils.getLongValue(map, "sid"));
                item.setName(MapUtils.getString(map, "name"));
                // rateOrg is stored unsigned, while qty and total get the account type sign.
                item.setRateOrg(StringUtil.strToBigDecimal(MapUtils.getString(map, "rate", "0"), null));
                item.setQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "qty", "0"), null).multiply(sign));
                item.setTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "total", "0"), null).multiply(sign));
                CurrencyProperty currency = new CurrencyProperty();
                currency.setSid(org.apache.commons.collections4.MapUtils.getLong(map, "currency_sid", 0L));
                currency.setCode(org.apache.commons.collections4.MapUtils.getString(map, "currency_code", ""));
                item.setCurrency(currency);
                properties.add(item);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Lists clients of the given account type whose net total on non-deleted RASXOD_KLIENT
     * invoices within the dates is non-zero, ordered by printable name. buyAmount is that total
     * times the account type sign. The opening balance is passed through unchanged.
     */
    public List<ReportClientProperty> listClientBySales(DealerClient.AccountType accountType, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        Map<String, Object> values = new HashMap<>();
        String invoiceFromDate = "";
        String invoiceToDate = "";

        // Each date becomes an optional named condition pasted into the subquery. A named value
        // goes into the map only when its condition is in the text.
        if (fromDate != null) {
            invoiceFromDate += " and i.date >= :fromdate ";
            values.put("fromdate", fromDate);
        }
        if (toDate != null) {
            invoiceToDate += " and i.date <= :todate ";
            values.put("todate", toDate);
        }
        // The subquery totals invoices per client. The outer LEFT JOIN combined with the test that
        // a.total is non-null and non-zero drops clients without qualifying invoices.
        String sql2 = "SELECT dc.id as id, dc.printable_name as name, dc.info as info, dc.opening_balance as opening_balance,a.total buy_amount " +
                "FROM dealer_client dc " +
                "LEFT JOIN (" +
                "   SELECT i.client_id id, SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total " +
                "   FROM invoice_item ii" +
                "   LEFT JOIN invoice i ON i.id=ii.invoice_id " +
                "   WHERE i.client_id IS NOT NULL AND i.type=:invoice_type AND ii.status!=:status AND i.status!=:status " +
                invoiceFromDate + invoiceToDate +
                "   GROUP BY i.client_id" +
                ") a ON a.id=dc.id " +
                "WHERE dc.account_type = :accounttype AND (NOT a.total is null AND a.total!=0) " +
                "ORDER BY dc.printable_name ";

        // One :status value serves both the item and the invoice status checks, because a named
        // parameter may appear several times.
        values.put("status", EntityStatus.DELETED.ordinal());
        values.put("accounttype", accountType.ordinal());
        values.put("invoice_type", Invoice.Type.RASXOD_KLIENT.ordinal());
        List<ReportClientProperty> properties = new ArrayList<>();

        try {
            // The named values map is passed along with the SQL to findSQL, and each returned row
            // is read as a map by column alias.
            List<Map> entities = this.dealerClientDao.findSQL(sql2, values);
            BigDecimal sign = ReportSaleService.getSign(accountType);

            entities.forEach(map -> {
                ReportClientProperty item = new ReportClientProperty();
                item.setId(MapUtils.getLong(map, "id"));
                item.setName(MapUtils.getString(map, "name"));
                item.setInfo(MapUtils.getString(map, "info"));
                item.setOpeningBalance(StringUtil.strToBigDecimal(MapUtils.getString(map, "opening_balance", "0"), null));
                item.setBuyAmount(StringUtil.strToBigDecimal(MapUtils.getString(map, "buy_amount", "0"), null).multiply(sign));
                properties.add(item);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Builds the client balance report for one account type. It gives period purchases and
     * payments between the dates, cumulative purchases and payments up to toDate, and a computed
     * debt per client. Subqueries a, b and c cover the period; aa, bb and cc repeat them with only
     * the upper date bound. A client is listed only if one of the period figures a, b or c is
     * non-zero.
     */
    public List<ReportClientProperty> listClient(DealerClient.AccountType accountType, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        Map<String, Object> values = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        String invoiceFromDate = "";
        String invoiceToDate = "";
        String paymentFromDate = "";
        String paymentToDate = "";

        // Each bound is written in an invoice form and a payment form, because the two kinds of
        // subquery use different table aliases. Both forms share the single fromdate or todate
        // value.
        if (fromDate != null) {
            invoiceFromDate += " and i.date >= :fromdate ";
            paymentFromDate += " and pr.date >= :fromdate ";
            values.put("fromdate", fromDate);
        }
        if (toDate != null) {
            invoiceToDate += " and i.date <= :todate ";
            paymentToDate += " and pr.date <= :todate ";
            values.put("todate", toDate);
        }
        // pay_amount adds b and c. b totals receipts sent to the client with the sign flipped, and
        // c totals receipts sent by the client, so pay_amount is sent minus received. For example,
        // received 300 and sent 100 give -300 + 100 = -200.
        String sql2 = "SELECT dc.id as id, dc.printable_name as name, dc.info as info, dc.opening_balance as opening_balance,a.total buy_amount, coalesce(b.total, 0)+coalesce(c.total, 0)  pay_amount ,aa.total buy_amount_total, coalesce(bb.total, 0)+coalesce(cc.total, 0)  pay_amount_total " +
                "FROM dealer_client dc " +
                "LEFT JOIN (" +
                "   SELECT i.client_id id, SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total " +
                "   FROM invoice_item ii" +
                "   LEFT JOIN invoice i ON i.id=ii.invoice_id " +
                "   WHERE i.client_id IS NOT NULL AND ii.status!=:status AND i.status!=:status " +
                invoiceFromDate + invoiceToDate +
                "   GROUP BY i.client_id" +
                ") a ON a.id=dc.id " +
                "LEFT JOIN (" +
                "   SELECT pr.to_client_id id, SUM(pr.amount* -1) total " +
                "   FROM payment_receipt pr" +
                "   WHERE pr.status!=:status " + paymentFromDate + paymentToDate  +
                "   GROUP BY pr.to_client_id" +
                ") b ON b.id=dc.id " +
                "LEFT JOIN (" +
                "   SELECT pr.from_client_id id, SUM(pr.amount) total " +
                "   FROM payment_receipt pr" +
                "   WHERE pr.status!=:status " + paymentFromDate + paymentToDate +
                "   GROUP BY pr.from_client_id" +
                ") c ON c.id=dc.id " +
                "LEFT JOIN (" +
                "   SELECT i.client_id id, SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total " +
                "   FROM invoice_item ii" +
                "   LEFT JOIN invoice i ON i.id=ii.invoice_id " +
                "   WHERE i.client_id IS NOT NULL AND ii.status!=:status AND i.status!=:status " +
                invoiceToDate +
                "   GROUP BY i.client_id" +
                ") aa ON aa.id=dc.id " +

                "LEFT JOIN (" +
                "   SELECT pr.to_client_id id, SUM(pr.amount * -1) total " +
                "   FROM payment_receipt pr" +
                "   WHERE pr.status!=:status " + paymentToDate +
                "   GROUP BY pr.to_client_id" +
                ") bb ON bb.id=dc.id " +
                "LEFT JOIN (" +
                "   SELECT pr.from_client_id id, SUM(pr.amount) total " +
                "   FROM payment_receipt pr" +
                "   WHERE pr.status!=:status " + paymentToDate +
                "   GROUP BY pr.from_client_id" +
                ") cc ON cc.id=dc.id " +

                "WHERE dc.account_type = :accounttype AND ((NOT a.total is null AND a.total!=0) OR (NOT b.total is null AND b.total!=0) OR (NOT c.total is null AND c.total!=0))" +
                "ORDER BY dc.printable_name ";

        // fromdate and todate were put only when given; status and accounttype are needed in every
        // case.
        values.put("status", EntityStatus.DELETED.ordinal());
        values.put("accounttype", accountType.ordinal());

        List<ReportClientProperty> properties = new ArrayList<>();

        try {
            List<Map> entities = dealerClientDao.findSQL(sql2, values);
            BigDecimal sign = ReportSaleService.getSign(accountType);
            // For each row, the opening balance, amounts and debt are parsed and derived into one
            // ReportClientProperty.
            entities.forEach(map -> {
                ReportClientProperty item = new ReportClientProperty();
                item.setId(MapUtils.getLong(map, "id"));
                item.setName(MapUtils.getString(map, "name"));
                item.setInfo(MapUtils.getString(map, "info"));
                item.setOpeningBalance(StringUtil.strToBigDecimal(MapUtils.getString(map, "opening_balance", "0"), null));
                // buyAmount and buyAmountTotal carry the account type sign. payAmount keeps the
                // sent-minus-received sign produced by the SQL.
                item.setBuyAmount(StringUtil.strToBigDecimal(MapUtils.getString(map, "buy_amount", "0"), null).multiply(sign));
                item.setPayAmount(StringUtil.strToBigDecimal(MapUtils.getString(map, "pay_amount", "0"), null));
                item.setBuyAmountTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "buy_amount_total", "0"), null).multiply(sign));
                // payAmountTotal is negated, turning sent-minus-received into received-minus-sent.
                // With received 300 and sent 100 it becomes 200.
                item.setPayAmountTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "pay_amount_total", "0"), null).multiply(BigDecimal.valueOf(-1L)));
                // For CREDITOR the debt subtracts the signed cumulative purchases; for other types
                // it adds them. Example: opening 50, payAmountTotal 200 and buyAmountTotal 500
                // give 50 + 200 - 500 = -250 for CREDITOR and 50 + 200 + 500 = 750 otherwise.
                if (accountType == DealerClient.AccountType.CREDITOR) {
                    item.setDebt(item.getOpeningBalance().add(item.getPayAmountTotal().subtract(item.getBuyAmountTotal())));
                } else {
                    item.setDebt(item.getOpeningBalance().add(item.getPayAmountTotal().add(item.getBuyAmountTotal())));
                }
                properties.add(item);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Multi-currency variant of listClient that returns raw maps. For each currency sid it emits
     * buy_amount_<sid>, pay_amount_<sid>, buy_amount_total_<sid> and pay_amount_total_<sid>, plus
     * id, name, info, opening_balance and the client's currency_sid. No sign, negation or debt is
     * applied here.
     */
    public List<Map<String, Object>> listClientWithCurrency(DealerClient.AccountType accountType, Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        Map<String, Object> values = new HashMap<>();

        String invoiceFromDate = "";
        String invoiceToDate = "";
        String paymentFromDate = "";
        String paymentToDate = "";

        if (fromDate != null) {
            invoiceFromDate += " and i.date >= :fromdate ";
            paymentFromDate += " and pr.date >= :fromdate ";
            values.put("fromdate", fromDate);
        }
        if (toDate != null) {
            invoiceToDate += " and i.date <= :todate ";
            paymentToDate += " and pr.date <= :todate ";
            values.put("todate", toDate);
        }

        // subSql holds the outer select columns and is spliced in before the FROM. Every fragment
        // ends with a comma, which the opening_balance column that follows absorbs.
        final StringBuilder subSql = new StringBuilder();

        for (CurrencyProperty currency : currencyList) {
            subSql.append(String.format("a.total_%s as buy_amount_%s, ", currency.getSid(), currency.getSid()));
            // For sid 2 this yields coalesce(b.total_2, 0) + coalesce(c.total_2, 0) as
            // pay_amount_2, that is, sent minus received in that currency for the period.
            subSql.append(String.format("coalesce(b.total_%s, 0) + coalesce(c.total_%s, 0) as pay_amount_%s, ", currency.getSid(), currency.getSid(), currency.getSid()));
            subSql.append(String.format("aa.total_%s as buy_amount_total_%s, ", currency.getSid(), currency.getSid()));
            subSql.append(String.format("coalesce(bb.total_%s, 0) + coalesce(cc.total_%s, 0) pay_amount_total_%s, ", currency.getSid(), currency.getSid(), currency.getSid()));
        }

        final StringBuilder sqlBuilder = new StringBuilder("SELECT dc.id as id, dc.printable_name as name, dc.info as info, " +
                subSql +
                "dc.opening_balance as opening_balance, dc.currency_sid \n" +
                "FROM dealer_client dc " +
                "LEFT JOIN (" +
                "   SELECT "
        );

        // Inside each subquery a CASE per currency produces total_<sid>. Rows in other currencies
        // add 0, so a client with items only in other currencies gets 0 rather than null for this
        // sid. The trailing comma is absorbed by the key column appended next.
        for (CurrencyProperty currency : currencyList) {
            sqlBuilder.append(String.format("SUM(case when ii.currency_sid = %s then (ii.amount - coalesce(ii.price_discount_amount, 0)) * ii.action_type else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
        }

        sqlBuilder.append(
                "   i.client_id id " +
                        "   FROM invoice_item ii" +
                        "   LEFT JOIN invoice i ON i.id=ii.invoice_id " +
                        "   WHERE i.client_id IS NOT NULL AND ii.status!=:status AND i.status!=:status " +
                        invoiceFromDate + invoiceToDate +
                        "   GROUP BY i.client_id" +
                        ") a ON a.id=dc.id " +

                        "LEFT JOIN (" +
                        "   SELECT "
        );

        // Receipts sent to the client are negated, as in listClient's b subquery. Each column is
        // summed per receiving client.
        for (CurrencyProperty currency : currencyList) {
            sqlBuilder.append(String.format("SUM(case when pr.currency_sid = %s then pr.amount * -1 else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
        }

        sqlBuilder.append(
                "pr.to_client_id id " +
                        "   FROM payment_receipt pr" +
                        "   WHERE pr.status!=:status " + paymentFromDate + paymentToDate +
                        "   GROUP BY pr.to_client_id" +
                        ") b ON b.id=dc.id " +

                        "LEFT JOIN (" +
                        "   SELECT "
        );

        for (CurrencyProperty currency : currencyList) {
            sqlBuilder.append(String.format("SUM(case when pr.currency_sid = %s then pr.amount else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
        }

        sqlBuilder.append(
                "pr.from_client_id id " +
                        "   FROM payment_receipt pr" +
                        "   WHERE pr.status!=:status " + paymentFromDate + paymentToDate +
                        "   GROUP BY pr.from_client_id" +
                        ") c ON c.id=dc.id " +

                        "LEFT JOIN (" +
                        "   SELECT "
        );

        for (CurrencyProperty currency : currencyList) {
            sqlBuilder.append(String.format("SUM(case when ii.currency_sid = %s then (ii.amount - coalesce(ii.price_discount_amount, 0)) * ii.action_type else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
        }

        // aa, bb and cc repeat the subqueries with only the todate condition, giving totals from
        // the beginning up to toDate.
        sqlBuilder.append(
                "i.client_id id " +
                        "   FROM invoice_item ii" +
                        "   LEFT JOIN invoice i ON i.id=ii.invoice_id " +
                        "   WHERE i.client_id IS NOT NULL AND ii.status!=:status AND i.status!=:status " +
                        invoiceToDate +
                        "   GROUP BY i.client_id" +
                        ") aa ON aa.id=dc.id " +

                        "LEFT JOIN (" +
                        "   SELECT "
        );

        for (CurrencyProperty currency : currencyList) {
            sqlBuilder.append(String.format("SUM(case when pr.currency_sid = %s then pr.amount * -1 else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
        }

        sqlBuilder.append(
                " pr.to_client_id id " +
                        "   FROM payment_receipt pr" +
                        "   WHERE pr.status!=:status " + paymentToDate +
                        "   GROUP BY pr.to_client_id" +
                        ") bb ON bb.id=dc.id " +
                        "LEFT JOIN (" +
                        "   SELECT "
        );

        for (CurrencyProperty currency : currencyList) {
            sqlBuilder.append(String.format("SUM(case when pr.currency_sid = %s then pr.amount else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
        }

        sqlBuilder.append(
                "pr.from_client_id id " +
                        "   FROM payment_receipt pr" +
                        "   WHERE pr.status!=:status " + paymentToDate +
                        "   GROUP BY pr.from_client_id" +
                        ") cc ON cc.id=dc.id " +

                        "WHERE dc.account_type = :accounttype "
        );

        // The row filter keeps clients with a non-zero period total in any listed currency. Each
        // currency adds three ORed tests, and the chain ends with FALSE so the last OR stays
        // valid; for sid 5 it reads AND ( (a.total_5 ...) OR (b.total_5 ...) OR (c.total_5 ...) OR
        // FALSE ). An empty list skips the clause and keeps every client of the type.
        if (!currencyList.isEmpty()) {
            sqlBuilder.append("AND (");

            for (CurrencyProperty currency : currencyList) {
                sqlBuilder.append(String.format(" (NOT a.total_%s is null AND a.total_%s != 0) OR ", currency.getSid(), currency.getSid()));
                sqlBuilder.append(String.format(" (NOT b.total_%s is null AND b.total_%s != 0) OR ", currency.getSid(), currency.getSid()));
                sqlBuilder.append(String.format(" (NOT c.total_%s is null AND c.total_%s != 0) OR ", currency.getSid(), currency.getSid()));

            }

            sqlBuilder.append("FALSE )");
        }

        sqlBuilder.append("ORDER BY dc.printable_name ");

        values.put("status", EntityStatus.DELETED.ordinal());
        values.put("accounttype", accountType.ordinal());

        List<Map<String, Object>> entities = new ArrayList<>();

        try {
            // The query runs through findSQL with the named values, and the raw maps are returned
            // as they are.
            entities = this.dealerClientDao.findSQL(sqlBuilder.toString(), values);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entities;
        } finally {
            closeCurrentSession();
        }

        return entities;
    }


    /**
     * Returns one raw map per non-deleted client whose account type is in accountTypes, with
     * figures for every known currency. BALANCE_<sid> is the opening balance (counted only in the
     * client's own currency) plus receipts received minus receipts sent up to toDate. debit_<sid>
     * sums receipts received between the dates, and credit_<sid> sums the negated receipts sent in
     * that range. Invoices take no part in these figures.
     */
    public List<Map<String, Object>> listAccount(Date fromDate, Date toDate, DealerClient.AccountType... accountTypes) {
        Map<String, Object> values = new HashMap<>();
        // The currency list is loaded before the session is opened, and it decides which columns
        // the query produces.
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        Session session = openCurrentSession();
        StringBuilder sql2 = new StringBuilder();

        sql2.append("SELECT c.ID,\n" +
                "       c.PRINTABLE_NAME,\n" +
                "       c.ACCOUNT_TYPE,\n" +
                "       c.INFO, \n");
        for (CurrencyProperty currency : currencyList) {
            // replaceAll substitutes the sid for every %s in the template, so one sid fills all
            // slots; sid 4 gives ... AS BALANCE_4. Because the sid is written into the text, the
            // currency list also decides the column names callers read.
            sql2.append("       (case when c.currency_sid = %s then COALESCE(c.OPENING_BALANCE, 0) else 0 end) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0) AS BALANCE_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append("       COALESCE(pr.PAYAMOUNT_%s, 0)  as debit_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append("       COALESCE(prc.PAYAMOUNT_%s, 0) as credit_%s".replaceAll("%s", String.valueOf(currency.getSid())));
            // A separator is added unless this currency equals the last one in the list, so the
            // column list ends without a comma.
            if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                sql2.append(", \n");
            }
        }
        sql2.append("\n" +
                "FROM dealer_client as c\n" +
                "         LEFT JOIN (SELECT pr.TO_CLIENT_ID, \n");
        for (CurrencyProperty currency : currencyList) {
            sql2.append(" SUM(case when currency_sid = %s then COALESCE(pr.AMOUNT, 0) else 0 end) as AMOUNT_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            // PAYAMOUNT_<sid> counts only receipts dated from fromdate to todate, whereas
            // AMOUNT_<sid> counts every receipt the subquery's WHERE lets through up to todate.
            sql2.append(" SUM(case when currency_sid = %s then (CASE WHEN pr.DATE >= :fromdate AND pr.DATE <= :todate THEN COALESCE(pr.AMOUNT, 0) ELSE 0 END) else 0 end) as PAYAMOUNT_%s".replaceAll("%s", String.valueOf(currency.getSid())));
            if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                sql2.append(", \n");
            }

        }
        sql2.append("\n" +
                "FROM payment_receipt as pr WHERE pr.STATUS != :status AND pr.DATE <= :todate\n" +
                "                    GROUP BY pr.TO_CLIENT_ID) pr ON pr.TO_CLIENT_ID = c.ID\n");
        sql2.append("LEFT JOIN (SELECT pr.FROM_CLIENT_ID,\n");
        for (CurrencyProperty currency : currencyList) {
            // Receipts the client sent are negated, so prc values are zero or negative and adding
            // them to the balance subtracts money sent.
            sql2.append(" SUM(case when currency_sid = %s then COALESCE(pr.AMOUNT * -1, 0) else 0 end) as AMOUNT_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append(" SUM(case when currency_sid = %s then (CASE WHEN pr.DATE >= :fromdate AND pr.DATE <= :todate THEN COALESCE(pr.AMOUNT * -1, 0) ELSE 0 END) else 0 end) as PAYAMOUNT_%s\n".replaceAll("%s", String.valueOf(currency.getSid())));
            if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                sql2.append(", \n");
            }
        }
        // addIn writes the account type ordinals into the IN list as literals; only status, todate
        // and fromdate are bound.
        sql2.append("\n" +
                "FROM payment_receipt as pr\n" +
                "                    WHERE pr.STATUS != :status\n" +
                "                      AND pr.DATE <= :todate\n" +
                "                    GROUP BY pr.FROM_CLIENT_ID) prc ON prc.FROM_CLIENT_ID = c.ID\n" +
                "WHERE c.ACCOUNT_TYPE in (").append(addIn(accountTypes)).append(") and c.status != :status");
        values.put("status", EntityStatus.DELETED.ordinal());
        // Both dates are put unconditionally, since both appear in the SQL text in every case.
        values.put("todate", toDate);
        values.put("fromdate", fromDate);
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            list = this.dealerClientDao.findSQL(sql2.toString(), values);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return list;
        } finally {
            closeCurrentSession();
        }
        return list;
    }

    /**
     * Sums listAccount's per-client figures over all matching clients into one row, giving a total
     * BALANCE_<sid>, debit_<sid> and credit_<sid> for each known currency. The row is returned as
     * a single map from getSQL.
     */
    public Map<String, Object> listAccountTotal(Date fromDate, Date toDate, DealerClient.AccountType... accountTypes) {
        Map<String, Object> values = new HashMap<>();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        Session session = openCurrentSession();
        StringBuilder sql2 = new StringBuilder();
        sql2.append("SELECT \n");
        for (CurrencyProperty currency : currencyList) {
            // Each sum wraps the same per-client balance formula used in listAccount, so the
            // totals match the sum of that method's rows for the same arguments.
            sql2.append("sum(((case when c.currency_sid = %s then COALESCE(c.OPENING_BALANCE, 0) else 0 end) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0))) AS BALANCE_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append("sum(COALESCE(pr.PAYAMOUNT_%s, 0)) as debit_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append("sum(COALESCE(prc.PAYAMOUNT_%s, 0)) as credit_%s".replaceAll("%s", String.valueOf(currency.getSid())));
            if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                sql2.append(",");
            }
            sql2.append("\n");
        }
        // The two subqueries match those in listAccount: received receipts count positive in
        // AMOUNT and PAYAMOUNT, sent receipts are negated, and everything is limited to todate.
        sql2.append("FROM dealer_client as c\n" +
                "         LEFT JOIN (SELECT pr.TO_CLIENT_ID,\n");
        for (CurrencyProperty currency : currencyList) {
            sql2.append("SUM(case when currency_sid = %s then COALESCE(pr.AMOUNT, 0) else 0 end ) as AMOUNT_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append("SUM(case when currency_sid = %s then (CASE WHEN pr.DATE >= :fromdate AND pr.DATE <= :todate THEN COALESCE(pr.AMOUNT, 0) ELSE 0 END) else 0 end ) as PAYAMOUNT_%s".replaceAll("%s", String.valueOf(currency.getSid())));
            if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                sql2.append(",");
            }
            sql2.append("\n");
        }
        sql2.append("FROM payment_receipt as pr\n" +
                "                    WHERE pr.STATUS != :status AND pr.DATE <= :todate\n" +
                "                    GROUP BY pr.TO_CLIENT_ID) pr ON pr.TO_CLIENT_ID = c.ID\n" +
                "         LEFT JOIN (SELECT pr.FROM_CLIENT_ID,\n");
        for (CurrencyProperty currency : currencyList) {
            sql2.append("SUM(case when currency_sid = %s then COALESCE(pr.AMOUNT * -1, 0) else 0 end) as AMOUNT_%s,\n".replaceAll("%s", String.valueOf(currency.getSid())));
            sql2.append("SUM(case when  currency_sid = %s then (CASE WHEN pr.DATE >= :fromdate AND pr.DATE <= :todate THEN COALESCE(pr.AMOUNT * -1, 0) ELSE 0 END) else 0 end) as PAYAMOUNT_%s".replaceAll("%s", String.valueOf(currency.getSid())));
            if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                sql2.append(",");
            }
            sql2.append("\n");
        }
        // The account type filter is built by addIn as a literal list, and deleted clients are
        // excluded through the bound status.
        sql2.append("FROM payment_receipt as pr\n" +
                "                    WHERE pr.STATUS != :status AND pr.DATE <= :todate\n" +
                "                    GROUP BY pr.FROM_CLIENT_ID) prc ON prc.FROM_CLIENT_ID = c.ID\n" +
                "WHERE c.ACCOUNT_TYPE in (").append(addIn(accountTypes)).append(")\n" +
                "  and c.status != :status");
        values.put("status", EntityStatus.DELETED.ordinal());
        values.put("todate", toDate);
        values.put("fromdate", fromDate);
        ReportClientProperty property = null;
        Map<String, Object> result = new HashMap<>();
        try {
            // Without a GROUP BY, the aggregate query yields one row even when no client matches;
            // the sums in that row are then null.
            result = this.dealerClientDao.getSQL(sql2.toString(), values);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return result;
        } finally {
            closeCurrentSession();
        }
        return result;
    }

    /**
     * Joins the ordinals of the given types with commas and no spaces. Types with ordinals 1 and 3
     * give "1,3", a single type gives just its ordinal, and no types give an empty string.
     */
    private String addIn(DealerClient.AccountType... types) {
        String result = "";
        for (DealerClient.AccountType type : types) {
            if (result.isEmpty()) {
                // result is empty on this branch, so appending it to itself adds nothing and only
                // the first ordinal is written.
                result += result + type.ordinal();
            } else {
                result += "," + type.ordinal();
            }
        }
        return result;
    }

    /**
     * Sums the net value of non-deleted invoice items across all clients of the account type
     * within the dates, then applies the account type sign. Invoices without a client drop out,
     * because dc.account_type is null for them.
     */
    public BigDecimal totalAmountInGroups(DealerClient.AccountType accountType, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN dealer_client dc ON dc.id=i.client_id");
        sql.append(" WHERE dc.account_type = ?");
        values.add(accountType.ordinal());

        sql.append(" AND i.status!=? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        BigDecimal result = BigDecimal.ZERO;

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            // An aggregate without GROUP BY returns exactly one row, so uniqueResult gives one
            // map. When nothing matches, total is null and the "0" default makes the result zero.
            Map<String, Object> entity = (Map<String, Object>) q.uniqueResult();
            BigDecimal sign = ReportSaleService.getSign(accountType);
            result = StringUtil.strToBigDecimal(MapUtils.getString(entity, "total", "0"), null).multiply(sign);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return result;
        } finally {
            closeCurrentSession();
        }

        return result;
    }

    /**
     * Splits the totalAmountInGroups figure into total_<sid> columns, one per currency, in a
     * single row.
     */
    public Map<String, Object> totalAmountInGroupsWithCurrency(DealerClient.AccountType accountType, Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");

        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format("SUM(case when ii.currency_sid = %s then (ii.amount - coalesce(ii.price_discount_amount, 0)) * ii.action_type else 0 end) total_%s ", currencyList.get(i).getSid(), currencyList.get(i).getSid()));

            // Commas go only between columns, so the last column runs straight into the FROM
            // clause.
            if (i != currencyList.size() - 1) {
                sql.append(", ");
            }
        }

        sql.append(" FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN dealer_client dc ON dc.id=i.client_id");
        sql.append(" WHERE dc.account_type = ?");
        values.add(accountType.ordinal());

        sql.append(" AND i.status!=? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ? ");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ? ");
            values.add(toDate);
        }

        Map<String, Object> entity = new HashMap<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            entity = (Map<String, Object>) q.uniqueResult();
            // Every BigDecimal column is multiplied by the account type sign in place. Null sums
            // from currencies without items are not BigDecimal and stay null.
            entity.replaceAll((key, value) -> value instanceof BigDecimal ? ((BigDecimal) value).multiply(ReportSaleService.getSign(accountType)) : value);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entity;
        } finally {
            closeCurrentSession();
        }

        return entity;
    }

    /**
     * Nets receipts between clients of clientType and accountType within the dates. Each amount
     * counts -1 when the sender has accountType and +1 when only the receiver has it; because the
     * sender is tested first, a receipt with accountType on both sides counts -1. Example: 400
     * paid from an accountType client and 150 paid to one give -250.
     */
    public BigDecimal totalPayment(DealerClient.AccountType accountType, DealerClient.AccountType clientType, Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        Map<String, Object> values = new HashMap<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT SUM(pr.amount * (case when fc.account_type=:account then -1 when tc.account_type=:account then 1 else 0 end)) amount ");
        sql.append("FROM payment_receipt pr ");
        sql.append(" LEFT JOIN dealer_client fc ON fc.id = pr.from_client_id");
        sql.append(" LEFT JOIN dealer_client tc ON tc.id = pr.to_client_id");
        // A receipt qualifies when clientType appears on either side and accountType appears on
        // either side. When the two types are equal, a single side of that type is enough.
        sql.append(" WHERE pr.status!=:status AND (fc.account_type = :client OR tc.account_type = :client) AND (fc.account_type = :account OR tc.account_type = :account)");
        values.put("status", EntityStatus.DELETED.ordinal());
        values.put("client", clientType.ordinal());
        values.put("account", accountType.ordinal());

        if (fromDate != null) {
            sql.append(" AND pr.date >= :fromdate");
            values.put("fromdate", fromDate);
        }
        if (toDate != null) {
            sql.append(" AND pr.date <= :todate");
            values.put("todate", toDate);
        }

        BigDecimal result = BigDecimal.ZERO;
        try {
            SQLQuery q = session.createSQLQuery(sql.toString());
            // This SQL uses :name parameters, so the values map goes to the query through
            // Parser.setParams instead of a positional loop.
            Parser.setParams(values, q);
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Map<String, Object> entity = (Map<String, Object>)q.uniqueResult();
            // With no qualifying receipts SUM is null, and the "0" default makes the result zero.
            result = StringUtil.strToBigDecimal(MapUtils.getString(entity, "amount", "0"), null);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return result;
        } finally {
            closeCurrentSession();
        }

        return result;
    }

    /**
     * Per-currency form of totalPayment that returns one map with an amount_<sid> column per
     * currency. Amounts are signed by the same sender-first rule, and no further sign is applied
     * here.
     */
    public Map<String, Object> totalPaymentWithCurrency(DealerClient.AccountType accountType, DealerClient.AccountType clientType, Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        Map<String, Object> values = new HashMap<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");

        for (int i = 0; i < currencyList.size(); i++) {
            // :account occurs twice in each currency column; named binding lets one value serve
            // every occurrence.
            sql.append(String.format("SUM(case when pr.currency_sid = %s then pr.amount * (case when fc.account_type=:account then -1 when tc.account_type=:account then 1 else 0 end) else 0 end) amount_%s ", currencyList.get(i).getSid(), currencyList.get(i).getSid()));

            if (i != currencyList.size() - 1) {
                sql.append(", ");
            }
        }
        sql.append("FROM payment_receipt pr ");
        sql.append(" LEFT JOIN dealer_client fc ON fc.id = pr.from_client_id");
        sql.append(" LEFT JOIN dealer_client tc ON tc.id = pr.to_client_id");
        sql.append(" WHERE pr.status!=:status AND (fc.account_type = :client OR tc.account_type = :client) AND (fc.account_type = :account OR tc.account_type = :account)");


        values.put("status", EntityStatus.DELETED.ordinal());
        values.put("client", clientType.ordinal());
        values.put("account", accountType.ordinal());

        if (fromDate != null) {
            sql.append(" AND pr.date >= :fromdate");
            values.put("fromdate", fromDate);
        }
        if (toDate != null) {
            sql.append(" AND pr.date <= :todate");
            values.put("todate", toDate);
        }

        Map<String, Object> entity = new HashMap<>();
        try {
            SQLQuery q = session.createSQLQuery(sql.toString());
            Parser.setParams(values, q);
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            entity = (Map<String, Object>)q.uniqueResult();

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entity;
        } finally {
            closeCurrentSession();
        }

        return entity;
    }

    /**
     * Sums dc.opening_balance over clients of the account type, with no status or currency
     * condition. A null sum becomes zero.
     */
    public BigDecimal totalOpenningBalance(DealerClient.AccountType accountType) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT SUM(dc.opening_balance) opening_balance FROM dealer_client dc");
        sql.append(" WHERE dc.account_type = ?");
        values.add(accountType.ordinal());

        BigDecimal result = BigDecimal.ZERO;

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Map<String, Object> entity = (Map<String, Object>) q.uniqueResult();
            result = StringUtil.strToBigDecimal(MapUtils.getString(entity, "opening_balance", "0"), null);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return result;
        } finally {
            closeCurrentSession();
        }

        return result;
    }

    /**
     * Returns one map with the net value of non-deleted VOZVRAT_BAZA invoice items in each
     * currency within the dates, as unsigned total_<sid> columns.
     */
    public Map<String, Object> totalReturnedAmountToBaseWithCurrency(Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();
        sql.append(" SELECT  ");

        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format("SUM(case when ii.currency_sid = %s then(ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type else 0 end) as total_%s ",
                    currencyList.get(i).getSid(), currencyList.get(i).getSid()));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append(" FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");

        // The invoice type is bound as an ordinal, so the order of the Invoice.Type constants must
        // match what is stored.
        sql.append(" WHERE i.type = ?");
        values.add(Invoice.Type.VOZVRAT_BAZA.ordinal());

        sql.append(" AND i.status!=? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        Map<String, Object> entity = new HashMap<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            // A currency with no matching items gets a null total_<sid> in the single returned
            // row.
            entity = (Map<String, Object>) q.uniqueResult();

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entity;
        } finally {
            closeCurrentSession();
        }

        return entity;
    }

    /**
     * Totals VOZVRAT_KLIENT invoice items as rate times qty times action_type, ignoring amount and
     * discount, and returns the absolute value.
     */
    public BigDecimal totalReturnedAmountFromClient(Date fromDate, Date toDate) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT SUM(ii.rate*ii.qty*ii.action_type) total FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" WHERE i.type = ?");
        values.add(Invoice.Type.VOZVRAT_KLIENT.ordinal());

        sql.append(" AND i.status!=? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        BigDecimal result = BigDecimal.ZERO;

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Map<String, Object> entity = (Map<String, Object>) q.uniqueResult();
            // abs makes the result non-negative whatever action_type the items carry. Items with
            // rate 10, qty 3 and action_type -1 sum to -30 and give 30.
            result = StringUtil.strToBigDecimal(MapUtils.getString(entity, "total", "0"), null).abs();

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return result;
        } finally {
            closeCurrentSession();
        }

        return result;
    }

    /**
     * Per-currency form of totalReturnedAmountFromClient that returns total_<sid> columns. Unlike
     * the single total, these keep their sign.
     */
    public Map<String, Object> totalReturnedAmountFromClientWithCurrency(Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");

        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format("SUM(case when ii.currency_sid = %s then ii.rate * ii.qty * ii.action_type else 0 end) as total_%s ",
                    currencyList.get(i).getSid(), currencyList.get(i).getSid()));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append(" FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");

        sql.append(" WHERE i.type = ?");
        values.add(Invoice.Type.VOZVRAT_KLIENT.ordinal());

        sql.append(" AND i.status!=? AND ii.status!=? ");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (fromDate != null && toDate != null) {
            sql.append(" AND i.date >= ? AND i.date <= ?");
            values.add(fromDate);
            values.add(toDate);
        } else if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        } else if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        Map<String, Object> entity = new HashMap<>();

        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            // The single aggregate row holds null for any currency with no matching items.
            entity = (Map<String, Object>) q.uniqueResult();

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entity;
        } finally {
            closeCurrentSession();
        }

        return entity;
    }

    /**
     * Splits clients of the type by the sign of their running balance up to date. debit adds the
     * positive balances and credit adds the negative ones, so credit is zero or below. A client's
     * balance is the opening balance minus net invoice value, plus receipts received, minus
     * receipts sent.
     */
    public ReportClientProperty totalClientBalance(DealerClient.AccountType type, Date date) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();
        // Example: opening 100, invoices netting 300 (pa = -300), 50 received and 20 sent (prc =
        // -20) give 100 - 300 + 50 - 20 = -170, which lands in credit. A balance of exactly 0 goes
        // to neither sum.
        sql.append("SELECT SUM(case when (COALESCE(c.OPENING_BALANCE, 0) + COALESCE(pa.AMOUNT, 0) + COALESCE(pr.AMOUNT, 0) + COALESCE(prc.AMOUNT, 0)) > 0 then (COALESCE(c.OPENING_BALANCE, 0) + COALESCE(pa.AMOUNT, 0) + COALESCE(pr.AMOUNT, 0) + COALESCE(prc.AMOUNT, 0)) else 0 end) debit,\n" +
                "SUM(case when (COALESCE(c.OPENING_BALANCE, 0) + COALESCE(pa.AMOUNT, 0) + COALESCE(pr.AMOUNT, 0) + COALESCE(prc.AMOUNT, 0)) < 0 then (COALESCE(c.OPENING_BALANCE, 0) + COALESCE(pa.AMOUNT, 0) + COALESCE(pr.AMOUNT, 0) + COALESCE(prc.AMOUNT, 0)) else 0 end) credit FROM DEALER_CLIENT c\n" +
                "LEFT JOIN (\n" +
                "    SELECT i.CLIENT_ID , SUM(COALESCE((-1) * ii.ACTION_TYPE * (ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)), 0)) as AMOUNT\n" +
                "    FROM INVOICE_ITEM ii\n" +
                "    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID \n" +
                "    WHERE ii.STATUS !=? AND i.STATUS !=? ");
        // Values are appended in step with the SQL, because each optional date inserts a ? at that
        // point. With a null date, all three date placeholders and their values are left out
        // together, and the counts stay equal.
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());
        if (date != null) {
            sql.append(" AND i.DATE <= ? ");
            values.add(date);
        }
        sql.append("\n" +
                "    GROUP BY i.CLIENT_ID \n" +
                ") pa ON pa.CLIENT_ID=c.ID\n" +
                "LEFT JOIN (\n" +
                "    SELECT pr.TO_CLIENT_ID , SUM(COALESCE(pr.AMOUNT , 0)) as AMOUNT\n" +
                "    FROM PAYMENT_RECEIPT pr\n" +
                "    WHERE pr.STATUS != ? ");
        // This status value belongs to the received-receipts subquery, whose ? follows the invoice
        // subquery's placeholders in the text.
        values.add(EntityStatus.DELETED.ordinal());
        if (date != null) {
            sql.append(" AND pr.DATE <= ? ");
            values.add(date);
        }
        sql.append("    GROUP BY pr.TO_CLIENT_ID \n" +
                ") pr ON pr.TO_CLIENT_ID=c.ID \n" +
                "LEFT JOIN (\n" +
                "    SELECT pr.FROM_CLIENT_ID , SUM(COALESCE(pr.AMOUNT * -1 , 0)) as AMOUNT\n" +
                "    FROM PAYMENT_RECEIPT pr\n" +
                "    WHERE pr.STATUS != ? ");
        values.add(EntityStatus.DELETED.ordinal());
        if (date != null) {
            sql.append(" AND pr.DATE <= ? ");
            values.add(date);
        }
        sql.append("    GROUP BY pr.FROM_CLIENT_ID \n" +
                ") prc ON prc.FROM_CLIENT_ID=c.ID \n" +
                "WHERE c.ACCOUNT_TYPE = ? AND c.STATUS!=? ");
        values.add(type.ordinal());
        values.add(EntityStatus.DELETED.ordinal());
        // The result object is created before the query, so on failure the caller gets a property
        // with neither debit nor credit set.
        ReportClientProperty result = new ReportClientProperty();
        try {
            Query q = session.createSQLQuery(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Map<String, Object> entity = (Map<String, Object>) q.uniqueResult();
            result.setDebit(StringUtil.strToBigDecimal(MapUtils.getString(entity, "debit", "0"), null));
            result.setCredit(StringUtil.strToBigDecimal(MapUtils.getString(entity, "credit", "0"), null));
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return result;
        } finally {
            closeCurrentSession();
        }
        return result;
    }

    /**
     * Per-currency form of totalClientBalance that returns debit_<sid> and credit_<sid> in one
     * map. A second DEALER_CLIENT subquery aliased dc supplies OPENING_BALANCE_<sid>: the client's
     * opening balance in its own currency's column and 0 in the others.
     */
    public Map<String, Object> totalClientBalanceWithCurrency(DealerClient.AccountType type, Date date, List<CurrencyProperty> currencyList) {
        Session session = openCurrentSession();
        List<Object> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");

        // All debit columns come first, each with a trailing comma, then the credit columns
        // separated by commas. For sids 1 and 2 the order is debit_1, debit_2, credit_1, credit_2.
        for (CurrencyProperty currency : currencyList) {
            sql.append(String.format(
                    "SUM(case when (COALESCE(dc.OPENING_BALANCE_%s, 0) + COALESCE(pa.AMOUNT_%s, 0) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0)) > 0 then (COALESCE(dc.OPENING_BALANCE_%s, 0) + COALESCE(pa.AMOUNT_%s, 0) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0)) else 0 end) debit_%s,\n",
                    currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()
            ));
        }

        for (int i = 0; i < currencyList.size(); i++) {
            CurrencyProperty currency = currencyList.get(i);
            sql.append(String.format(
                    "SUM(case when (COALESCE(dc.OPENING_BALANCE_%s, 0) + COALESCE(pa.AMOUNT_%s, 0) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0)) < 0 then (COALESCE(dc.OPENING_BALANCE_%s, 0) + COALESCE(pa.AMOUNT_%s, 0) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0)) else 0 end) credit_%s ",
                    currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()
            ));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append("FROM DEALER_CLIENT c\n" +
                "LEFT JOIN (\n" +
                "    SELECT i.CLIENT_ID , ");

        // The pa subquery negates net invoice value per currency, so invoices lower the balance.
        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format(
                    "SUM(case when ii.currency_sid = %s then COALESCE((-1) * ii.ACTION_TYPE * (ii.AMOUNT - COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)), 0) else 0 end) as AMOUNT_%s ",
                    currencyList.get(i).getSid(), currencyList.get(i).getSid()
            ));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append("    FROM INVOICE_ITEM ii\n" +
                "    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID \n" +
                "    WHERE ii.STATUS !=? AND i.STATUS !=? ");

        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        if (date != null) {
            sql.append(" AND i.DATE <= ? ");
            values.add(date);
        }
        sql.append("\n" +
                "    GROUP BY i.CLIENT_ID \n" +
                ") pa ON pa.CLIENT_ID=c.ID\n" +
                "LEFT JOIN (\n" +
                "    SELECT pr.TO_CLIENT_ID ,");

        // Received receipts count positive in their own currency's column, and 0 in the others.
        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format(
                    "SUM(case when pr.currency_sid = %s then COALESCE(pr.AMOUNT, 0) else 0 end) as AMOUNT_%s ",
                    currencyList.get(i).getSid(), currencyList.get(i).getSid()
            ));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append("    FROM PAYMENT_RECEIPT pr\n" +
                "    WHERE pr.STATUS != ? ");
        values.add(EntityStatus.DELETED.ordinal());
        if (date != null) {
            sql.append(" AND pr.DATE <= ? ");
            values.add(date);
        }
        sql.append("    GROUP BY pr.TO_CLIENT_ID \n" +
                ") pr ON pr.TO_CLIENT_ID=c.ID \n" +
                "LEFT JOIN (\n" +
                "    SELECT pr.FROM_CLIENT_ID ,");

        // Sent receipts are negated per currency, so money leaving the client lowers that
        // currency's balance.
        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format(
                    "SUM(case when pr.currency_sid = %s then COALESCE(pr.AMOUNT * -1, 0) else 0 end) as AMOUNT_%s ",
                    currencyList.get(i).getSid(), currencyList.get(i).getSid()
            ));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append("    FROM PAYMENT_RECEIPT pr\n" +
                "    WHERE pr.STATUS != ? ");
        values.add(EntityStatus.DELETED.ordinal());
        if (date != null) {
            sql.append(" AND pr.DATE <= ? ");
            values.add(date);
        }
        sql.append("    GROUP BY pr.FROM_CLIENT_ID \n" +
                ") prc ON prc.FROM_CLIENT_ID=c.ID \n");

        // dc is joined on id with no filter, so each client row picks up its own per-currency
        // opening balance columns.
        sql.append(
                "LEFT JOIN (SELECT\n" +
                        "                        dc.id,\n"
        );

        for (int i = 0; i < currencyList.size(); i++) {
            sql.append(String.format(
                    "(case when dc.currency_sid = %s then dc.opening_balance else 0 end) as OPENING_BALANCE_%s ",
                    currencyList.get(i).getSid(), currencyList.get(i).getSid()
            ));

            if (i != currencyList.size() - 1) {
                sql.append(", \n");
            }
        }

        sql.append(
                "FROM DEALER_CLIENT dc) dc on c.id = dc.id \n"
        );

        // These last two values come after all the date values because their ? appear last in the
        // text.
        sql.append("WHERE c.ACCOUNT_TYPE = ? AND c.STATUS!=? ");
        values.add(type.ordinal());
        values.add(EntityStatus.DELETED.ordinal());

        Map<String, Object> entity = new HashMap<>();
        try {
            Query q = session.createSQLQuery(sql.toString());

            for (int i = 0; i < values.size(); i++) {
                q.setParameter(i, values.get(i));
            }

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            entity = (Map<String, Object>) q.uniqueResult();
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entity;
        } finally {
            closeCurrentSession();
        }
        return entity;
    }

    /**
     * Builds a chronological statement for one client from two kinds of rows within the window:
     * invoices, split by item currency and alternate currency, and receipts where the client is
     * sender or receiver. Each becomes a ReportClientProperty, with the amount in debit when
     * positive and in credit otherwise. A null or zero clientId returns an empty list without
     * opening a session.
     */
    public List<ReportClientProperty> clientHistory(Long clientId, Date fromdate, Date todate) {
        List<ReportClientProperty> properties = new ArrayList<>();
        if (clientId == null || clientId == 0) return properties;
        Session session = this.openCurrentSession();
        try {
            Map<String, Object> values = new HashMap<>();
            // A given todate is moved forward 86399 seconds, so a midnight date covers that whole
            // day up to 23:59:59. With no todate, the current moment is used.
            if (todate == null) {
                todate = new Date();
            } else {
                todate = DateUtil.addSeconds(todate, 86399);
            }

            // The window start is moved back one minute because the SQL compares with a strict >,
            // so a fromdate at midnight still includes records dated at midnight. With no
            // fromdate, the start is the first day of todate's month in local time, minus a
            // minute.
            if (fromdate == null) {
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000);
            } else {
                fromdate = new Date(fromdate.getTime() - 60000);
            }

            // Invoice rows carry the negated net item value, so an invoice with action_type 1
            // worth 200 shows -200. Receipt rows are negative when the client sent the money and
            // positive when it received it. UNION removes fully identical rows, and the combined
            // result is ordered by date, then HH24:MI time.
            String sql ="SELECT i.id,\n" +
                    "       to_char(i.created, 'HH24:MI')                                                               as vchtime,\n" +
                    "       i.created,\n" +
                    "       c.id                                                                                        as client_id,\n" +
                    "       i.type,\n" +
                    "       ''                                                                                          as particule,\n" +
                    "       i.info,\n" +
                    "       c.printable_name                                                                            as name,\n" +
                    "       i.date,\n" +
                    "       SUM(COALESCE(-1 * ii.action_type * (ii.amount - coalesce(ii.price_discount_amount, 0)), 0)) as amount,\n" +
                    "       'invoice'                                                                                   as types,\n" +
                    "       ii.currency_sid                                                                             as currency_sid,\n" +
                    "       ii.alt_currency_sid                                                                         as alter_currency_sid,\n" +
                    "       tc.code                                                                                     as currency_code,\n" +
                    "       alt_tc.code                                                                                 as alt_currency_code\n" +
                    "FROM invoice i\n" +
                    "         LEFT JOIN invoice_item ii on ii.invoice_id = i.id\n" +
                    "         LEFT JOIN dealer_client c on c.id = i.client_id\n" +
                    "         LEFT JOIN t_currency tc on ii.currency_sid = tc.sid\n" +
                    "         LEFT JOIN t_currency alt_tc on ii.alt_currency_sid = alt_tc.sid\n" +
                    "WHERE ii.status != :deleted\n" +
                    "  and i.status != :deleted\n" +
                    "  and i.client_id = :clientId\n" +
                    "  and i.date > :fromdate\n" +
                    "  and i.date <= :todate\n" +
                    "GROUP BY i.id, c.id, ii.currency_sid, ii.alt_currency_sid, tc.code, alt_tc.code\n" +
                    "UNION\n" +
                    "SELECT pr.id,\n" +
                    "       to_char(pr.created, 'HH24:MI')                                                           as vchtime,\n" +
                    "       pr.created,\n" +
                    "       pr.to_client_id                                                                          as client_id,\n" +
                    "       pr.type,\n" +
                    "       (case when pr.to_client_id = :clientId then fc.printable_name else c.printable_name end) as particule,\n" +
                    "       pr.info,\n" +
                    "       c.printable_name                                                                         as name,\n" +
                    "       pr.date,\n" +
                    "       (pr.amount * (case when pr.from_client_id = :clientId then -1 else 1 end))\n" +
                    "                                                                                                as amount,\n" +
                    "       'payment'                                                                                as types,\n" +
                    "       pr.currency_sid                                                                          as currency_sid,\n" +
                    "       pr.alt_currency_sid                                                                      as alt_currency_sid,\n" +
                    "       tc.code                                                                                  as currency_code,\n" +
                    "       alt_tc.code                                                                              as alt_currency_code\n" +
                    "FROM payment_receipt pr\n" +
                    "         LEFT JOIN dealer_client c ON c.id = pr.to_client_id\n" +
                    "         LEFT JOIN dealer_client fc ON fc.id = pr.from_client_id\n" +
                    "         LEFT JOIN t_currency tc on pr.currency_sid = tc.sid\n" +
                    "         LEFT JOIN t_currency alt_tc on pr.alt_currency_sid = alt_tc.sid\n" +
                    "WHERE pr.status != :deleted\n" +
                    "  and (pr.to_client_id = :clientId OR pr.from_client_id = :clientId)\n" +
                    "  and pr.date > :fromdate\n" +
                    "  and pr.date <= :todate\n" +
                    "ORDER BY date, vchtime";

            // The named values are shared by both union branches; :clientId and :deleted appear
            // several times and are bound once.
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("clientId", clientId);
            values.put("todate", todate);

            List<Map> entities = dealerClientDao.findSQL(sql, values);

            entities.forEach(map -> {
                ReportClientProperty client = new ReportClientProperty();
                client.setVchId(MapUtils.getLong(map, "id"));
                client.setVchTime(MapUtils.getString(map, "vchtime"));
                // containsKey guards the cast; a row whose created is null still yields null.
                client.setCreatedate(map.containsKey("created") ? (Date) map.get("created") : null);
                // For receipt rows client_id is the receiver's id, even when this client was the
                // sender.
                client.setId(MapUtils.getLong(map, "client_id"));
                client.setVchType(MapUtils.getIntValue(map, "type"));
                client.setParticule(MapUtils.getString(map, "particule"));
                client.setInfo(MapUtils.getString(map, "info"));
                client.setDate(map.containsKey("date") ? (Date) map.get("date") : null);

                CurrencyProperty currency = new CurrencyProperty();
                currency.setSid(org.apache.commons.collections4.MapUtils.getLong(map, "currency_sid", 0L));
                currency.setCode(org.apache.commons.collections4.MapUtils.getString(map, "currency_code", ""));
                client.setCurrency(currency);

                BigDecimal amount = StringUtil.strToBigDecimal(MapUtils.getString(map, "amount", "0"), null);
                // Zero amounts go to credit, because only strictly positive amounts count as
                // debit.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    client.setDebit(amount);
                } else {
                    client.setCredit(amount);
                }
                client.setType(MapUtils.getString(map, "types"));
                properties.add(client);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Uses the same statement layout as clientHistory, limited to invoices with a discount card
     * and to the client's WITHDRAW_MONEY receipts. Invoices are valued by discount_amount times
     * action_type. Receipt amounts are signed the opposite way from clientHistory: positive when
     * the client sent the money.
     */
    public List<ReportClientProperty> clientDiscountHistory(Long clientId, Date fromdate, Date todate) {
        List<ReportClientProperty> properties = new ArrayList<>();
        if(clientId == null || clientId == 0) return properties;
        Session session = this.openCurrentSession();
        try {
            Map<String, Object> values = new HashMap<>();
            // The window is widened the same way as in clientHistory. The end moves to the end of
            // todate's day, and the start to one minute before fromdate, or before the first day
            // of todate's month.
            if (todate == null) {
                todate = new Date();
            }else{
                todate = DateUtil.addSeconds(todate, 86399);
            }

            if (fromdate == null) {
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000);
            }else{
                fromdate = new Date(fromdate.getTime()-60000);
            }

            String sql = "SELECT i.id, to_char(i.created, 'HH24:MI') as vchtime, i.created, c.id as client_id, i.type , '' as particule, i.info, c.printable_name as name, i.date, SUM(COALESCE(ii.action_type*ii.discount_amount, 0)) as amount,  tc.code as currency_code,'invoice' as types\n" +
                    "FROM invoice i\n" +
                    "LEFT JOIN invoice_item ii on ii.invoice_id=i.id\n" +
                    "LEFT JOIN dealer_client c on c.id=i.client_id\n" +
                    " LEFT JOIN t_currency tc on tc.sid = ii.currency_sid\n" +
                    "WHERE ii.status!=:deleted and i.status!=:deleted and i.client_id=:clientId and i.date>:fromdate and i.date<=:todate and not i.discount_card is NULL\n" +
                    "GROUP BY i.id, c.id, tc.code\n" +
                    "UNION\n" +
                    "SELECT pr.id,to_char(pr.created, 'HH24:MI') as vchtime, pr.created, pr.to_client_id as client_id, pr.type, (case when pr.to_client_id=:clientId then fc.printable_name else c.printable_name end) as particule, pr.info, c.printable_name as name, pr.date, (pr.amount * (case when pr.from_client_id=:clientId then 1 else -1 end)) as amount,  tc.code as currency_code, 'payment' as types\n" +
                    "FROM payment_receipt pr\n" +
                    "LEFT JOIN dealer_client c ON c.id=pr.to_client_id\n" +
                    "LEFT JOIN dealer_client fc ON fc.id=pr.from_client_id\n" +
                    "LEFT JOIN t_currency tc on tc.sid=pr.currency_sid WHERE pr.type=:paymenttype and pr.status!=:deleted and (pr.to_client_id=:clientId OR pr.from_client_id=:clientId) and pr.date>:fromdate and pr.date<=:todate\n" +
                    "ORDER BY date, vchtime";

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("clientId", clientId);
            values.put("todate", todate);
            // The receipt type is bound as an ordinal to match the stored type column.
            values.put("paymenttype", PaymentReceipt.Type.WITHDRAW_MONEY.ordinal());

            List<Map> entities = dealerClientDao.findSQL(sql, values);
            entities.forEach(map -> {
                ReportClientProperty client = new ReportClientProperty();
                client.setVchId(MapUtils.getLong(map, "id"));
                client.setVchTime(MapUtils.getString(map, "vchtime"));
                client.setCreatedate(map.containsKey("created") ? (Date) map.get("created") : null);
                client.setId(MapUtils.getLong(map, "client_id"));
                client.setVchType(MapUtils.getIntValue(map, "type"));
                client.setParticule(MapUtils.getString(map, "particule"));
                client.setInfo(MapUtils.getString(map, "info"));
                client.setDate(map.containsKey("date") ? (Date) map.get("date") : null);

                CurrencyProperty currency = new CurrencyProperty();
                currency.setSid(org.apache.commons.collections4.MapUtils.getLong(map, "currency_sid", 0L));
                currency.setCode(org.apache.commons.collections4.MapUtils.getString(map, "currency_code", ""));
                client.setCurrency(currency);

                BigDecimal amount = StringUtil.strToBigDecimal(MapUtils.getString(map, "amount", "0"), null);
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    client.setDebit(amount);
                } else {
                    client.setCredit(amount);
                }
                client.setType(MapUtils.getString(map, "types"));
                properties.add(client);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Lists every non-deleted invoice and receipt for all clients in the date window, one raw map
     * per voucher with amount_<sid> columns for each currency. The list can be narrowed to one
     * source ('invoice' or 'payment') and one type. Invoice amounts are negated net values. A
     * receipt's amount sits in its currency's column and is negated when its type column equals 1.
     */
    public List<Map> dayBook(String invoiceType, Integer vchType, Date fromdate, Date todate, List<CurrencyProperty> currencyList) {
        List<Map> entities = new ArrayList<>();
        Session session = this.openCurrentSession();
        try {
            Map<String, Object> values = new HashMap<>();
            if (todate == null) {
                todate = new Date();
            } else {
                // A given todate gets 86390000 ms added, which is 23 h 59 min 50 s, so a midnight
                // date covers nearly its whole day.
                todate = new Date(todate.getTime() + 86390000);
            }

            if (fromdate == null) {
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000);
            } else {
                fromdate = new Date(fromdate.getTime() - 60000);
            }

            // The outer SELECT * wraps the union in a derived table named act, so the optional
            // filter can apply to both branches at once.
            final StringBuilder sqlBuilder = new StringBuilder("SELECT *\n" +
                    "    FROM (\n" +
                    "       SELECT inv.id, inv.vchtime, inv.created, inv.client_id, inv.type, inv.particule, inv.info, inv.name, inv.date,");
            for (CurrencyProperty currency: currencyList) {
                sqlBuilder.append(String.format(
                        "inv.amount_%s, ",
                        currency.getSid()
                ));
            }
            sqlBuilder.append(
                    "inv.types\n" +
                    "       FROM (\n" +
                    "           SELECT i.id, to_char(i.created, 'HH24:MI') as vchtime, i.created, c.id as client_id, i.type, c.printable_name as particule, i.info, c.printable_name as name, i.date, "
            );

            for (CurrencyProperty currency: currencyList) {
                sqlBuilder.append(String.format("SUM(case when ii.currency_sid = %s then COALESCE(-1*ii.action_type*(ii.amount-coalesce(ii.price_discount_amount, 0)), 0) else 0 end) as amount_%s, ",
                        currency.getSid(), currency.getSid()));
            }

            // text('invoice') gives the literal a text type in line with the 'payment' literal of
            // the other union branch. Invoices group by id and client only, so all currencies of
            // one invoice share a row.
            sqlBuilder.append(" text('invoice') as types\n" +
                    "           FROM invoice i\n" +
                    "           LEFT JOIN invoice_item ii on ii.invoice_id=i.id\n" +
                    "           LEFT JOIN dealer_client c on c.id=i.client_id\n" +
                    "           WHERE ii.status!=:deleted and i.status!=:deleted and i.date>:fromdate and i.date<=:todate\n" +
                    "           GROUP BY i.id, c.id\n" +
                    "       ) as inv\n" +
                    "       UNION\n" +
                    "       SELECT pr.id, to_char(pr.created, 'HH24:MI') as vchtime, pr.created, pr.to_client_id as client_id, pr.type, (case when pr.type=:ptype then c.printable_name else fc.printable_name end) as particule, pr.info, c.printable_name as name, pr.date, ");

            // A receipt has one currency, so exactly one amount_<sid> column carries its amount
            // and the others are 0. The preceding select part makes particule the receiver's name
            // for PAYMENT receipts (bound as :ptype) and the sender's name for others.
            for (CurrencyProperty currency : currencyList ) {
                sqlBuilder.append(
                        String.format(
                                "(case when pr.currency_sid = %s then pr.amount * (case when pr.type=1 then -1 else 1 end) else 0 end) as amount_%s, ",
                                currency.getSid(), currency.getSid()
                        )
                );
            }
            // The outer WHERE 1=1 lets the optional conditions below begin with and.
            sqlBuilder.append(" 'payment' as types\n" +
                    "       FROM payment_receipt pr\n" +
                    "       LEFT JOIN dealer_client c ON c.id=pr.to_client_id\n" +
                    "       LEFT JOIN dealer_client fc ON fc.id=pr.from_client_id\n" +
                    "       WHERE pr.status!=:deleted and pr.date>:fromdate and pr.date<=:todate\n" +
                    "       GROUP BY pr.id, fc.id, c.id\n" +
                    "       ORDER BY date, types, type, vchtime\n" +
                    "    ) act WHERE 1=1");

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("ptype", PaymentReceipt.Type.PAYMENT.ordinal());
            values.put("todate", todate);
            // The filter applies only when both invoiceType and vchType are given; either one
            // alone is ignored.
            if (invoiceType != null && vchType != null) {
                sqlBuilder.append(" and act.types=:types and act.type=:type");
                values.put("types", invoiceType);
                values.put("type", vchType);
            }

            entities = dealerClientDao.findSQL(sqlBuilder.toString(), values);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return entities;
        } finally {
            closeCurrentSession();
        }
        return entities;
    }

    /**
     * Loads, through HQL rather than native SQL, the non-deleted invoice items with a non-null,
     * non-zero price discount on non-deleted invoices dated within the range, optionally for one
     * client. Each item is converted to an InvoiceItemProperty.
     */
    public List<InvoiceItemProperty> discountHistory(Date fromDate, Date toDate, Long clientId) {
        List<InvoiceItemProperty> items = new ArrayList<>();

        openCurrentSession();
        try {
            // Without dates the range runs from the first day of toDate's month up to toDate. Both
            // bounds are inclusive here and are not widened, unlike in clientHistory.
            if (toDate == null) {
                toDate = Time.today();
            }

            if (fromDate == null) {
                fromDate = new Date(toDate.getYear(), toDate.getMonth(), 1);
            }

            List<Object> values = new ArrayList<>();
            String hql = "from InvoiceItem where invoice.status!=? and status!=? and invoice.date>=? and invoice.date<=? and priceDiscountAmount is not null and priceDiscountAmount!=0 ";
            // The status values are bound as EntityStatus constants rather than ordinals, leaving
            // the conversion to the entity mapping of the status property.
            values.add(EntityStatus.DELETED);
            values.add(EntityStatus.DELETED);
            values.add(fromDate);
            values.add(toDate);
            // The client condition and its value are appended last, so their position after the
            // four fixed values matches the ? order.
            if (clientId != null) {
                hql += " and invoice.client.id=? ";
                values.add(clientId);
            }
            // Items are ordered by date, then by created time cut to hours and minutes.
            hql += "order by date, to_char(created, 'HH24:MI')";

            List<InvoiceItem> invoiceItems = this.invoiceItemDao.find(hql, values);

            invoiceItems.forEach(invoiceItem -> {
                items.add(InvoiceItemProperty.newInstance(invoiceItem, false));
            });
        } catch (Exception ex) {
            // Failures here print the stack trace instead of using the logger, and the items
            // converted so far are returned.
            ex.printStackTrace();
            return items;
        } finally {
            closeCurrentSession();
        }
        return items;
    }
}
