/*
 * Builds the sales, turnover, stock-balance, client-debt, rate-change and income reports by
 * assembling native SQL (and one HQL query) and running it against the current session. Most
 * methods read the currency list and emit one column per currency whose alias ends in that
 * currency's sid, so callers read values such as total_3 or CLOSING_AMOUNT_3 by sid. Every
 * querying method opens the inherited session, binds positional or named parameters through a
 * Hibernate SQLQuery or one of the inherited DAOs, and closes the session in a finally block.
 * Failures are caught and only logged or printed, so callers get an empty or partly filled result
 * rather than an exception. Two dispatch methods choose between sale-rate and purchase-rate
 * turnover and supply the current dealer's sid from AppManager.
 */
package uz.akfadealer.desktop.app.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.controller.OstatokController;
import uz.akfadealer.desktop.app.controller.TovarOborotController;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.InvoiceItem;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.ReportClientDebtProperty;
import uz.akfadealer.desktop.app.property.ReportGroupProperty;
import uz.akfadealer.desktop.app.property.ReportProductProperty;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Report methods keep no results between calls; the SQL text is rebuilt from the arguments and,
 * where currencies matter, from the currency list on every call.
 */
public class ReportSaleService extends BaseService {

    /**
     * Receives the error text from every catch block except clientDebtTotal's, which prints its
     * stack trace instead; the message prefix comes from the err.db.list key resolved through
     * StringConfig.
     */
    private LogUtil log = LogUtil.getLog(getClass());
    /**
     * Source of the currency list used to generate per-currency columns; methods that take a
     * currencyList argument use that list instead, so their column set depends on what the caller
     * passes.
     */
    private CurrencyService currencyService = new CurrencyService();

    /**
     * Maps an account type to the multiplier applied to report totals: DEBITOR gives -1 and every
     * other type gives +1, so a debitor sum of 250 is shown as -250. A null accountType throws
     * NullPointerException because equals is called on it.
     */
    public static BigDecimal getSign(DealerClient.AccountType accountType) {
        BigDecimal sign = BigDecimal.ONE;
        if (accountType.equals(DealerClient.AccountType.DEBITOR)) {
            sign = new BigDecimal(-1);
        }
        return sign;
    }

    /**
     * Sums quantity, alternate quantity and net amount per product group for invoices of clients
     * with the given account type, optionally limited to an inclusive date range, and returns them
     * with the account-type sign applied. Amounts of all currencies are added together here;
     * listGroupWithCurrency keeps them apart.
     */
    public List<ReportGroupProperty> listGroup(DealerClient.AccountType accountType, Date fromDate, Date toDate) {
        Session session = this.openCurrentSession();
        List<Object> values = new ArrayList();
        StringBuilder sql = new StringBuilder();
        // Each invoice item contributes qty, alt_qty and amount minus price discount, all
        // multiplied by action_type, so items with action_type -1 reduce the sums; a missing
        // discount counts as zero through coalesce. Example: amount 100, discount 10 and
        // action_type -1 add -90 to total.
        sql.append("SELECT pg.sid as sid, pg.name as name,").append(" SUM(ii.qty*ii.action_type) qty,").append(" SUM(ii.alt_qty*ii.action_type) alt_qty,").append(" SUM((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type) total FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN dealer_client dc ON dc.id=i.client_id");
        sql.append(" LEFT JOIN t_product p ON p.sid=ii.product_sid");
        sql.append(" LEFT JOIN t_product_group pg ON pg.sid=p.group_sid");
        // Parameters are positional, so values must be appended in the same order as the ? markers
        // are appended to sql; both deleted-status values are the ordinal of EntityStatus.DELETED
        // because the status columns hold numbers.
        sql.append(" WHERE ii.status!=? AND i.status!=?");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());
        sql.append(" AND dc.account_type = ?");
        values.add(accountType.ordinal());
        // Each date bound is optional and adds its marker and its value together, which keeps the
        // positional order intact; both bounds are inclusive.
        if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        }

        if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        // Rows are per product group sid; because the joins are outer joins, items whose product
        // has no group fall into one row with null sid and name, and getLongValue below reads that
        // null sid as 0.
        sql.append(" GROUP BY pg.sid");
        sql.append(" ORDER BY pg.name");
        List<ReportGroupProperty> properties = new ArrayList();

        try {
            Query q = session.createSQLQuery(sql.toString());

            // Binds values by zero-based position so that index 0 fills the first ? appended
            // above.
            for(int i = 0; i < values.size(); ++i) {
                q.setParameter(i, values.get(i));
            }

            // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias, which is why
            // the SELECT aliases sid, name, qty, alt_qty and total must match the keys read below.
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> entities = q.list();
            BigDecimal sign = getSign(accountType);
            entities.forEach((map) -> {
                ReportGroupProperty item = new ReportGroupProperty();
                item.setSid(MapUtils.getLongValue(map, "sid"));
                item.setName(MapUtils.getString(map, "name"));
                // MapUtils.getString returns the default 0 when the key is missing or its value is
                // null, so a null SUM becomes zero before the sign multiplication; the value
                // passes through its string form into BigDecimal.
                item.setQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "qty", "0"), null).multiply(sign));
                item.setAltQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "alt_qty", "0"), null).multiply(sign));
                item.setTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "total", "0"), null).multiply(sign));
                properties.add(item);
            });
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Same grouping and filters as listGroup, but the net amount is split into one total_<sid>
     * column per currency in currencyList and the raw row maps are returned instead of property
     * objects. With currencies of sid 1 and 2 a row holds sid, name, qty, total_1, total_2 and
     * alt_qty.
     */
    public List<Map<String, Object>> listGroupWithCurrency(DealerClient.AccountType accountType, Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        Session session = this.openCurrentSession();
        List<Object> values = new ArrayList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT pg.sid as sid, pg.name as name,").append(" SUM(ii.qty*ii.action_type) qty,");
        // A null or empty currency list simply yields no total columns; the select list stays
        // valid because alt_qty is appended after the loop.
        if (currencyList != null && !currencyList.isEmpty()) {
            Iterator currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // The sid is formatted directly into the SQL text, both as the comparison value
                // and as the alias suffix; items in any other currency contribute 0 to this
                // column.
                sql.append(String.format(" SUM(case when ii.currency_sid = %s then (ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type else 0 end) total_%s, ", currency.getSid(), currency.getSid()));
            }
        }

        // Placed last so that the trailing comma left by each total column is followed by a real
        // column.
        sql.append(" SUM(ii.alt_qty*ii.action_type) alt_qty");
        sql.append(" FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN dealer_client dc ON dc.id=i.client_id");
        sql.append(" LEFT JOIN t_product p ON p.sid=ii.product_sid");
        sql.append(" LEFT JOIN t_product_group pg ON pg.sid=p.group_sid");
        sql.append(" WHERE ii.status!=? AND i.status!=?");
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());
        sql.append(" AND dc.account_type = ?");
        values.add(accountType.ordinal());
        if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        }

        if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        sql.append(" GROUP BY pg.sid");
        sql.append(" ORDER BY pg.name");
        List<Map<String, Object>> entities = new ArrayList();

        try {
            Query q = session.createSQLQuery(sql.toString());

            for(int i = 0; i < values.size(); ++i) {
                q.setParameter(i, values.get(i));
            }

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            entities = q.list();
            // Every BigDecimal value in a row, quantities and totals alike, is multiplied by the
            // account-type sign; values of other types such as the name are left unchanged.
            // getSign is evaluated per value and gives the same multiplier each time.
            entities.forEach(map -> map.replaceAll((key, value) -> value instanceof BigDecimal ? ((BigDecimal) value).multiply(getSign(accountType)) : value));
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Product-level drill-down of listGroup for one group sid: per product it returns qty,
     * alt_qty, a summed rate_<sid> per currency and a net total_<sid> per currency, signed by
     * account type. The currency columns come from CurrencyService, not from a caller-supplied
     * list.
     */
    public List<Map<String, Object>> listProduct(DealerClient.AccountType accountType, long groupSid, Date fromDate, Date toDate) {
        Session session = this.openCurrentSession();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        List<Object> values = new ArrayList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT p.sid as sid,");

        CurrencyProperty currency;
        Iterator currencyIterator;
        if (currencyList != null && !currencyList.isEmpty()) {
            // The for-loop's update clause does the appending: the body reads the next currency
            // into currency and the update step then appends its rate column, so every currency
            // gets exactly one column before hasNext is checked again. Each rate_<sid> is the SUM
            // of ii.rate over that currency's items.
            for(currencyIterator = currencyList.iterator(); currencyIterator.hasNext(); sql.append(String.format("SUM(case when ii.currency_sid = %s then (ii.rate) else 0 end) rate_%s, ", currency.getSid(), currency.getSid()))) {
                currency = (CurrencyProperty)currencyIterator.next();
            }
        }

        sql.append("  SUM(ii.qty*ii.action_type) qty,").append(" SUM(ii.alt_qty*ii.action_type) alt_qty,");
        if (currencyList != null && !currencyList.isEmpty()) {
            // Same idiom for the net totals; the trailing comma of the last total is closed by
            // p.name, which is appended after both loops.
            for(currencyIterator = currencyList.iterator(); currencyIterator.hasNext(); sql.append(String.format(" SUM(case when ii.currency_sid = %s then ((ii.amount-coalesce(ii.price_discount_amount, 0))*ii.action_type)  else 0 end) total_%s, ", currency.getSid(), currency.getSid()))) {
                currency = (CurrencyProperty)currencyIterator.next();
            }
        }

        sql.append("  p.name as name ");
        sql.append(" FROM INVOICE_ITEM ii");
        sql.append(" LEFT JOIN invoice i ON i.id=ii.invoice_id");
        sql.append(" LEFT JOIN dealer_client dc ON dc.id=i.client_id");
        sql.append(" LEFT JOIN t_product p ON p.sid=ii.product_sid");
        sql.append(" LEFT JOIN t_currency c ON c.sid=ii.currency_sid ");
        // The marker order here differs from listGroup, account type then group sid then the two
        // deleted statuses, and the values below are added in exactly that order.
        sql.append(" WHERE dc.account_type = ? AND p.group_sid=? AND ii.status!=? AND i.status!=?");
        values.add(accountType.ordinal());
        values.add(groupSid);
        values.add(EntityStatus.DELETED.ordinal());
        values.add(EntityStatus.DELETED.ordinal());
        if (fromDate != null) {
            sql.append(" AND i.date >= ?");
            values.add(fromDate);
        }

        if (toDate != null) {
            sql.append(" AND i.date <= ?");
            values.add(toDate);
        }

        sql.append(" GROUP BY p.sid");
        sql.append(" ORDER BY p.name");
        List<Map<String, Object>> entities = new ArrayList();

        try {
            Query q = session.createSQLQuery(sql.toString());

            for(int i = 0; i < values.size(); ++i) {
                q.setParameter(i, values.get(i));
            }

            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            entities = q.list();
            // Rate columns are kept out of the sign flip by their rate_ prefix, while quantities
            // and totals are multiplied by the account-type sign; a rate alias without the rate_
            // prefix would be negated for debitors.
            entities.forEach(map -> map.replaceAll((key, value) -> value instanceof BigDecimal && !key.startsWith("rate_") ? ((BigDecimal) value).multiply(getSign(accountType)) : value));
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Movement report per product group between fromdate and todate, priced at sale rates. For
     * every group it returns opening and closing quantities from all items up to each boundary,
     * PRIXOD figures from invoice types 0 and 3, RASXOD figures from types 1 and 2, PHYSICAL_STOCK
     * from type 4, and opening and closing values obtained by multiplying balances by each
     * product's latest rate. Groups with nothing to show are filtered out in SQL.
     */
    public List<Map<String, Object>> groupTurnoverBySalesRate(Date fromdate, Date todate) {
        this.openCurrentSession();
        List<Map<String, Object>> entities = new ArrayList();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        try {
            Map<String, Object> values = new HashMap();
            // todate is moved to the end of its day, fromdate one minute back
            if (todate == null) {
                // With no end date the report runs up to the current moment, without the
                // end-of-day shift.
                todate = new Date();
            } else {
                // 86,390,000 ms is 23 h 59 min 50 s, so a todate at midnight becomes 23:59:50 of
                // the same day and invoices dated during that day up to that second are inside the
                // range.
                todate = new Date(todate.getTime() + 86390000L);
            }

            if (fromdate == null) {
                // With no fromdate the period starts a minute before the first day of todate's month. getYear
                // and getMonth feed the same legacy Date constructor, so the 1900 year offset
                // cancels out.
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000L);
            } else {
                // The shift fits the SQL boundaries: opening balances use i.DATE <= :fromdate and
                // period sums use i.DATE > :fromdate, so with fromdate at midnight of a day the
                // cut lies at 23:59 of the previous day and an invoice dated exactly at that
                // midnight counts in the period, not in the opening balance.
                fromdate = new Date(fromdate.getTime() - 60000L);
            }

            StringBuilder sql = new StringBuilder();
            // Outer columns come from two derived tables: gh holds period movements per group and
            // goc holds opening and closing balances and their values per group; both are
            // outer-joined to T_PRODUCT_GROUP on the group sid.
            sql.append(" SELECT pg.SID, pg.NAME,  goc.OPENING_BALANCE,  goc.OPENING_ALT_BALANCE, ");

            for (CurrencyProperty currency : currencyList) {
                // Five money columns per currency, e.g. sid 2 gives OPENING_AMOUNT_2,
                // PRIXOD_AMOUNT_2, RASXOD_AMOUNT_2, CLOSING_AMOUNT_2 and PHYSICAL_STOCK_AMOUNT_2;
                // each must also be produced by the matching subquery below or the statement
                // fails.
                sql.append(String.format("  goc.OPENING_AMOUNT_%s, gh.PRIXOD_AMOUNT_%s, gh.RASXOD_AMOUNT_%s, goc.CLOSING_AMOUNT_%s, gh.PHYSICAL_STOCK_AMOUNT_%s,", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            // gh sums per product group over items up to todate; every CASE limits the sum to the
            // half-open period (fromdate, todate] and to the named invoice types. RASXOD and
            // PRIXOD quantities are summed as stored, without action_type, while PHYSICAL_STOCK
            // uses action_type.
            sql.append(" gh.PRIXOD,  gh.PRIXOD_ALT,  gh.RASXOD, gh.RASXOD_ALT,  gh.PHYSICAL_STOCK,  gh.PHYSICAL_STOCK_ALT,  goc.CLOSING_BALANCE,  goc.CLOSING_ALT_BALANCE FROM T_PRODUCT_GROUP pg\n LEFT JOIN (\n    SELECT p.GROUP_SID,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS RASXOD,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS RASXOD_ALT,\n");
            Iterator currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // RASXOD amounts are net of the price discount, whereas PRIXOD amounts on the next
                // line use the gross amount. The outer CASE on currency_sid sends each item's
                // value only to its own currency column.
                sql.append(String.format(" SUM(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0), 0) ELSE 0 END) ELSE 0 END ) AS RASXOD_AMOUNT_%s,", currency.getSid(), currency.getSid()));
                sql.append(String.format(" SUM(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END) AS PRIXOD_AMOUNT_%s,", currency.getSid(), currency.getSid()));
                // Type 4 amounts keep the sign of action_type, so positive and negative
                // adjustments in the period offset each other.
                sql.append(String.format(" SUM(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END ) AS PHYSICAL_STOCK_AMOUNT_%s,", currency.getSid(), currency.getSid()));
            }

            // The named parameters :fromdate, :todate and :deleted occur many times in the text
            // and one map entry binds every occurrence. This string also closes gh and opens goc,
            // which sums closing quantities per group from the per-product subquery po.
            sql.append(" sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS PRIXOD,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS PRIXOD_ALT,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK_ALT \n     FROM INVOICE_ITEM ii\n     LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n LEFT JOIN T_PRODUCT p ON p.sid= ii.PRODUCT_SID     WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <= :todate\n     GROUP BY p.GROUP_SID\n     ) AS gh ON gh.GROUP_SID=pg.SID\nLEFT JOIN (\n    SELECT p.group_sid,        SUM(COALESCE(po.CLOSING_BALANCE, 0)) as CLOSING_BALANCE,        SUM(COALESCE(po.CLOSING_ALT_BALANCE,0)) as CLOSING_ALT_BALANCE, \n");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // CLOSING_AMOUNT_<sid> is closing quantity times the newest rate on or before
                // todate (pr) and lands only in the column of that rate's currency;
                // OPENING_AMOUNT_<sid> does the same with the rate valid at fromdate (prf).
                // Example: closing 10 at rate 15 in currency 2 adds 150 to CLOSING_AMOUNT_2 and 0
                // to the other currencies.
                sql.append(String.format(" SUM(CASE WHEN pr.currency_sid=%s THEN (COALESCE(po.CLOSING_BALANCE*pr.rate,0)) ELSE 0 END) as CLOSING_AMOUNT_%s,", currency.getSid(), currency.getSid()));
                sql.append(String.format(" SUM(CASE WHEN prf.currency_sid=%s THEN (COALESCE(po.OPENING_BALANCE*prf.rate,0)) ELSE 0 END) as OPENING_AMOUNT_%s,", currency.getSid(), currency.getSid()));
            }

            // po holds per-product balances, OPENING up to fromdate and CLOSING up to todate, both
            // signed by action_type. pr and prf use PostgreSQL DISTINCT ON with ORDER BY date DESC
            // to keep one rate row per product, the newest at or before the boundary; a product
            // without one contributes 0 through COALESCE. Products without items are dropped by
            // NOT po.CLOSING_BALANCE IS NULL, and the final WHERE keeps groups where closing,
            // opening, RASXOD or PRIXOD is non-zero.
            sql.append(" SUM(COALESCE(po.OPENING_BALANCE, 0)) as OPENING_BALANCE,        SUM(COALESCE(po.OPENING_ALT_BALANCE,0)) as OPENING_ALT_BALANCE \n    FROM t_product p\n    LEFT JOIN (\n        SELECT ii.product_sid,         sum(CASE WHEN i.DATE <= :fromdate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS OPENING_BALANCE,\n        sum(CASE WHEN i.DATE <= :fromdate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS OPENING_ALT_BALANCE,\n        sum(CASE WHEN i.DATE <= :todate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS CLOSING_BALANCE,\n        sum(CASE WHEN i.DATE <= :todate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS CLOSING_ALT_BALANCE\n        FROM INVOICE_ITEM ii\n        LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n        WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <= :todate\n        GROUP BY ii.product_sid\n    ) as po ON po.product_sid=p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(pr.product_sid) pr.rate, pr.product_sid, c.sid as currency_sid\n        FROM t_product_rate pr \n LEFT JOIN t_currency c ON c.sid=pr.currency_sid         WHERE pr.date<=:todate AND pr.status!=:deleted\n        ORDER BY pr.product_sid, pr.date DESC\n    ) as pr on pr.product_sid = p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(pr.product_sid) pr.rate, pr.product_sid, c.sid as currency_sid\n        FROM t_product_rate pr \n LEFT JOIN t_currency c ON c.sid=pr.currency_sid         WHERE pr.date<=:fromdate AND pr.status!=:deleted\n        ORDER BY pr.product_sid, pr.date DESC\n    ) as prf on prf.product_sid = p.sid\n    WHERE NOT po.CLOSING_BALANCE IS NULL\n    GROUP BY p.GROUP_SID\n) as goc ON goc.group_sid=pg.sid WHERE pg.STATUS != :deleted AND (COALESCE(goc.CLOSING_BALANCE, 0) != 0 OR COALESCE(goc.OPENING_BALANCE, 0) != 0 OR COALESCE(gh.RASXOD, 0) != 0 OR COALESCE(gh.PRIXOD, 0) != 0)");
            // Keys must match the :names in the SQL exactly; the map is handed to
            // dealerClientDao.findSQL together with the text.
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("todate", todate);
            // pg.info is the primary sort key; groups with equal info are ordered by name.
            sql.append(" ORDER BY pg.info, pg.name");
            entities = this.dealerClientDao.findSQL(sql.toString(), values);
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Purchase-value version of groupTurnoverBySalesRate for the given dealer: quantities are
     * computed the same way, but money columns deduct income and dealer discounts. PRIXOD amounts
     * are type 0 gross plus type 3 minus INCOME, RASXOD amounts are type 1 net of discount plus
     * type 2 net of discount and INCOME, and opening and closing values are reduced by the
     * dealer's segment percent valid at each boundary.
     */
    public List<Map<String, Object>> groupTurnoverByPurchaseRate(long dealerSid, Date fromdate, Date todate) {
        this.openCurrentSession();
        List<Map<String, Object>> entities = new ArrayList();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                todate = new Date();
            } else {
                todate = new Date(todate.getTime() + 86390000L);
            }

            if (fromdate == null) {
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000L);
            } else {
                fromdate = new Date(fromdate.getTime() - 60000L);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT pg.SID, pg.NAME, goc.OPENING_BALANCE, goc.OPENING_ALT_BALANCE, ");

            for (CurrencyProperty currency : currencyList) {
                // The per-type partial sums from gh are added here under the aliases the sale-rate
                // report uses, e.g. PRIXOD_AMOUNT_2 = PRIXOD_AMOUNT0_2 + PRIXOD_AMOUNT3_2, so both
                // report variants expose the same column names to the caller.
                sql.append(String.format("goc.OPENING_AMOUNT_%s,  gh.PRIXOD_AMOUNT0_%s+gh.PRIXOD_AMOUNT3_%s AS PRIXOD_AMOUNT_%s,  gh.RASXOD_AMOUNT1_%s+gh.RASXOD_AMOUNT2_%s AS RASXOD_AMOUNT_%s,  gh.PHYSICAL_STOCK_AMOUNT_%s,  goc.CLOSING_AMOUNT_%s, ", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append(" gh.PRIXOD,  gh.PRIXOD_ALT, gh.RASXOD,gh.RASXOD_ALT,    gh.PHYSICAL_STOCK,  gh.PHYSICAL_STOCK_ALT,  goc.CLOSING_BALANCE,    goc.CLOSING_ALT_BALANCE FROM T_PRODUCT_GROUP pg \nLEFT JOIN (\n    SELECT p.GROUP_SID,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS RASXOD,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS RASXOD_ALT,\n");
            Iterator currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // Type 1 and type 2 items are kept in separate columns so that only type 2
                // subtracts INCOME, a null INCOME counting as 0. Example: amount 100, discount 10
                // and income 20 add 90 to RASXOD_AMOUNT1 for a type 1 invoice and 70 to
                // RASXOD_AMOUNT2 for a type 2 invoice.
                sql.append(String.format(" sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1) THEN coalesce(ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0), 0) ELSE 0 END) ELSE 0 END ) AS RASXOD_AMOUNT1_%s, sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (2) THEN coalesce(ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)-COALESCE(ii.INCOME, 0), 0) ELSE 0 END) ELSE 0 END ) AS RASXOD_AMOUNT2_%s, ", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append("        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS PRIXOD,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS PRIXOD_ALT,\n");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // PRIXOD is split the same way: type 0 contributes its gross amount and type 3 its
                // amount minus INCOME. Physical stock amounts are computed as in the sale-rate
                // report.
                sql.append(String.format(" sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0) THEN coalesce(ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END) AS PRIXOD_AMOUNT0_%s,            sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (3) THEN coalesce(ii.AMOUNT-COALESCE(ii.INCOME, 0), 0) ELSE 0 END) ELSE 0 END ) AS PRIXOD_AMOUNT3_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END ) AS PHYSICAL_STOCK_AMOUNT_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append(" sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK,\n        sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK_ALT \n     FROM INVOICE_ITEM ii\n     LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n     LEFT JOIN T_PRODUCT p ON p.sid= ii.PRODUCT_SID\n     WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <= :todate\n     GROUP BY p.GROUP_SID\n     ) AS gh ON gh.GROUP_SID=pg.SID\nLEFT JOIN (\n    SELECT p.group_sid,        SUM(COALESCE(po.CLOSING_BALANCE, 0)) as CLOSING_BALANCE,        SUM(COALESCE(po.CLOSING_ALT_BALANCE,0)) as CLOSING_ALT_BALANCE, \n");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // Balance values are multiplied by one minus the segment percent over 100, using
                // t_dsp at todate for closing and f_dsp at fromdate for opening; with no matching
                // percent row COALESCE yields 0 and the full sale-rate value is kept.
                sql.append(String.format("  SUM(CASE WHEN pr.currency_sid = %s THEN (COALESCE(po.CLOSING_BALANCE*pr.rate,0)*(1-COALESCE(t_dsp.percent/100, 0))) ELSE 0 END ) as CLOSING_AMOUNT_%s,            SUM(CASE WHEN prf.currency_sid = %s THEN (COALESCE(po.OPENING_BALANCE*prf.rate,0)*(1-COALESCE(f_dsp.percent/100, 0))) ELSE 0 END) as OPENING_AMOUNT_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            // f_dsp and t_dsp pick, per segment, the newest non-deleted percent row of this dealer
            // dated on or before fromdate and todate respectively, via DISTINCT ON(segment_sid)
            // ordered by date descending; they join on p.segment_sid, so a product with no segment
            // gets no deduction.
            sql.append("  SUM(COALESCE(po.OPENING_BALANCE, 0)) as OPENING_BALANCE,        SUM(COALESCE(po.OPENING_ALT_BALANCE,0)) as OPENING_ALT_BALANCE \n    FROM t_product p\n    LEFT JOIN (\n        SELECT ii.product_sid,         sum(CASE WHEN i.DATE <= :fromdate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS OPENING_BALANCE,\n        sum(CASE WHEN i.DATE <= :fromdate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS OPENING_ALT_BALANCE,\n        sum(CASE WHEN i.DATE <= :todate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS CLOSING_BALANCE,\n        sum(CASE WHEN i.DATE <= :todate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS CLOSING_ALT_BALANCE\n        FROM INVOICE_ITEM ii\n        LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n        WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <= :todate\n        GROUP BY ii.product_sid\n    ) as po ON po.product_sid=p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(pr.product_sid) pr.rate, pr.product_sid, c.sid as currency_sid\n        FROM t_product_rate pr LEFT JOIN t_currency c ON c.sid = pr.currency_sid \n        WHERE pr.date<=:todate AND pr.status!=:deleted\n        ORDER BY pr.product_sid, pr.date DESC\n    ) as pr on pr.product_sid = p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(pr.product_sid) pr.rate, pr.product_sid, c.sid as currency_sid \n        FROM t_product_rate pr LEFT JOIN t_currency c ON c.sid = pr.currency_sid \n        WHERE pr.date<=:fromdate AND pr.status!=:deleted\n        ORDER BY pr.product_sid, pr.date DESC\n    ) as prf on prf.product_sid = p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(segment_sid) percent, segment_sid FROM t_dealer_segment_percent\n        WHERE dealer_sid=:dealerSid AND date<=:fromdate AND status!=:deleted\n        ORDER BY segment_sid, date DESC\n    ) as f_dsp on f_dsp.segment_sid = p.segment_sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(segment_sid) percent, segment_sid FROM t_dealer_segment_percent\n        WHERE dealer_sid=:dealerSid AND date<=:todate AND status!=:deleted\n        ORDER BY segment_sid, date DESC\n    ) as t_dsp on t_dsp.segment_sid = p.segment_sid\n    WHERE NOT po.CLOSING_BALANCE IS NULL\n    GROUP BY p.GROUP_SID\n) as goc ON goc.group_sid=pg.sid WHERE pg.STATUS != :deleted AND (COALESCE(goc.CLOSING_BALANCE, 0) != 0 OR COALESCE(goc.OPENING_BALANCE, 0) != 0 OR COALESCE(gh.RASXOD, 0) != 0 OR COALESCE(gh.PRIXOD, 0) != 0)");
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("todate", todate);
            // dealerSid is used only by the two segment-percent subqueries.
            values.put("dealerSid", dealerSid);
            sql.append(" ORDER BY pg.info, pg.name");
            entities = this.dealerClientDao.findSQL(sql.toString(), values);
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Chooses the turnover variant from the filter: BY_SALE_PRICE runs groupTurnoverBySalesRate,
     * BY_PURCHASE_PRICE runs groupTurnoverByPurchaseRate for the dealer currently held by
     * AppManager, and any other value returns an empty list. A null reportType throws
     * NullPointerException in the switch.
     */
    public List<Map<String, Object>> groupTurnOverByReportType(Date fromdate, Date todate, TovarOborotController.TurnoverReportTypeFilter reportType) {
        switch (reportType) {
            case BY_SALE_PRICE:
                return this.groupTurnoverBySalesRate(fromdate, todate);
            case BY_PURCHASE_PRICE:
                return this.groupTurnoverByPurchaseRate(AppManager.getInstance().getDealer().getSid(), fromdate, todate);
            default:
                return new ArrayList();
        }
    }

    /**
     * Product-level counterpart of groupTurnOverByReportType; a null groupSid is passed through
     * and makes the chosen query cover products of every group.
     */
    public List<Map> productTurnOverByReportType(Long groupSid, Date fromdate, Date todate, TovarOborotController.TurnoverReportTypeFilter reportType) {
        switch (reportType) {
            case BY_SALE_PRICE:
                return this.productTurnoverBySalesRate(groupSid, fromdate, todate);
            case BY_PURCHASE_PRICE:
                return this.productTurnoverByPurchaseRate(AppManager.getInstance().getDealer().getSid(), groupSid, fromdate, todate);
            default:
                return new ArrayList();
        }
    }

    /**
     * Sums, per product group, the quantities and per-currency net amounts of one client's
     * RASXOD_KLIENT invoices, optionally bounded by dates. A null or zero clientId returns an
     * empty list without touching the database.
     */
    public List<Map<String, Object>> salesGroupByClient(Long clientId, Date fromdate, Date todate) {
        List<Map<String, Object>> entities = new ArrayList();
        if (clientId != null && clientId != 0L) {
            this.openCurrentSession();

            try {
                String dateWhere = " ";
                Map<String, Object> values = new HashMap();
                // Only bounds that are given add a condition and a map entry, so the query never
                // carries an unbound :fromdate or :todate; the dates are passed through
                // DateUtil.atStartOfDay and atEndOfDay before binding.
                if (fromdate != null) {
                    fromdate = DateUtil.atStartOfDay(fromdate);
                    dateWhere = dateWhere + " AND i.date>=:fromdate ";
                    values.put("fromdate", fromdate);
                }

                if (todate != null) {
                    todate = DateUtil.atEndOfDay(todate);
                    dateWhere = dateWhere + " AND i.date <= :todate\n ";
                    values.put("todate", todate);
                }

                String sql = "SELECT pg.sid as sid, pg.name as name, SUM(COALESCE(ii.qty, 0)) as qty, ";

                // One amount_<sid> column per currency, each net of price discount; quantities
                // here are plain sums of qty and alt_qty, not multiplied by action_type.
                for (CurrencyProperty currency : currencyService.getListCurrency()) {
                    sql = sql + String.format("SUM(CASE WHEN ii.currency_sid = %s THEN COALESCE(ii.amount-coalesce(ii.price_discount_amount, 0), 0) ELSE 0 END) as amount_%s,\n", currency.getSid(), currency.getSid());
                }

                // The invoice type is bound as the ordinal of Invoice.Type.RASXOD_KLIENT, so the
                // filter relies on the enum's declaration order matching the stored numbers.
                sql = sql + " SUM(COALESCE(ii.alt_qty, 0)) as alt_qty FROM invoice_item ii \nLEFT JOIN invoice i ON i.id=ii.invoice_id\nLEFT JOIN t_product p ON p.sid=ii.product_sid\nLEFT JOIN t_product_group pg ON pg.sid=p.group_sid\nWHERE ii.status!=:deleted AND i.type=:invoice_type AND i.status!=:deleted AND i.client_id=:clientid " + dateWhere + "GROUP BY pg.sid ";
                values.put("deleted", EntityStatus.DELETED.ordinal());
                values.put("clientid", clientId);
                values.put("invoice_type", Invoice.Type.RASXOD_KLIENT.ordinal());
                sql = sql + "ORDER BY pg.info, pg.name";
                entities = this.dealerClientDao.findSQL(sql, values);
            } catch (Exception ex) {
                this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            } finally {
                this.closeCurrentSession();
            }

            return entities;
        } else {
            return entities;
        }
    }

    /**
     * Drill-down of salesGroupByClient for one product group: one ReportProductProperty per
     * product and currency with summed qty and alt_qty, the average item rate and the net amount.
     * A null or zero clientId or groupSid returns an empty list without opening a session.
     */
    public List<ReportProductProperty> salesProductByClient(Long clientId, Long groupSid, Date fromdate, Date todate) {
        List<ReportProductProperty> properties = new ArrayList();
        if (clientId != null && clientId != 0L) {
            if (groupSid != null && groupSid != 0L) {
                this.openCurrentSession();

                try {
                    String dateWhere = " ";
                    Map<String, Object> values = new HashMap();
                    if (fromdate != null) {
                        fromdate = DateUtil.atStartOfDay(fromdate);
                        dateWhere = dateWhere + " AND i.date>=:fromdate ";
                        values.put("fromdate", fromdate);
                    }

                    if (todate != null) {
                        todate = DateUtil.atEndOfDay(todate);
                        dateWhere = dateWhere + " AND i.date <= :todate\n ";
                        values.put("todate", todate);
                    }

                    // Grouping by p.sid and c.code means a product sold in two currencies yields
                    // two rows, one per currency code; rate is AVG(ii.rate) over that row's items,
                    // not weighted by quantity.
                    String sql = "SELECT p.sid as sid, p.name as name, SUM(COALESCE(ii.qty, 0)) as qty, AVG(ii.rate) rate, SUM(COALESCE(ii.alt_qty, 0)) as alt_qty, SUM(COALESCE(ii.amount-coalesce(ii.price_discount_amount, 0), 0)) as amount\n,c.code as currency\nFROM invoice_item ii \nLEFT JOIN invoice i ON i.id=ii.invoice_id\nLEFT JOIN t_product p ON p.sid=ii.product_sid\nLEFT JOIN t_currency c ON c.sid = ii.currency_sid\nWHERE ii.status!=:deleted AND i.type=:invoice_type AND p.group_sid=:group_sid AND i.status!=:deleted AND i.client_id=:clientid " + dateWhere + "GROUP BY p.sid, c.code ";
                    values.put("deleted", EntityStatus.DELETED.ordinal());
                    values.put("clientid", clientId);
                    values.put("invoice_type", Invoice.Type.RASXOD_KLIENT.ordinal());
                    values.put("group_sid", groupSid);
                    sql = sql + "ORDER BY p.name";
                    List<Map> entities = this.dealerClientDao.findSQL(sql, values);
                    // Missing numeric values fall back to the string 0 before conversion; the
                    // currency object gets the code from the joined t_currency row, or an empty
                    // string when there is none.
                    entities.forEach((map) -> {
                        ReportProductProperty productProperty = new ReportProductProperty();
                        productProperty.setSid(MapUtils.getLong(map, "sid"));
                        productProperty.setName(MapUtils.getString(map, "name"));
                        productProperty.setQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "qty", "0"), null));
                        productProperty.setAltQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "alt_qty", "0"), null));
                        productProperty.setRateOrg(StringUtil.strToBigDecimal(MapUtils.getString(map, "rate", "0"), null));
                        productProperty.setTotal(StringUtil.strToBigDecimal(MapUtils.getString(map, "amount", "0"), null));
                        CurrencyProperty currency = new CurrencyProperty();
                        currency.setSid(MapUtils.getLong(map, "currency_sid", 0L));
                        currency.setCode(MapUtils.getString(map, "currency", ""));
                        productProperty.setCurrency(currency);
                        properties.add(productProperty);
                    });
                } catch (Exception ex) {
                    this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
                } finally {
                    this.closeCurrentSession();
                }

                return properties;
            } else {
                return properties;
            }
        } else {
            return properties;
        }
    }

    /**
     * Stock balance per product group as of todate, with quantities and, per currency in
     * currencyList, CLOSING_AMOUNT_SALE_<sid> at the latest rate and CLOSING_AMOUNT_PURCHASE_<sid>
     * after the current dealer's segment percent. balanceType decides which groups are shown:
     * non-zero balance, groups with a product that has a minimum quantity setting, or groups with
     * a product below its minimum.
     */
    public List<Map> groupOstatok(Date todate, OstatokController.OstatokBalanceTypeFilter balanceType, List<CurrencyProperty> currencyList) {
        this.openCurrentSession();
        List<Map> entities = new ArrayList();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                todate = new Date();
            } else {
                todate = new Date(todate.getTime() + 86390000L);
            }

            // The outer query re-aggregates gh, which is split by group and rate currency, back to
            // one row per group; the CASE on gh.currency_sid routes each currency's value to its
            // own column. A product falls into the gh row of its latest rate's currency, or the
            // null-currency row when it has no rate, where its value is 0.
            StringBuilder sql = (new StringBuilder("SELECT pg.SID, \nsum(gh.CLOSING_BALANCE) as CLOSING_BALANCE, \nsum(gh.CLOSING_ALT_BALANCE) as CLOSING_ALT_BALANCE, \n"));

            for (CurrencyProperty currency : currencyList) {
                sql.append(String.format("sum(case when gh.currency_sid = %s then gh.CLOSING_AMOUNT_SALE else 0 end) AS CLOSING_AMOUNT_SALE_%s,\n", currency.getSid(), currency.getSid()));
                sql.append(String.format("sum(case when gh.currency_sid = %s then gh.CLOSING_AMOUNT_PURCHASE else 0 end) AS CLOSING_AMOUNT_PURCHASE_%s,\n", currency.getSid(), currency.getSid()));
            }

            sql.append(" pg.NAME \n");
            // Inside gh a product's minimum is ps.qty when positive, else ps.cqty when positive,
            // else 0; SUM_QTY adds these and LESS_SUM_QTY counts products whose minimum is
            // positive and above the closing balance by casting the boolean test to 0 or 1.
            // Example: minimums 5 and 0 with balances 3 and 0 give SUM_QTY 5 and LESS_SUM_QTY 1.
            // The setting name is concatenated from the enum constant into the f_product_setting
            // call.
            sql.append("FROM T_PRODUCT_GROUP pg\nLEFT JOIN (\n    SELECT p.group_sid,\n           pr.currency_sid,\n           SUM(COALESCE(po.CLOSING_BALANCE, 0)) as CLOSING_BALANCE,\n           SUM(COALESCE(po.CLOSING_ALT_BALANCE,0)) as CLOSING_ALT_BALANCE,\n           SUM(COALESCE(po.CLOSING_BALANCE*pr.rate,0)) as CLOSING_AMOUNT_SALE,\n           SUM(COALESCE(po.CLOSING_BALANCE*pr.rate,0)*(1-COALESCE(t_dsp.percent/100, 0))) as CLOSING_AMOUNT_PURCHASE,\n           SUM(CASE WHEN coalesce(ps.qty, 0) > 0 THEN ps.qty WHEN coalesce(ps.cqty, 0) > 0 THEN ps.cqty ELSE 0 END) as SUM_QTY,\n           SUM(CAST(((CASE WHEN coalesce(ps.qty, 0) > 0 THEN ps.qty WHEN coalesce(ps.cqty, 0) > 0 THEN ps.cqty ELSE 0 END) > 0 AND\n                     (CASE WHEN coalesce(ps.qty, 0) > 0 THEN ps.qty WHEN coalesce(ps.cqty, 0) > 0 THEN ps.cqty ELSE 0 END) > coalesce(po.CLOSING_BALANCE, 0)) AS INTEGER)) as LESS_SUM_QTY\n    FROM t_product p\n    LEFT JOIN (\n        SELECT ii.product_sid,\n               sum(CASE WHEN i.DATE <= :todate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS CLOSING_BALANCE,\n               sum(CASE WHEN i.DATE <= :todate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS CLOSING_ALT_BALANCE\n        FROM INVOICE_ITEM ii\n                 LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n        WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <= :todate\n        GROUP BY ii.product_sid\n    ) as po ON po.product_sid=p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(pr.product_sid) pr.rate, pr.product_sid, pr.currency_sid\n        FROM t_product_rate pr\n        WHERE pr.date<=:todate AND pr.status!=:deleted\n        ORDER BY pr.product_sid, pr.date DESC\n    ) as pr on pr.product_sid = p.sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(segment_sid) percent, segment_sid FROM t_dealer_segment_percent\n        WHERE dealer_sid=:dealerSid AND date<=:todate AND status!=:deleted\n        ORDER BY segment_sid, date DESC\n    ) as t_dsp on t_dsp.segment_sid = p.segment_sid\n    LEFT JOIN\n         f_product_setting('" + TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT + "') ps ON ps.sid = p.SID\n    GROUP BY p.GROUP_SID, pr.currency_sid\n) AS gh ON gh.GROUP_SID=pg.SID\nLEFT JOIN t_currency c on c.sid=gh.currency_sid \nWHERE pg.STATUS != :deleted ");
            // A null balanceType or HAS_QTY keeps groups with a non-zero closing balance,
            // HAS_MIN_QTY keeps a positive SUM_QTY, LESS_MIN_QTY keeps groups with at least one
            // product below its minimum, and any other value adds no filter. These tests run in
            // WHERE on gh rows before the outer GROUP BY, so they apply to each currency row of a
            // group separately.
            if (balanceType != null && !balanceType.equals(OstatokController.OstatokBalanceTypeFilter.HAS_QTY)) {
                if (balanceType.equals(OstatokController.OstatokBalanceTypeFilter.HAS_MIN_QTY)) {
                    sql.append(" AND COALESCE(gh.SUM_QTY, 0) > 0");
                } else if (balanceType.equals(OstatokController.OstatokBalanceTypeFilter.LESS_MIN_QTY)) {
                    sql.append(" AND COALESCE(gh.LESS_SUM_QTY, 0) > 0");
                }
            } else {
                sql.append(" AND COALESCE(gh.CLOSING_BALANCE, 0) != 0");
            }

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("todate", todate);
            // The dealer sid comes from AppManager here, unlike groupTurnoverByPurchaseRate, which
            // receives it as an argument.
            values.put("dealerSid", AppManager.getInstance().getDealer().getSid());
            // Grouping by pg.sid and pg.name collapses the per-currency gh rows; a group with no
            // gh row left after the filter above does not appear.
            sql.append(" GROUP BY pg.sid, pg.name");
            sql.append(" ORDER BY pg.name ");
            entities = this.dealerClientDao.findSQL(sql.toString(), values);
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Builds one page of the client-debt grid: the total comes from clientDebtTotal and the rows
     * from clientDebtListWithCurrency, each opening and closing its own session. The count query
     * receives only param's clientName, while the rows query also uses the dates.
     */
    public DataGrid<Map> dataGridReportClientDebt(Map<String, Object> param, Integer page, Integer rows, List<CurrencyProperty> currencyList) {
        DataGrid<Map> result = new DataGrid();
        result.setTotal(this.clientDebtTotal(param).intValue());
        result.setRows(this.clientDebtListWithCurrency(param, page, rows, currencyList));
        return result;
    }

    /**
     * Reads one page of the client-debt report from the database function f_report_1_list and
     * copies each row into a ReportClientDebtProperty. param must supply fromdate, todate and
     * clientName because the SQL names them; the method adds limit and offset to that same map.
     */
    public List<ReportClientDebtProperty> clientDebtList(Map<String, Object> param, Integer page, Integer rows) {
        this.openCurrentSession();
        List<ReportClientDebtProperty> properties = new ArrayList();

        try {
            String sql = "SELECT * FROM f_report_1_list(:fromdate, :todate, :clientName, :limit, :offset)";
            // page is 1-based: page 1 with 20 rows gives offset 0 and page 3 gives offset 40. The
            // caller's map is modified in place, so these keys remain in it after the call.
            param.put("offset", (page - 1) * rows);
            param.put("limit", rows);
            List<Map> entities = this.dealerClientDao.findSQL(sql, param);
            entities.forEach((map) -> {
                ReportClientDebtProperty property = new ReportClientDebtProperty();
                property.setId(MapUtils.getLong(map, "id"));
                property.setPrintableName(MapUtils.getString(map, "printable_name"));
                // Absent or null columns become the string 0 before conversion, while
                // sale_with_return_count is read as an Integer with a null default.
                property.setfDebt(StringUtil.strToBigDecimal(MapUtils.getString(map, "f_debt", "0"), null));
                property.setfShareOfDebt(StringUtil.strToBigDecimal(MapUtils.getString(map, "f_share_of_debt", "0"), null));
                property.setSaleAmount(StringUtil.strToBigDecimal(MapUtils.getString(map, "sale", "0"), null));
                property.setReturnAmount(StringUtil.strToBigDecimal(MapUtils.getString(map, "return", "0"), null));
                property.setSaleWithReturn(StringUtil.strToBigDecimal(MapUtils.getString(map, "sale_with_return", "0"), null));
                property.setShareOfSaleWithReturn(StringUtil.strToBigDecimal(MapUtils.getString(map, "share_of_sale_with_return", "0"), null));
                property.setSaleWithReturnCount(MapUtils.getInteger(map, "sale_with_return_count", null));
                property.setPaymentWithReturn(StringUtil.strToBigDecimal(MapUtils.getString(map, "payment_with_return", "0"), null));
                property.settDebt(StringUtil.strToBigDecimal(MapUtils.getString(map, "t_debt", "0"), null));
                property.settShareOfDebt(StringUtil.strToBigDecimal(MapUtils.getString(map, "t_share_of_debt", "0"), null));
                properties.add(property);
            });
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Per-currency client-debt report built in plain SQL for DEBITOR clients: per client it
     * returns the balance per currency at fromdate and todate (f_debt, t_debt) with its share of
     * the total positive balance, period sales and returns with their invoice count and share, and
     * the net of receipts and payments in the period, ordered by the fromdate balance and paged.
     * The SQL is a balance template used twice plus a chain of CTEs.
     */
    public List<Map> clientDebtListWithCurrency(Map<String, Object> param, Integer page, Integer rows, List<CurrencyProperty> currencyList) {
        this.openCurrentSession();
        List<Map> entities = new ArrayList();

        try {
            // the "%s" date slots in this template are filled with a date parameter name below
            StringBuilder clientBalanceSqlBuilder = new StringBuilder("        SELECT\n            *\n        FROM\n            (\n                SELECT\n                    dc.id,\n                    dc.first_name,\n                    dc.last_name,\n                    dc.printable_name,\n");

            for (CurrencyProperty currency : currencyList) {
                // A client's balance in a currency is its opening_balance (only in the client's
                // own currency) plus i.amount, plus receipts where it is to_client_id, minus those
                // where it is from_client_id. Example: opening 100, i.amount 30, pr_to 50 and
                // pr_from 20 give amount_1 = 100 + 30 + 50 - 20 = 160.
                clientBalanceSqlBuilder.append(String.format("((case when dc.currency_sid = %s then COALESCE(dc.opening_balance, 0) else 0 end) + COALESCE(i.amount_%s, 0) + COALESCE(pr_to.amount_%s, 0) - COALESCE(pr_from.amount_%s, 0)) AS amount_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            clientBalanceSqlBuilder.append("dc.phone \n");
            clientBalanceSqlBuilder.append("                FROM dealer_client dc\n                LEFT JOIN (\n                    SELECT\n");

            for (CurrencyProperty currency : currencyList) {
                // Invoice items are negated: net amount times action_type times -1, so an item
                // with action_type -1 and net 90 adds +90 to the client's balance and one with
                // action_type 1 adds -90. FILTER keeps each column to one currency.
                clientBalanceSqlBuilder.append(String.format("-1 * SUM((COALESCE(ii.amount, 0) - COALESCE(ii.price_discount_amount, 0)) * ii.action_type) FILTER (WHERE ii.currency_sid = %s) AS amount_%s,\n", currency.getSid(), currency.getSid()));
            }

            clientBalanceSqlBuilder.append("i.client_id\n");
            // This subquery and the two payment subqueries each end with a date <= %s slot, so the
            // template carries exactly three %s markers, later filled with one parameter name.
            // Only items of invoices that have a client are counted.
            clientBalanceSqlBuilder.append("                    FROM invoice_item ii\n                    LEFT JOIN invoice i ON i.id = ii.invoice_id\n                    WHERE\n                        i.status NOT IN(2, 3) AND   --DELETED, PASSIVE\n                        ii.status NOT IN(2, 3) AND  --DELETED, PASSIVE\n                        i.client_id IS NOT NULL AND    --ACTUAL_BALANCE ni xisobga olmaslik\n                        i.date <= %s   --p_date\n                    GROUP BY i.client_id) i ON i.client_id = dc.id\n                    LEFT JOIN (\n                    SELECT\n");

            for (CurrencyProperty currency : currencyList) {
                // pr_to totals payment_receipt amounts per currency by to_client_id up to the date
                // slot; pr_from below does the same by from_client_id.
                clientBalanceSqlBuilder.append(String.format("SUM(COALESCE(amount, 0)) FILTER ( WHERE currency_sid = %s ) AS amount_%s,\n", currency.getSid(), currency.getSid()));
            }

            clientBalanceSqlBuilder.append("to_client_id\n");
            clientBalanceSqlBuilder.append("                    FROM\n                        payment_receipt\n                    WHERE\n                        status NOT IN(2, 3) AND --DELETED, PASSIVE\n                        date <= %s   --p_date\n                    GROUP BY\n                        to_client_id\n                ) pr_to ON pr_to.to_client_id = dc.id\n                         LEFT JOIN (\n                    SELECT\n");

            for (CurrencyProperty currency : currencyList) {
                clientBalanceSqlBuilder.append(String.format("SUM(COALESCE(amount, 0)) FILTER ( WHERE currency_sid = %s ) AS amount_%s,\n", currency.getSid(), currency.getSid()));
            }

            clientBalanceSqlBuilder.append("from_client_id \n");
            // This tail is appended without String.format, so its '%%' survives until the whole
            // template is formatted and then becomes a single % around the LIKE pattern; any
            // literal % added to clientBalanceSqlBuilder must be doubled the same way. A null
            // :clientName disables the name filter.
            clientBalanceSqlBuilder.append("                    FROM\n                        payment_receipt\n                    WHERE\n                        status NOT IN(2, 3) AND --DELETED, PASSIVE\n                        date <= %s   --p_date\n                    GROUP BY\n                        from_client_id\n                ) pr_from ON pr_from.from_client_id = dc.id\n                WHERE\n                    dc.account_type = :account_type AND\t--CREDITOR, DEBITOR\n                    (:clientName IS NULL OR LOWER(TRIM(dc.printable_name)) LIKE '%%' || LOWER(TRIM(:clientName)) || '%%') AND\n                    dc.status NOT IN(2, 3)\n");
            // Rows of the balance subquery are ordered by each currency's amount descending in
            // currencyList order; the comma goes only between terms.
            if (!currencyList.isEmpty()) {
                clientBalanceSqlBuilder.append("ORDER BY ");

                for (int i = 0; i < currencyList.size(); ++i) {
                    clientBalanceSqlBuilder.append(String.format("amount_%s desc ", currencyList.get(i).getSid()));
                    if (i != currencyList.size() - 1) {
                        clientBalanceSqlBuilder.append(", \n");
                    }
                }
            }

            clientBalanceSqlBuilder.append("            ) t");
            // from_cd and to_cd are the same template formatted with :fromdate and :todate; the
            // *_with_share CTEs add share_of_debt_<sid>, the i CTE aggregates period invoices, and
            // i_sale and i_return split it by type.
            StringBuilder report1SqlBuilder = new StringBuilder("WITH\n    from_cd AS (\n");
            // String.format fills the three %s slots with :fromdate, which findSQL then binds as a
            // named parameter.
            report1SqlBuilder.append(String.format(clientBalanceSqlBuilder.toString(), ":fromdate", ":fromdate", ":fromdate"));
            report1SqlBuilder.append("    ),\n    from_cd_with_share AS (\n        SELECT \n");

            for (CurrencyProperty currency : currencyList) {
                // A client's share is 100 × its balance / the sum of positive balances in that
                // currency, and 0 when its own balance is not positive or the total is 0. Example:
                // balances 300, 700 and -50 give a total of 1000 and shares 30, 70 and 0.
                report1SqlBuilder.append(String.format("(CASE WHEN (from_cd.amount_%s > 0 AND total.amount_%s != 0) THEN 100 * (from_cd.amount_%s / total.amount_%s) ELSE 0 END) AS share_of_debt_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append(" from_cd.*\n");
            report1SqlBuilder.append("        FROM from_cd\n                 LEFT JOIN (\n            SELECT\n");

            for (int i = 0; i < currencyList.size(); ++i) {
                // total is the sum of strictly positive balances per currency, joined to every
                // client row with ON true; a comma is added unless the currency's sid compares
                // equal to the last list element's sid.
                report1SqlBuilder.append(String.format("SUM(amount_%s) FILTER ( WHERE amount_%s > 0 ) amount_%s ", currencyList.get(i).getSid(), currencyList.get(i).getSid(), currencyList.get(i).getSid()));
                if (currencyList.get(i).getSid() != currencyList.get(currencyList.size() - 1).getSid()) {
                    report1SqlBuilder.append(", \n");
                }
            }

            report1SqlBuilder.append("            FROM from_cd) total on true\n    ),\n    to_cd AS (\n        \n");
            // to_cd repeats the balance query at :todate, and its share columns are computed
            // against the totals at todate.
            report1SqlBuilder.append(String.format(clientBalanceSqlBuilder.toString(), ":todate", ":todate", ":todate"));
            report1SqlBuilder.append("    ),\n    to_cd_with_share AS (\n        SELECT\n ");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("(CASE WHEN (to_cd.amount_%s > 0 AND total.amount_%s != 0) THEN 100 * (to_cd.amount_%s / total.amount_%s) ELSE 0 END) AS share_of_debt_%s, \n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append("to_cd.* \n");
            report1SqlBuilder.append("        FROM\n            to_cd\n                LEFT JOIN (\n                SELECT\n");

            for (int i = 0; i < currencyList.size(); ++i) {
                report1SqlBuilder.append(String.format("SUM(amount_%s) FILTER ( WHERE amount_%s > 0 )amount_%s ", currencyList.get(i).getSid(), currencyList.get(i).getSid(), currencyList.get(i).getSid()));
                if (currencyList.get(i).getSid() != currencyList.get(currencyList.size() - 1).getSid()) {
                    report1SqlBuilder.append(", \n");
                }
            }

            // i starts from per-invoice sums so that date, client and type can be filtered
            // afterwards; each currency's amount becomes -1 × (signed amount − signed discount).
            report1SqlBuilder.append("                FROM\n                    to_cd\n            ) total ON true\n    ),\n    i AS (\n        SELECT\n            t.client_id,\n            t.type,\n");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("-1 * (SUM(t.amount_%s) - SUM(t.price_discount_amount_%s)) AS amount_%s, \n", currency.getSid(), currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append("            SUM(t.count) AS count\n        FROM (\n                 SELECT\n                     i.date,\n                     i.client_id,\n                     i.type,\n");

            for (CurrencyProperty currency : currencyList) {
                // Per-currency sums are grouped by invoice date, client and type; COUNT(*) counts
                // the invoices in each such group, and SUM(t.count) above adds those counts per
                // client and type.
                report1SqlBuilder.append(String.format("SUM(COALESCE(ii.amount_%s, 0)) AS amount_%s,\n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("SUM(COALESCE(ii.price_discount_amount_%s, 0)) AS price_discount_amount_%s,\n", currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append("                     COUNT(*)\n                 FROM invoice i\n                          LEFT JOIN (\n                     SELECT \n");

            for (CurrencyProperty currency : currencyList) {
                // ii collapses invoice_item to one row per invoice with action_type-signed amount
                // and discount per currency, so joining it to invoice cannot multiply invoice
                // rows.
                report1SqlBuilder.append(String.format("SUM(COALESCE(amount * action_type, 0)) FILTER ( WHERE currency_sid = %s ) AS amount_%s, \n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("SUM(COALESCE(price_discount_amount * action_type, 0)) FILTER ( WHERE currency_sid = %s ) AS price_discount_amount_%s, \n", currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append("invoice_id\n");
            // The condition opens with false and each currency appends OR ..., so an invoice
            // qualifies only when some currency's amount is non-null and non-zero; with no
            // currencies nothing qualifies.
            report1SqlBuilder.append("                     FROM\n                         invoice_item\n                     WHERE\n                         status NOT IN(2, 3)\n                     GROUP BY\n                         invoice_id\n                 ) ii ON ii.invoice_id = i.id\n                 WHERE\n                     i.status NOT IN(2, 3) AND\n                     i.client_id IS NOT NULL AND\n                     (false");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format(" OR (ii.amount_%s IS NOT NULL AND ii.amount_%s != 0)", currency.getSid(), currency.getSid()));
            }

            // The period filter is applied to the grouped rows: only invoices dated between
            // fromdate and todate inclusive and of type 2 or 3 reach i, which is then grouped by
            // client and type.
            report1SqlBuilder.append(")\n                 GROUP BY\n                     i.date, i.client_id, i.type\n             ) t\n        WHERE\n            t.date BETWEEN :fromdate AND :todate AND t.type IN (2, 3)\n        GROUP BY\n            t.client_id, t.type\n    ),\n    i_sale AS (\n        SELECT\n            client_id,\n");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("SUM(amount_%s) AS amount_%s, \n", currency.getSid(), currency.getSid()));
            }

            // i_sale keeps the type 2 sums per client as they come from i, while i_return below
            // negates the type 3 sums, which sale_with_return then subtracts.
            report1SqlBuilder.append("            SUM(count) AS count\n        FROM\n            i\n        WHERE\n            type = 2    --RASXOD_KLIENT\n        GROUP BY\n            client_id\n    ),\n    i_return AS (\n        SELECT\n            client_id,\n");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("-1 * SUM(amount_%s) AS amount_%s,\n", currency.getSid(), currency.getSid()));
            }

            // sale_with_return_count subtracts the return invoice count from the sale invoice
            // count, e.g. 12 sales and 2 returns give 10; a client with neither gets 0.
            report1SqlBuilder.append("            SUM(count) AS count\n        FROM\n            i\n        WHERE\n            type = 3    --VOZVRAT_KLIENT\n        GROUP BY\n            client_id\n    )\nSELECT\n    f.id, (COALESCE(i_sale.count, 0) - COALESCE(i_return.count, 0)) AS sale_with_return_count, \n");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("f.amount_%s AS f_debt_%s, \n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("f.share_of_debt_%s AS f_share_of_debt_%s, \n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("COALESCE(i_sale.amount_%s, 0) AS sale_%s, \n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("COALESCE(i_return.amount_%s, 0) AS return_%s, \n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("COALESCE(i_sale.amount_%s, 0) - COALESCE(i_return.amount_%s, 0) AS sale_with_return_%s, \n", currency.getSid(), currency.getSid(), currency.getSid()));
                // share_of_sale_with_return is 100 × the client's sales minus returns divided by
                // i_total, the sum of i over both types, and 0 when that total is 0.
                report1SqlBuilder.append(String.format("(CASE WHEN (i_total.amount_%s != 0) THEN 100 * ((COALESCE(i_sale.amount_%s, 0) - COALESCE(i_return.amount_%s, 0)) / i_total.amount_%s) ELSE 0 END) AS share_of_sale_with_return_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
                // payment_with_return is receipts where the client is from_client_id minus
                // payments where it is to_client_id, both limited to the period; 500 received and
                // 100 paid give 400.
                report1SqlBuilder.append(String.format("COALESCE(receipt.amount_%s, 0) - COALESCE(payment.amount_%s, 0) AS payment_with_return_%s, \n", currency.getSid(), currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("t.amount_%s AS t_debt_%s,\n", currency.getSid(), currency.getSid()));
                report1SqlBuilder.append(String.format("t.share_of_debt_%s AS t_share_of_debt_%s, \n", currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append(" f.printable_name \n");
            report1SqlBuilder.append("FROM from_cd_with_share f\n         LEFT JOIN (\n    SELECT\n");

            for (int i = 0; i < currencyList.size(); ++i) {
                report1SqlBuilder.append(String.format("SUM(amount_%s) AS amount_%s ", currencyList.get(i).getSid(), currencyList.get(i).getSid()));
                if (currencyList.get(i).getSid() != currencyList.get(currencyList.size() - 1).getSid()) {
                    report1SqlBuilder.append(", \n");
                }
            }

            // i_total sums each currency over all rows of i and joins every client with ON true;
            // from_cd_with_share f drives the result, so clients appear even without activity in
            // the period.
            report1SqlBuilder.append("    FROM i\n) i_total ON true\n         LEFT JOIN to_cd_with_share t ON t.id = f.id\n         LEFT JOIN i_sale ON i_sale.client_id = f.id\n         LEFT JOIN i_return ON i_return.client_id = f.id\n         LEFT JOIN (\n    SELECT\n");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("SUM(COALESCE(amount, 0)) FILTER (WHERE currency_sid = %s) AS amount_%s,\n", currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append("from_client_id \n");
            // receipt groups period payment_receipt amounts by from_client_id and payment below
            // groups them by to_client_id, both with inclusive bounds.
            report1SqlBuilder.append("    FROM\n        payment_receipt\n    WHERE\n        status NOT IN(2, 3) AND --DELETED, PASSIVE\n        date BETWEEN :fromdate AND :todate\n    GROUP BY\n        from_client_id\n) receipt ON receipt.from_client_id = f.id\n         LEFT JOIN (\n    SELECT\n");

            for (CurrencyProperty currency : currencyList) {
                report1SqlBuilder.append(String.format("SUM(COALESCE(amount, 0)) FILTER (WHERE currency_sid = %s) AS amount_%s, \n", currency.getSid(), currency.getSid()));
            }

            report1SqlBuilder.append("        to_client_id \n");
            report1SqlBuilder.append("    FROM\n        payment_receipt\n    WHERE\n        status NOT IN(2, 3) AND --DELETED, PASSIVE\n        date BETWEEN :fromdate AND :todate\n    GROUP BY\n        to_client_id\n) payment ON payment.to_client_id = f.id\n");
            // Final rows are ordered by each currency's fromdate balance descending, the first
            // currency first; LIMIT and OFFSET then cut the requested page.
            if (!currencyList.isEmpty()) {
                report1SqlBuilder.append("ORDER BY\n");

                for (int i = 0; i < currencyList.size(); ++i) {
                    report1SqlBuilder.append(String.format("f.amount_%s desc ", currencyList.get(i).getSid()));
                    if (i != currencyList.size() - 1) {
                        report1SqlBuilder.append(", ");
                    }
                }
            }

            // Paging happens in SQL after ordering, with the same 1-based page rule as
            // clientDebtList.
            report1SqlBuilder.append("LIMIT :limit OFFSET :offset");
            param.put("offset", (page - 1) * rows);
            param.put("limit", rows);
            // The account type is fixed to DEBITOR whatever param contains; param must also supply
            // fromdate, todate and clientName, and limit, offset and account_type are written into
            // the caller's map.
            param.put("account_type", DealerClient.AccountType.DEBITOR.ordinal());
            entities = this.dealerClientDao.findSQL(report1SqlBuilder.toString(), param);
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Returns the row count from the database function f_report_1_count, called with only param's
     * clientName. On failure the stack trace is printed and 0 is returned, so
     * dataGridReportClientDebt sets a total of 0.
     */
    public Long clientDebtTotal(Map<String, Object> param) {
        this.openCurrentSession();

        try {
            String sql = "SELECT f_report_1_count(?)";
            Long count = this.dealerClientDao.countSQL(sql, new Object[]{param.get("clientName")});
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.closeCurrentSession();
        }

        return 0L;
    }

    /**
     * Product-level turnover at sale rates, optionally for one group: per product it returns
     * opening and closing quantities, PRIXOD, RASXOD and PHYSICAL_STOCK quantities and
     * per-currency amounts, and opening and closing values at the rate valid at each boundary.
     * Date shifting and period rules are the same as in groupTurnoverBySalesRate.
     */
    public List<Map> productTurnoverBySalesRate(Long groupSid, Date fromdate, Date todate) {
        List<Map> entities = new ArrayList();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        this.openCurrentSession();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                todate = new Date();
            } else {
                todate = new Date(todate.getTime() + 86390000L);
            }

            if (fromdate == null) {
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000L);
            } else {
                fromdate = new Date(fromdate.getTime() - 60000L);
            }

            String groupWhere = "";
            // A null groupSid leaves groupWhere empty and adds no groupSid entry, so products of
            // every group are listed; the fragment is appended after the non-zero filter and
            // therefore starts with AND.
            if (groupSid != null) {
                groupWhere = "AND p.GROUP_SID=:groupSid ";
                values.put("groupSid", groupSid);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT p.SID, p.GROUP_SID, p.NAME,  ph.OPENING_BALANCE,  ph.OPENING_ALT_BALANCE, ");

            for (CurrencyProperty currency : currencyList) {
                // The outer OPENING_AMOUNT_<sid> and CLOSING_AMOUNT_<sid> are balance times rate
                // in the rate's currency: an opening balance of 4 at rate 25 in currency 1 gives
                // OPENING_AMOUNT_1 = 100 and 0 for the other currencies.
                sql.append(String.format("(CASE WHEN prf.currency_sid=%s THEN (COALESCE(ph.OPENING_BALANCE*prf.RATE,0)) ELSE 0 END ) as OPENING_AMOUNT_%s,        (CASE WHEN pr.currency_sid=%s THEN (COALESCE(ph.CLOSING_BALANCE * pr.RATE, 0)) ELSE 0 END) as CLOSING_AMOUNT_%s, ", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append("  ph.PRIXOD,  ph.PRIXOD_ALT, ");

            for (CurrencyProperty currency : currencyList) {
                sql.append(String.format(" ph.PRIXOD_AMOUNT_%s, ph.RASXOD_AMOUNT_%s,  ph.PHYSICAL_STOCK_AMOUNT_%s,", currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append(" ph.RASXOD,  ph.RASXOD_ALT,  ph.PHYSICAL_STOCK,  ph.PHYSICAL_STOCK_ALT,  ph.CLOSING_BALANCE, ph.CLOSING_ALT_BALANCE FROM T_PRODUCT p\nLEFT JOIN (\n    SELECT ii.PRODUCT_SID,\n      sum(CASE WHEN i.DATE <=:fromdate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS OPENING_BALANCE,\n      sum(CASE WHEN i.DATE <=:fromdate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS OPENING_ALT_BALANCE,\n");
            Iterator currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // For each currency ph computes period movement amounts and action_type-signed net
                // amounts up to fromdate and todate; RASXOD amounts are net of discount, while
                // PRIXOD and PHYSICAL_STOCK amounts use the gross amount.
                sql.append(String.format(" sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE <=:fromdate THEN coalesce(ii.ACTION_TYPE * (ii.AMOUNT-coalesce(ii.price_discount_amount, 0)), 0) ELSE 0 END) ELSE 0 END ) AS OPENING_AMOUNT_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.AMOUNT-coalesce(ii.PRICE_DISCOUNT_AMOUNT, 0), 0) ELSE 0 END) ELSE 0 END ) AS RASXOD_AMOUNT_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END) AS PRIXOD_AMOUNT_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END) AS PHYSICAL_STOCK_AMOUNT_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * (ii.AMOUNT-coalesce(ii.price_discount_amount, 0)), 0) ELSE 0 END) ELSE 0 END) AS CLOSING_AMOUNT_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            // A product is kept when it is not deleted and any of closing, opening, RASXOD or
            // PRIXOD quantity is non-zero; pr and prf pick the newest rate on or before todate and
            // fromdate with DISTINCT ON.
            sql.append(" sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS RASXOD,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS RASXOD_ALT,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS PRIXOD,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS PRIXOD_ALT,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK_ALT,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS CLOSING_BALANCE,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS CLOSING_ALT_BALANCE\n    FROM INVOICE_ITEM ii\n    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n    WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <=:todate\n    GROUP BY ii.PRODUCT_SID\n    ) AS ph ON ph.PRODUCT_SID=p.SID\nLEFT JOIN (   SELECT DISTINCT ON (pr.PRODUCT_SID) pr.PRODUCT_SID, pr.RATE, c.sid as currency_sid \n   FROM T_PRODUCT_RATE pr \n LEFT JOIN t_currency c ON c.sid=pr.currency_sid   WHERE pr.DATE<=:todate AND pr.status!=:deleted\n   ORDER BY pr.product_sid, pr.DATE desc \n) pr ON pr.PRODUCT_SID=p.SID LEFT JOIN (   SELECT DISTINCT ON (pr.PRODUCT_SID) pr.PRODUCT_SID, pr.RATE, c.sid as currency_sid \n   FROM T_PRODUCT_RATE pr  LEFT JOIN t_currency c ON c.sid=pr.currency_sid\n   WHERE pr.DATE<=:fromdate AND pr.status!=:deleted\n   ORDER BY pr.product_sid, pr.DATE desc \n) prf ON prf.PRODUCT_SID=p.SID WHERE p.STATUS != :deleted AND (COALESCE(ph.CLOSING_BALANCE, 0) != 0 OR COALESCE(ph.OPENING_BALANCE, 0) != 0 OR COALESCE(ph.RASXOD, 0) != 0 OR COALESCE(ph.PRIXOD, 0) != 0) " + groupWhere);
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("todate", todate);
            sql.append(" ORDER BY p.NAME ");
            entities = this.dealerClientDao.findSQL(sql.toString(), values);
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Product-level turnover at purchase values for one dealer, mirroring
     * groupTurnoverByPurchaseRate: INCOME is deducted from type 2 RASXOD and type 3 PRIXOD
     * amounts, and opening and closing values are reduced by the dealer's segment percent at
     * fromdate and todate. A null groupSid lists products of every group.
     */
    public List<Map> productTurnoverByPurchaseRate(Long dealerSid, Long groupSid, Date fromdate, Date todate) {
        List<Map> entities = new ArrayList();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        this.openCurrentSession();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                todate = new Date();
            } else {
                todate = new Date(todate.getTime() + 86390000L);
            }

            if (fromdate == null) {
                fromdate = new Date(new Date(todate.getYear(), todate.getMonth(), 1).getTime() - 60000L);
            } else {
                fromdate = new Date(fromdate.getTime() - 60000L);
            }

            String groupWhere = "";
            if (groupSid != null) {
                groupWhere = "AND p.GROUP_SID=:groupSid ";
                values.put("groupSid", groupSid);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT p.SID, p.GROUP_SID, p.NAME, ph.OPENING_BALANCE, ph.OPENING_ALT_BALANCE, ");
            Iterator currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // Opening value is opening balance × rate at fromdate × (1 − percent/100) from
                // f_dsp, placed in the rate's currency column; a missing percent leaves the full
                // value.
                sql.append(String.format(" (CASE WHEN prf.currency_sid=%s THEN (COALESCE(ph.OPENING_BALANCE*prf.RATE,0)*(1-COALESCE(f_dsp.percent/100, 0))) ELSE 0 END) as OPENING_AMOUNT_%s,\n ", currency.getSid(), currency.getSid()));
            }

            sql.append(" ph.PRIXOD, ph.PRIXOD_ALT, ");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // The split partial sums from ph are combined under the aliases of the sale-rate
                // report, so both variants return PRIXOD_AMOUNT_<sid> and RASXOD_AMOUNT_<sid>.
                sql.append(String.format(" ph.PRIXOD_AMOUNT0_%s+ph.PRIXOD_AMOUNT3_%s AS PRIXOD_AMOUNT_%s,\nph.RASXOD_AMOUNT1_%s+ph.RASXOD_AMOUNT2_%s AS RASXOD_AMOUNT_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append("ph.RASXOD, ph.RASXOD_ALT, ph.PHYSICAL_STOCK, ph.PHYSICAL_STOCK_ALT, ph.CLOSING_BALANCE, ");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // Closing value uses the todate rate and the t_dsp percent;
                // PHYSICAL_STOCK_AMOUNT_<sid> is passed through from ph unchanged.
                sql.append(String.format(" (CASE WHEN pr.currency_sid=%s THEN (COALESCE(ph.CLOSING_BALANCE*pr.RATE,0)*(1-COALESCE(t_dsp.percent/100, 0))) ELSE 0 END) as CLOSING_AMOUNT_%s, ph.PHYSICAL_STOCK_AMOUNT_%s, \n", currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append(" ph.CLOSING_ALT_BALANCE ");
            sql.append("FROM T_PRODUCT p\n  LEFT JOIN (\n    SELECT ii.PRODUCT_SID,\n      sum(CASE WHEN i.DATE <=:fromdate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS OPENING_BALANCE,\n      sum(CASE WHEN i.DATE <=:fromdate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS OPENING_ALT_BALANCE,\n");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // Type 1 RASXOD is net of discount, and type 2 also subtracts INCOME, treated as 0
                // when null.
                sql.append(String.format(" sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE <=:fromdate THEN coalesce(ii.ACTION_TYPE * (ii.AMOUNT-coalesce(ii.price_discount_amount, 0)), 0) ELSE 0 END) ELSE 0 END ) AS OPENING_AMOUNT_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1) THEN coalesce(ii.AMOUNT-coalesce(ii.PRICE_DISCOUNT_AMOUNT, 0), 0) ELSE 0 END) ELSE 0 END) AS RASXOD_AMOUNT1_%s,\n           sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (2) THEN coalesce(ii.AMOUNT-coalesce(ii.PRICE_DISCOUNT_AMOUNT, 0)-coalesce(ii.INCOME, 0), 0) ELSE 0 END) ELSE 0 END ) AS RASXOD_AMOUNT2_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            sql.append("      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS RASXOD,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (1,2) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS RASXOD_ALT,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.QTY, 0) ELSE 0 END) AS PRIXOD,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0,3) THEN coalesce(ii.ALT_QTY, 0) ELSE 0 END) AS PRIXOD_ALT,\n");
            currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                // Type 0 PRIXOD keeps the gross amount and type 3 subtracts INCOME;
                // PHYSICAL_STOCK_AMOUNT is the action_type-signed gross amount of type 4 items.
                sql.append(String.format(" sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (0) THEN coalesce(ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END ) AS PRIXOD_AMOUNT0_%s,  sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE IN (3) THEN coalesce(ii.AMOUNT-coalesce(ii.INCOME, 0), 0) ELSE 0 END) ELSE 0 END ) AS PRIXOD_AMOUNT3_%s,\n sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.AMOUNT, 0) ELSE 0 END) ELSE 0 END) AS PHYSICAL_STOCK_AMOUNT_%s,\n sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * (ii.AMOUNT-coalesce(ii.price_discount_amount, 0)), 0) ELSE 0 END) ELSE 0 END) AS CLOSING_AMOUNT_%s,\n", currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid(), currency.getSid()));
            }

            // The segment-percent subqueries join on p.segment_sid and are the only places that
            // use :dealerSid.
            sql.append(" sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK,\n      sum(CASE WHEN i.DATE > :fromdate AND i.DATE <= :todate AND i.TYPE=4 THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS PHYSICAL_STOCK_ALT,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS CLOSING_BALANCE,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS CLOSING_ALT_BALANCE\n    FROM INVOICE_ITEM ii\n    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n    WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <=:todate\n    GROUP BY ii.PRODUCT_SID\n    ) AS ph ON ph.PRODUCT_SID=p.SID\n    LEFT JOIN (       SELECT DISTINCT ON (pr.PRODUCT_SID) pr.PRODUCT_SID, pr.RATE, c.sid as currency_sid \n       FROM T_PRODUCT_RATE pr \n LEFT JOIN t_currency c ON c.sid= pr.currency_sid\n       WHERE pr.DATE<=:todate AND pr.status!=:deleted\n       ORDER BY pr.product_sid, pr.DATE desc \n    ) pr ON pr.PRODUCT_SID=p.SID     LEFT JOIN (       SELECT DISTINCT ON (pr.PRODUCT_SID) pr.PRODUCT_SID, pr.RATE, c.sid as currency_sid \n       FROM T_PRODUCT_RATE pr \n LEFT JOIN t_currency c ON c.sid= pr.currency_sid\n       WHERE pr.DATE<=:fromdate AND pr.status!=:deleted\n       ORDER BY pr.product_sid, pr.DATE desc \n    ) prf ON prf.PRODUCT_SID=p.SID     LEFT JOIN (\n        SELECT DISTINCT ON(segment_sid) percent, segment_sid FROM t_dealer_segment_percent\n        WHERE dealer_sid=:dealerSid AND date<=:fromdate AND status!=:deleted\n        ORDER BY segment_sid, date DESC\n    ) as f_dsp on f_dsp.segment_sid = p.segment_sid\n    LEFT JOIN (\n        SELECT DISTINCT ON(segment_sid) percent, segment_sid FROM t_dealer_segment_percent\n        WHERE dealer_sid=:dealerSid AND date<=:todate AND status!=:deleted\n        ORDER BY segment_sid, date DESC\n    ) as t_dsp on t_dsp.segment_sid = p.segment_sid\nWHERE p.STATUS != :deleted AND (COALESCE(ph.CLOSING_BALANCE, 0) != 0 OR COALESCE(ph.OPENING_BALANCE, 0) != 0 OR COALESCE(ph.RASXOD, 0) != 0 OR COALESCE(ph.PRIXOD, 0) != 0) " + groupWhere);
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("todate", todate);
            values.put("dealerSid", dealerSid);
            sql.append(" ORDER BY p.NAME ");
            entities = this.dealerClientDao.findSQL(sql.toString(), values);
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return entities;
    }

    /**
     * Per-product stock as of todate, optionally for one group, with sale and purchase values at
     * the latest rate, the rate's currency, the minimum quantity setting and the quantity still
     * missing to reach it. balanceType filters products the way groupOstatok filters groups.
     */
    public List<ReportProductProperty> productOstatok(Long groupSid, Date todate, OstatokController.OstatokBalanceTypeFilter balanceType) {
        List<ReportProductProperty> properties = new ArrayList();
        this.openCurrentSession();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                todate = new Date();
            } else {
                todate = new Date(todate.getTime() + 86390000L);
            }

            String groupWhere = "";
            if (groupSid != null) {
                groupWhere = groupWhere + " AND p.GROUP_SID=:groupSid ";
                values.put("groupSid", groupSid);
            }

            // CLOSING_AMOUNT_SALE is closing balance × latest rate and CLOSING_AMOUNT_PURCHASE the
            // same reduced by the current segment percent; min_qty_for_balance is ps.qty when
            // positive, otherwise ps.cqty when positive, otherwise 0.
            String sql = "SELECT p.SID, p.GROUP_SID, p.NAME, ph.CLOSING_BALANCE, ph.CLOSING_ALT_BALANCE, COALESCE(ph.CLOSING_BALANCE * pr.RATE, 0) as CLOSING_AMOUNT_SALE, COALESCE(ph.CLOSING_BALANCE*pr.RATE,0)*(1-COALESCE(t_dsp.percent/100, 0)) as CLOSING_AMOUNT_PURCHASE, \n pr.RATE, PR.CURRENCY_SID, c.code, (CASE WHEN coalesce(ps.qty, 0) > 0 THEN ps.qty WHEN coalesce(ps.cqty, 0) > 0 THEN ps.cqty ELSE 0 END) as min_qty_for_balance\nFROM T_PRODUCT p\nLEFT JOIN (\n    SELECT ii.PRODUCT_SID,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.QTY, 0) ELSE 0 END) AS CLOSING_BALANCE,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.ALT_QTY, 0) ELSE 0 END) AS CLOSING_ALT_BALANCE,\n      sum(CASE WHEN i.DATE <=:todate THEN coalesce(ii.ACTION_TYPE * ii.AMOUNT, 0) ELSE 0 END) AS CLOSING_AMOUNT\n    FROM INVOICE_ITEM ii\n    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n    WHERE i.STATUS != :deleted AND ii.STATUS != :deleted AND i.DATE <=:todate\n    GROUP BY ii.PRODUCT_SID\n    ) AS ph ON ph.PRODUCT_SID=p.SID\nLEFT JOIN (   SELECT DISTINCT ON (pr.PRODUCT_SID) pr.PRODUCT_SID, pr.RATE, pr.CURRENCY_SID \n   FROM T_PRODUCT_RATE pr \n   WHERE pr.DATE<=:todate AND pr.status!=:deleted\n   ORDER BY pr.product_sid, pr.DATE desc \n) pr ON pr.PRODUCT_SID=p.SID \nLEFT JOIN (\n   SELECT DISTINCT ON(segment_sid) percent, segment_sid FROM t_dealer_segment_percent\n   WHERE dealer_sid=:dealerSid AND date<=:todate AND status!=:deleted\n   ORDER BY segment_sid, date DESC\n) as t_dsp on t_dsp.segment_sid = p.segment_sid\nLEFT JOIN t_currency c on pr.currency_sid = c.sid \nLEFT JOIN \n   f_product_setting('" + TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT + "') ps ON ps.sid = p.SID\nWHERE p.STATUS != :deleted " + groupWhere;
            // Null or HAS_QTY keeps non-zero balances, HAS_MIN_QTY keeps products with a positive
            // minimum, and LESS_MIN_QTY keeps products whose minimum exceeds the balance, a
            // missing balance counting as 0; other values add no filter.
            if (balanceType != null && !balanceType.equals(OstatokController.OstatokBalanceTypeFilter.HAS_QTY)) {
                if (balanceType.equals(OstatokController.OstatokBalanceTypeFilter.HAS_MIN_QTY)) {
                    sql = sql + " AND (CASE WHEN coalesce(ps.qty, 0) > 0 THEN ps.qty WHEN coalesce(ps.cqty, 0) > 0 THEN ps.cqty ELSE 0 END) > 0";
                } else if (balanceType.equals(OstatokController.OstatokBalanceTypeFilter.LESS_MIN_QTY)) {
                    sql = sql + " AND (CASE WHEN coalesce(ps.qty, 0) > 0 THEN ps.qty WHEN coalesce(ps.cqty, 0) > 0 THEN ps.cqty ELSE 0 END) > COALESCE(ph.CLOSING_BALANCE, 0)";
                }
            } else {
                sql = sql + " AND COALESCE(ph.CLOSING_BALANCE, 0) != 0 ";
            }

            sql = sql + " ORDER BY p.NAME ";
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("todate", todate);
            values.put("dealerSid", AppManager.getInstance().getDealer().getSid());
            List<Map> entities = this.dealerClientDao.findSQL(sql, values);
            entities.forEach((map) -> {
                // Rows whose product has no group are skipped, so such products never reach the
                // result.
                if (MapUtils.getLong(map, "group_sid") != null) {
                    ReportProductProperty product = new ReportProductProperty();
                    product.setSid(MapUtils.getLong(map, "sid"));
                    product.setGroupSid(MapUtils.getLong(map, "group_sid"));
                    product.setName(MapUtils.getString(map, "name"));
                    product.setRateOrg(StringUtil.strToBigDecimal(MapUtils.getString(map, "rate", "0"), null));
                    product.setClosingBalance(StringUtil.strToBigDecimal(MapUtils.getString(map, "closing_balance", "0"), null));
                    product.setClosingAltBalance(StringUtil.strToBigDecimal(MapUtils.getString(map, "closing_alt_balance", "0"), null));
                    product.setClosingAmountSale(StringUtil.strToBigDecimal(MapUtils.getString(map, "closing_amount_sale", "0"), null));
                    product.setClosingAmountPurchase(StringUtil.strToBigDecimal(MapUtils.getString(map, "closing_amount_purchase", "0"), null));
                    product.setMinBalanceQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "min_qty_for_balance", "0"), null));
                    // A currency is attached only when the row carries a non-null currency_sid,
                    // that is when a rate row was found; otherwise no currency is set.
                    if (map.containsKey("currency_sid") && map.get("currency_sid") != null) {
                        CurrencyProperty currency = new CurrencyProperty();
                        currency.setSid(MapUtils.getLong(map, "currency_sid"));
                        currency.setCode(MapUtils.getString(map, "code"));
                        product.setCurrency(currency);
                    }

                    // The missing quantity is the minimum minus the balance when the minimum is
                    // positive and larger than the balance: minimum 50 and balance 30 give 20,
                    // while a minimum of 0 or a balance of 60 gives 0.
                    if (product.getMinBalanceQty().compareTo(BigDecimal.ZERO) > 0 && product.getMinBalanceQty().compareTo(product.getClosingBalance()) > 0) {
                        product.setMissingBalanceQty(product.getMinBalanceQty().subtract(product.getClosingBalance()));
                    } else {
                        product.setMissingBalanceQty(BigDecimal.ZERO);
                    }

                    properties.add(product);
                }

            });
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Lists rate changes dated from fromdate's day up to but excluding the day after todate that
     * have a previous rate, with the product's stock at the start of the change day and the value
     * change of that stock. Null dates default to the current moment, so a call without dates
     * covers today only.
     */
    public List<ReportProductProperty> productRateReport(Date fromdate, Date todate) {
        List<ReportProductProperty> properties = new ArrayList();
        this.openCurrentSession();

        try {
            if (fromdate == null) {
                fromdate = new Date();
            }

            if (todate == null) {
                todate = new Date();
            }

            // _c truncates the bounds to days and adds the day before fromdate and the day after
            // todate. daily_balance_in_period moves every invoice dated before the fromdate day
            // onto the day before, so those quantities form one opening sum; balance_in_period
            // generates one row per day from that earlier day to todate's day and sums all daily
            // quantities strictly before it, giving the balance at the start of each day.
            // pr_distinct keeps the highest-sid rate per product and date, and pr_lag attaches the
            // previous rate and currency.
            String sql = "WITH _c AS (\n    --davrdagi sana formati YY-MM-DD 00-00-00\n    SELECT\n        DATE_TRUNC('day', CAST(:fromdate AS timestamp) - CAST('1 day' AS interval)) AS _fromDate,\n        DATE_TRUNC('day', CAST(:fromdate AS timestamp)) AS fromDate,\n        DATE_TRUNC('day', CAST(:todate AS timestamp)) AS toDate,\n        DATE_TRUNC('day', CAST(:todate AS timestamp) + CAST('1 day' AS interval)) AS _toDate\n), daily_balance_in_period AS (\n    --berilgan davrdagi product larni kunlik qoldiqi\n    SELECT\n        i.date,\n        ii.product_sid,\n        SUM(COALESCE(ii.action_type*ii.qty, 0)) AS qty\n    FROM\n        invoice_item ii\n    LEFT JOIN (\n        SELECT\n            id,\n            CASE\n                WHEN date<(SELECT fromDate FROM _c) THEN (SELECT _fromDate FROM _c)\n                ELSE date\n            END AS date,\n            status\n        FROM\n            invoice\n    ) i ON i.id=ii.invoice_id\n    WHERE\n        i.status!=:deleted AND ii.status!=:deleted AND i.date<(SELECT _toDate FROM _c)\n    GROUP BY\n        i.date, ii.product_sid\n    HAVING\n        SUM(COALESCE(ii.action_type*ii.qty, 0)) != 0\n), balance_in_period AS (\n    --berilgan davrdagi xar bir kun uchun product larni kunlik qoldiqi\n    SELECT\n        t_date AS date,\n        t.product_sid,\n        SUM(t.qty) AS qty\n    FROM\n        generate_series((SELECT _fromDate FROM _c), (SELECT toDate FROM _c), CAST('1 day' AS interval)) t_date\n    LEFT JOIN daily_balance_in_period t ON t.date<t_date\n    GROUP BY\n        t_date, t.product_sid\n), pr_distinct AS (\n    --product_rate da bir kunda bir nechta marta narx o'zgargan bo'lsa, shuni oxirgisini qoldiradi (natijada bir kunda narx bir marta ozgargan boladi eng kopi bilan)\n    SELECT\n        DISTINCT ON(product_sid, date)\n        product_sid,\n        date,\n        sid,\n        rate,\n        currency_sid,\n        status\n    FROM\n        t_product_rate\n    WHERE \n        status!=:deleted\n    ORDER BY\n        product_sid, date DESC, sid DESC\n), pr_lag AS (\n    --product_rate ni eski narx bilan qaytaradi\n    SELECT\n        product_sid,\n        date,\n        sid,\n        rate,\n        LAG(rate) OVER(PARTITION BY product_sid ORDER BY date, sid) AS old_rate,\n        LAG(currency_sid) OVER(PARTITION BY product_sid ORDER BY date, sid) AS old_currency_sid,\n        status\n    FROM\n        pr_distinct\n)\nSELECT\n    p.sid,\n    p.name,\n    pr.date,\n    pr.rate,\n    pr.currency_sid,\n    prl.old_rate,\n    prl.old_currency_sid,\n    old_c.code as old_code,\n    c.code as code,\n    bin.qty\nFROM\n    t_product_rate pr\nLEFT JOIN\n    pr_lag prl ON prl.product_sid=pr.product_sid AND prl.date=pr.date\nLEFT JOIN\n    balance_in_period bin ON bin.product_sid=pr.product_sid AND bin.date=pr.date\nLEFT JOIN\n    t_product p ON p.sid=pr.product_sid\nLEFT JOIN t_currency old_c on old_c.sid = old_currency_sid \nLEFT JOIN t_currency c on c.sid = currency_sid \nWHERE\n    pr.status!=:deleted AND\n    pr.date>=(SELECT fromDate FROM _c) AND\n    pr.date<(SELECT _toDate FROM _c) AND\n    prl.old_rate IS NOT NULL\nORDER BY\n    pr.date,\n    p.group_sid,\n    p.name";
            Map<String, Object> values = new HashMap();
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", fromdate);
            values.put("todate", todate);
            List<Map> entities = this.dealerClientDao.findSQL(sql, values);
            // Single-element array so the lambda can increment it; the numbers 1, 2, 3 and so on
            // are stored as sid, making each row distinct even when a product changed rate more
            // than once in the period.
            final int[] counter = new int[]{0};
            entities.forEach((map) -> {
                ReportProductProperty product = new ReportProductProperty();
                product.setSid(++counter[0]);
                product.setName(MapUtils.getString(map, "name"));
                // The cast requires the date value to be a java.util.Date or subclass; anything
                // else throws ClassCastException, which the outer catch logs.
                product.setRatedate(map.containsKey("date") ? (Date)map.get("date") : null);
                product.setRateOrg(StringUtil.strToBigDecimal(MapUtils.getString(map, "rate", "0"), null));
                product.setOldrateOrg(StringUtil.strToBigDecimal(MapUtils.getString(map, "old_rate", "0"), null));
                // The displayed rate and old rate start equal to rateOrg and oldrateOrg.
                product.setRate(product.getRateOrg());
                product.setOldrate(product.getOldrateOrg());
                // qty comes from balance_in_period, whose rows exist only for the midnight days of
                // the generated series; when the rate date matches none of them the value is null
                // and the default string 0 is used.
                product.setQty(StringUtil.strToBigDecimal(MapUtils.getString(map, "qty", "0"), null));
                if (map.containsKey("currency_sid")) {
                    CurrencyProperty currency = new CurrencyProperty();
                    currency.setSid(MapUtils.getLong(map, "currency_sid"));
                    currency.setCode(MapUtils.getString(map, "code"));
                    product.setCurrency(currency);
                }

                if (map.containsKey("old_currency_sid")) {
                    CurrencyProperty oldCurrency = new CurrencyProperty();
                    oldCurrency.setSid(MapUtils.getLong(map, "old_currency_sid"));
                    oldCurrency.setCode(MapUtils.getString(map, "old_code"));
                    product.setOldCurrency(oldCurrency);
                }

                BigDecimal amount = BigDecimal.ZERO;
                // The value change is computed only when both rates share a currency,
                // Objects.equals also treating two nulls as equal: old rate 100, new rate 120 and
                // quantity 5 give (120 − 100) × 5 = 100, while a currency change leaves 0.
                if (product.getQty() != null && product.getOldrateOrg() != null && Objects.equals(MapUtils.getLong(map, "currency_sid"), MapUtils.getLong(map, "old_currency_sid"))) {
                    amount = product.getRateOrg().subtract(product.getOldrateOrg()).multiply(product.getQty());
                }

                product.setClosingAmount(amount);
                properties.add(product);
            });
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Daily sales per product group between two LocalDates inclusive for one invoice type: each
     * day n produces qty_n, amount_n_<sid> per currency and alt_qty_n. A null date returns an
     * empty list.
     */
    public List<Map> salesByDateGroup(LocalDate fromdate, LocalDate todate, Invoice.Type type) {
        this.openCurrentSession();
        List<Map> properties = new ArrayList();

        try {
            Map<String, Object> values = new HashMap();
            // The null checks sit inside try, so an early return still closes the session opened
            // above.
            if (todate == null) {
                return properties;
            }

            if (fromdate == null) {
                return properties;
            }

            String headerOne = "";
            String headerTwo = "";
            List<CurrencyProperty> currencyList = currencyService.getListCurrency();
            int count = 0;

            // Example: a three-day range gives count 1 to 3, columns qty_1 to qty_3 and parameters
            // date1 to date3; matching uses i.date = :dateN, so only invoice dates equal to the
            // converted day count for it. If fromdate is after todate no day columns are
            // generated.
            for(LocalDate date = fromdate; date.isBefore(todate) || date.isEqual(todate); date = date.plusDays(1L)) {
                ++count;
                // Quantities are plain sums of qty and alt_qty, not multiplied by action_type.
                headerTwo = headerTwo + ", sum(CASE WHEN i.date=:date" + count + " THEN coalesce(ii.qty, 0) ELSE 0 END ) as qty_" + count;
                CurrencyProperty currency;
                // The update clause appends the amount column for the currency just read by the
                // body, one per currency per day, each fragment carrying its own leading comma.
                for(Iterator currencyIterator = currencyList.iterator(); currencyIterator.hasNext(); headerTwo = headerTwo + String.format(", sum(CASE WHEN ii.currency_sid = %s " + " THEN (CASE WHEN i.date=:date" + count + " THEN coalesce(ii.amount-coalesce(ii.price_discount_amount, 0), 0) ELSE 0 END ) ELSE 0 END) as amount_" + count + "_%s", currency.getSid(), currency.getSid())) {
                    currency = (CurrencyProperty)currencyIterator.next();
                }

                headerTwo = headerTwo + ", sum(CASE WHEN i.date=:date" + count + " THEN coalesce(ii.alt_qty, 0) ELSE 0 END ) as alt_qty_" + count + "  ";
                headerOne = headerOne + ", ph.qty_" + count + ", ";
                CurrencyProperty currency1;
                // headerOne names the ph columns for the outer select in the order headerTwo
                // defines them: qty, the amounts, then alt_qty.
                for(Iterator headerIterator = currencyList.iterator(); headerIterator.hasNext(); headerOne = headerOne + String.format("ph.amount_" + count + "_%s , ", currency1.getSid())) {
                    currency1 = (CurrencyProperty)headerIterator.next();
                }

                headerOne = headerOne + "ph.alt_qty_" + count + "  ";
                // Each day gets its own named parameter converted with DateUtil.fromLocale, the
                // same conversion used for the range bounds below.
                values.put("date" + count, DateUtil.fromLocale(date));
            }

            // Only groups with sales in the range survive NOT ph.group_sid IS NULL; the range
            // bounds and invoice type are applied inside the subquery.
            String sql = "SELECT pg.sid, pg.name " + headerOne + "FROM public.t_product_group pg\nLEFT JOIN (\n    SELECT p.group_sid" + headerTwo + "    FROM public.invoice_item ii\n    LEFT JOIN public.invoice i ON i.id=ii.invoice_id\n    LEFT JOIN public.t_product p ON p.sid=ii.product_sid\n    WHERE i.status!=:deleted AND ii.status!=:deleted AND i.date>=:fromdate AND i.date<=:todate AND i.type=:invoicetype\n    GROUP BY p.group_sid\n) ph ON ph.group_sid=pg.sid\nWHERE NOT ph.group_sid IS NULL\nORDER BY pg.info, pg.name";
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", DateUtil.fromLocale(fromdate));
            values.put("todate", DateUtil.fromLocale(todate));
            values.put("invoicetype", type.ordinal());
            properties = this.dealerClientDao.findSQL(sql, values);
            // Returning inside try still runs finally, so the session is closed after the list is
            // fetched.
            return properties;
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Product version of salesByDateGroup with the same per-day columns; groupSid limits products
     * to one group, or to all groups when null, and each row also carries its group_sid.
     */
    public List<Map> salesByDateProduct(LocalDate fromdate, LocalDate todate, Invoice.Type type, Long groupSid) {
        this.openCurrentSession();
        List<Map> properties = new ArrayList();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                return properties;
            }

            if (fromdate == null) {
                return properties;
            }

            String headerOne = "";
            String headerTwo = "";
            List<CurrencyProperty> currencyList = currencyService.getListCurrency();
            int count = 0;

            for(LocalDate date = fromdate; date.isBefore(todate) || date.isEqual(todate); date = date.plusDays(1L)) {
                ++count;
                headerTwo = headerTwo + ", sum(CASE WHEN i.date=:date" + count + " THEN coalesce(ii.qty, 0) ELSE 0 END ) as qty_" + count + ", ";
                CurrencyProperty currency;
                for(Iterator currencyIterator = currencyList.iterator(); currencyIterator.hasNext(); headerTwo = headerTwo + String.format("sum(CASE WHEN ii.currency_sid=%s THEN (CASE WHEN i.date=:date" + count + " THEN coalesce(ii.amount-coalesce(ii.price_discount_amount, 0), 0) ELSE 0 END ) ELSE 0 END ) as amount_" + count + "_%s,", currency.getSid(), currency.getSid())) {
                    currency = (CurrencyProperty)currencyIterator.next();
                }

                headerTwo = headerTwo + "sum(CASE WHEN i.date=:date" + count + " THEN coalesce(ii.alt_qty, 0) ELSE 0 END ) as alt_qty_" + count + " ";
                headerOne = headerOne + ", ph.qty_" + count + ", ";
                CurrencyProperty currency1;
                for(Iterator headerIterator = currencyList.iterator(); headerIterator.hasNext(); headerOne = headerOne + String.format("ph.amount_" + count + "_%s,", currency1.getSid())) {
                    currency1 = (CurrencyProperty)headerIterator.next();
                }

                headerOne = headerOne + " ph.alt_qty_" + count + "  ";
                values.put("date" + count, DateUtil.fromLocale(date));
            }

            // The (p.group_sid = CAST(:groupSid AS bigint) OR :groupSid IS NULL) test lets one
            // statement serve both cases; groupSid is put in the map even when null because the
            // SQL names it.
            String sql = "SELECT ph.group_sid,pg.sid, pg.name " + headerOne + "FROM public.t_product pg\nLEFT JOIN (\n    SELECT ii.product_sid,p.group_sid as group_sid" + headerTwo + "    FROM public.invoice_item ii\n    LEFT JOIN public.invoice i ON i.id=ii.invoice_id\n    LEFT JOIN public.t_product p ON p.sid=ii.product_sid\n    WHERE i.status!=:deleted AND ii.status!=:deleted AND i.date>=:fromdate AND i.date<=:todate AND i.type=:invoicetype AND (p.group_sid=CAST(:groupSid AS bigint) OR :groupSid IS NULL)\n    GROUP BY ii.product_sid, p.group_sid\n) ph ON ph.product_sid=pg.sid\nWHERE NOT ph.product_sid IS NULL\nORDER BY pg.name";
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("groupSid", groupSid);
            values.put("fromdate", DateUtil.fromLocale(fromdate));
            values.put("todate", DateUtil.fromLocale(todate));
            values.put("invoicetype", type.ordinal());
            properties = this.dealerClientDao.findSQL(sql, values);
            return properties;
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Monthly sales per product group: every calendar month touched by the range produces qty_n,
     * alt_qty_n and amount_n_<sid>, with startN and endN bound to the month's first and last day.
     * A null date returns an empty list.
     */
    public List<Map> salesByMonthGroup(LocalDate fromdate, LocalDate todate, Invoice.Type type) {
        this.openCurrentSession();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        List<Map> properties = new ArrayList();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                return properties;
            }

            if (fromdate == null) {
                return properties;
            }

            String headerOne = "";
            String headerTwo = "";
            int count = 0;
            // The month loop starts on the 1st of fromdate's month, but the subquery's i.date >=
            // :fromdate still excludes earlier days of that month. Example: a range from the 15th
            // of one month to the 10th of the month two later produces three month column sets.
            Date date = DateUtil.fromLocale(fromdate);
            Calendar start = Calendar.getInstance();
            start.setTime(new Date(date.getYear(), date.getMonth(), 1));
            Calendar end = Calendar.getInstance();
            end.setTime(DateUtil.fromLocale(todate));

            // one column set per calendar month; field 2 is MONTH, 5 is DAY_OF_MONTH
            for(Calendar month = start; month.before(end) || month.equals(end); month.add(2, 1)) {
                ++count;
                headerTwo = headerTwo + ", sum(CASE WHEN i.date>=:start" + count + " AND i.date<=:end" + count + " THEN coalesce(ii.qty, 0) ELSE 0 END ) as qty_" + count + ", sum(CASE WHEN i.date>=:start" + count + " AND i.date<=:end" + count + " THEN coalesce(ii.alt_qty, 0) ELSE 0 END ) as alt_qty_" + count;
                headerOne = headerOne + ", ph.qty_" + count + ", ph.alt_qty_" + count;
                Iterator currencyIterator = currencyList.iterator();

                while(currencyIterator.hasNext()) {
                    CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                    // The amount column filters on currency_sid and wraps the sum in coalesce, so
                    // a month without sales in that currency reads 0 rather than null.
                    headerTwo = headerTwo + ", coalesce(sum(CASE WHEN i.date>=:start" + count + " AND i.date<=:end" + count + " THEN coalesce(ii.amount-coalesce(ii.price_discount_amount, 0), 0) ELSE 0 END ) FILTER (WHERE currency_sid = " + currency.getSid() + " ), 0) as amount_" + count + "_" + currency.getSid() + " ";
                    headerOne = headerOne + ", ph.amount_" + count + "_" + currency.getSid() + " ";
                }

                values.put("start" + count, month.getTime());
                // getActualMaximum gives the number of days in the current month, so endN is the
                // month's last day at midnight; for a 30-day month that is day 30.
                values.put("end" + count, new Date(month.getTime().getYear(), month.getTime().getMonth(), month.getActualMaximum(5)));
            }

            // Same outer shape as salesByDateGroup: only groups with items in the range are
            // returned.
            String sql = "SELECT pg.sid, pg.name " + headerOne + "FROM public.t_product_group pg\nLEFT JOIN (\n    SELECT p.group_sid" + headerTwo + "    FROM public.invoice_item ii\n    LEFT JOIN public.invoice i ON i.id=ii.invoice_id\n    LEFT JOIN public.t_product p ON p.sid=ii.product_sid\n    WHERE i.status!=:deleted AND ii.status!=:deleted AND i.date>=:fromdate AND i.date<=:todate AND i.type=:invoicetype\n    GROUP BY p.group_sid\n) ph ON ph.group_sid=pg.sid\nWHERE NOT ph.group_sid IS NULL\nORDER BY pg.info, pg.name";
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("fromdate", DateUtil.fromLocale(fromdate));
            values.put("todate", DateUtil.fromLocale(todate));
            values.put("invoicetype", type.ordinal());
            properties = this.dealerClientDao.findSQL(sql, values);
            return properties;
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Product version of salesByMonthGroup with an optional group filter; rows carry pg.sid,
     * pg.name and the product's group_sid before the monthly columns.
     */
    public List<Map> salesByMonthProduct(LocalDate fromdate, LocalDate todate, Invoice.Type type, Long groupSid) {
        this.openCurrentSession();
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        List<Map> properties = new ArrayList();

        try {
            Map<String, Object> values = new HashMap();
            if (todate == null) {
                return properties;
            }

            if (fromdate == null) {
                return properties;
            }

            String headerOne = "";
            String headerTwo = "";
            int count = 0;
            Date date = DateUtil.fromLocale(fromdate);
            Calendar start = Calendar.getInstance();
            start.setTime(new Date(date.getYear(), date.getMonth(), 1));
            Calendar end = Calendar.getInstance();
            end.setTime(DateUtil.fromLocale(todate));

            for(Calendar month = start; month.before(end) || month.equals(end); month.add(2, 1)) {
                ++count;
                headerTwo = headerTwo + ", sum(CASE WHEN i.date>=:start" + count + " AND i.date<=:end" + count + " THEN coalesce(ii.qty, 0) ELSE 0 END ) as qty_" + count + ", sum(CASE WHEN i.date>=:start" + count + " AND i.date<=:end" + count + " THEN coalesce(ii.alt_qty, 0) ELSE 0 END ) as alt_qty_" + count;
                headerOne = headerOne + ", ph.qty_" + count + ", ph.alt_qty_" + count;
                Iterator currencyIterator = currencyList.iterator();

                while(currencyIterator.hasNext()) {
                    CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                    headerTwo = headerTwo + ", coalesce(sum(CASE WHEN i.date>=:start" + count + " AND i.date<=:end" + count + " THEN coalesce(ii.amount-coalesce(ii.price_discount_amount, 0), 0) ELSE 0 END ) FILTER (WHERE currency_sid = " + currency.getSid() + " ), 0) as amount_" + count + "_" + currency.getSid() + " ";
                    headerOne = headerOne + ", ph.amount_" + count + "_" + currency.getSid() + " ";
                }

                values.put("start" + count, month.getTime());
                values.put("end" + count, new Date(month.getTime().getYear(), month.getTime().getMonth(), month.getActualMaximum(5)));
            }

            // The groupSid test is written null-first here but matches the same rows as in
            // salesByDateProduct.
            String sql = "SELECT pg.sid, pg.name, ph.group_sid " + headerOne + "FROM public.t_product pg\nLEFT JOIN (\n    SELECT ii.product_sid, p.group_sid " + headerTwo + "    FROM public.invoice_item ii\n    LEFT JOIN public.invoice i ON i.id=ii.invoice_id\n    LEFT JOIN public.t_product p ON p.sid=ii.product_sid\n    WHERE i.status!=:deleted AND ii.status!=:deleted AND i.date>=:fromdate AND i.date<=:todate AND i.type=:invoicetype AND (:groupSid is null or p.group_sid=cast(:groupSid as bigint))\n    GROUP BY ii.product_sid, p.group_sid\n) ph ON ph.product_sid=pg.sid\nWHERE NOT ph.product_sid IS NULL\nORDER BY pg.name";
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("groupSid", groupSid);
            values.put("fromdate", DateUtil.fromLocale(fromdate));
            values.put("todate", DateUtil.fromLocale(todate));
            values.put("invoicetype", type.ordinal());
            properties = this.dealerClientDao.findSQL(sql, values);
            return properties;
        } catch (Exception ex) {
            this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            this.closeCurrentSession();
        }

        return properties;
    }

    /**
     * Returns the non-deleted invoice items of one product as InvoiceItemProperty objects,
     * optionally within dates, ordered by invoice date and then by the invoice's creation time of
     * day. A null or zero productSid returns an empty list without a query.
     */
    public List<InvoiceItemProperty> productHistory(Long productSid, Date fromdate, Date todate) {
        List<InvoiceItemProperty> properties = new ArrayList();
        if (productSid != null && productSid != 0L) {
            this.openCurrentSession();

            try {
                List<Object> values = new ArrayList();
                // This query is HQL over the InvoiceItem entity, so status parameters are bound as
                // EntityStatus values rather than as ordinals like in the native queries.
                String hql = "from InvoiceItem ii where ii.invoice.status!=? and ii.status!=? and ii.product.sid=? ";
                values.add(EntityStatus.DELETED);
                values.add(EntityStatus.DELETED);
                values.add(productSid);
                // Date bounds are used as given, without the end-of-day shift the turnover reports
                // apply.
                if (fromdate != null) {
                    hql = hql + " and ii.invoice.date>=? ";
                    values.add(fromdate);
                }

                if (todate != null) {
                    hql = hql + " and ii.invoice.date<=? ";
                    values.add(todate);
                }

                // to_char over the creation timestamp sorts items with the same invoice date by
                // the time of day their invoice was created, compared as HH24:MI:SS text.
                hql = hql + " order by ii.invoice.date , to_char(ii.invoice.created, 'HH24:MI:SS') ";
                List<InvoiceItem> entities = this.invoiceItemDao.find(hql, values);
                entities.forEach((invoiceItem) -> {
                    // Every item is converted with false as the second argument of newInstance.
                    InvoiceItemProperty property = InvoiceItemProperty.newInstance(invoiceItem, false);
                    properties.add(property);
                });
            } catch (Exception ex) {
                this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            } finally {
                this.closeCurrentSession();
            }

            return properties;
        } else {
            return properties;
        }
    }

    /**
     * Income per product group between two inclusive dates, one income_<sid> column per currency,
     * from items with a non-null income; income is negated through action_type × -1. Both dates
     * are required, otherwise an empty list is returned without a query.
     */
    public List<Map<String, Object>> incomeOnGroup(Date fromDate, Date toDate) {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        if (fromDate != null && toDate != null) {
            Session session = this.openCurrentSession();
            StringBuilder sql2 = new StringBuilder();
            sql2.append("SELECT    pg.sid,    pg.name, ");

            for (CurrencyProperty currency : currencyList) {
                // Example: an item with income 40 and action_type -1 adds 40 to its currency's
                // column, while one with action_type 1 subtracts 40.
                sql2.append(String.format("   SUM(case when ii.currency_sid = %s then (COALESCE(ii.income, 0) * ii.action_type * (-1)) else 0 end) as income_%s", currency.getSid(), currency.getSid()));
                // A comma separates currency columns and is left out after the list's last
                // element, judged by equals against that element.
                if (!currencyList.get(currencyList.size() - 1).equals(currency)) {
                    sql2.append(", ");
                }
            }

            sql2.append(" FROM    invoice_item ii LEFT JOIN    invoice i ON i.id = ii.invoice_id LEFT JOIN    t_product p ON p.sid = ii.product_sid LEFT JOIN    t_product_group pg ON pg.sid = p.group_sid WHERE    i.status != ? AND    ii.status != ? AND    i.date BETWEEN ? AND ? AND    ii.income IS NOT NULL GROUP BY    pg.sid ORDER BY    pg.name");
            // Arrays.asList fixes the positional order: two deleted statuses, then fromDate and
            // toDate for BETWEEN.
            List<Object> values = Arrays.asList(EntityStatus.DELETED.ordinal(), EntityStatus.DELETED.ordinal(), fromDate, toDate);
            List<Map<String, Object>> entities = new ArrayList();

            try {
                Query q = session.createSQLQuery(sql2.toString());

                for(int i = 0; i < values.size(); ++i) {
                    q.setParameter(i, values.get(i));
                }

                q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                // The query result is returned directly; finally closes the session after the list
                // has been produced.
                return q.list();
            } catch (Exception ex) {
                this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            } finally {
                this.closeCurrentSession();
            }

            // Reached only after a logged failure.
            return new ArrayList();
        } else {
            return new ArrayList();
        }
    }

    /**
     * Product-level income for one group between two inclusive dates, with the same columns as
     * incomeOnGroup; a null date or a groupSid of 0 or less returns an empty list without opening
     * a session.
     */
    public List<Map<String, Object>> incomeOnProduct(Date fromDate, Date toDate, long groupSid) {
        if (fromDate != null && toDate != null && groupSid > 0L) {
            List<CurrencyProperty> currencyList = currencyService.getListCurrency();
            Session session = this.openCurrentSession();
            StringBuilder sql2 = new StringBuilder();
            sql2.append("SELECT    p.sid,    p.name, ");
            Iterator currencyIterator = currencyList.iterator();

            while(currencyIterator.hasNext()) {
                CurrencyProperty currency = (CurrencyProperty)currencyIterator.next();
                sql2.append(String.format("   SUM(case when ii.currency_sid = %s then (COALESCE(ii.income, 0) * ii.action_type * (-1)) else 0 end) as income_%s", currency.getSid(), currency.getSid()));
                if (!currencyList.get(currencyList.size() - 1).equals(currency)) {
                    sql2.append(", ");
                }
            }

            // Grouping is per product, and pg.sid = ? restricts rows to the requested group, bound
            // last in the positional list.
            sql2.append(" FROM    invoice_item ii LEFT JOIN    invoice i ON i.id = ii.invoice_id LEFT JOIN    t_product p ON p.sid = ii.product_sid LEFT JOIN    t_product_group pg ON pg.sid = p.group_sid WHERE    i.status != ? AND    ii.status != ? AND    i.date BETWEEN ? AND ? AND    ii.income IS NOT NULL AND    pg.sid = ? GROUP BY    p.sid ORDER BY    p.name");
            StringBuilder q2 = new StringBuilder("SELECT    p.sid,    p.name,    SUM(COALESCE(ii.income, 0)*ii.action_type*(-1)) income FROM    invoice_item ii LEFT JOIN    invoice i ON i.id = ii.invoice_id LEFT JOIN    t_product p ON p.sid = ii.product_sid LEFT JOIN    t_product_group pg ON pg.sid = p.group_sid WHERE    i.status != ? AND    ii.status != ? AND    i.date BETWEEN ? AND ? AND    ii.income IS NOT NULL AND    pg.sid = ? GROUP BY    p.sid ORDER BY    p.name");
            // Order matches the markers: two deleted statuses, fromDate, toDate, then groupSid.
            List<Object> values = Arrays.asList(EntityStatus.DELETED.ordinal(), EntityStatus.DELETED.ordinal(), fromDate, toDate, groupSid);
            List<Map<String, Object>> entities = new ArrayList();

            try {
                Query q = session.createSQLQuery(sql2.toString());

                for(int i = 0; i < values.size(); ++i) {
                    q.setParameter(i, values.get(i));
                }

                q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                q.list();
                return q.list();
            } catch (Exception ex) {
                this.log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            } finally {
                this.closeCurrentSession();
            }

            // Reached only after a logged failure.
            return new ArrayList();
        } else {
            return new ArrayList();
        }
    }
}
