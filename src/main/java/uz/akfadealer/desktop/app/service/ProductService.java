/*
 * Reads products for the dealer desktop app from PostgreSQL through Hibernate, turns the rows into
 * property objects for the UI, and reads and writes per-product quantity settings. Each public
 * method opens a session, runs native SQL or HQL, and closes the session in a finally block, so
 * helpers that take or assume a session must run inside one. The paged grid joins total and list,
 * which share one FROM/WHERE clause and the addWhere filters. getWithRateOne, tableWithRate and
 * the shorter listWithRate overloads call listWithRate2, which runs separate product, rate,
 * discount and original-rate queries in one session and merges them by product sid. The
 * eight-argument listWithRate builds the same view with one large query. Failures are caught and
 * turned into null, blank or empty results instead of being rethrown.
 */
package uz.akfadealer.desktop.app.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.controller.ProductController;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.entity.TpriceDiscount;
import uz.akfadealer.desktop.app.entity.Tproduct;
import uz.akfadealer.desktop.app.entity.TproductDiscount;
import uz.akfadealer.desktop.app.entity.TproductRate;
import uz.akfadealer.desktop.app.global.GlobalExceptionHandler;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.PriceDiscountProperty;
import uz.akfadealer.desktop.app.property.ProductDiscountProperty;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.property.ProductRateProperty;
import uz.akfadealer.desktop.app.property.ProductSettingProperty;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.app.property.SegmentProperty;
import uz.akfadealer.desktop.app.property.UnitProperty;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Session handling and the DAOs used here (productDao, productDiscountDao, priceDiscountDao,
 * productRateDao, productGroupDao) are inherited from BaseService. Public methods that touch the
 * database catch Exception and fall back to null, an empty list or a blank object, so callers must
 * handle those results as well as real data.
 */
public class ProductService extends BaseService {

    /**
     * Used where a failure is reported with a message looked up through StringConfig; the other
     * methods print the stack trace instead.
     */
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * Builds one grid page. total counts every matching row and list fetches only the requested
     * page, each in its own session, so the count and the rows come from two separate queries with
     * identical filters. page and rows go straight to the DAO's paging.
     */
    public DataGrid<ProductProperty> datagrid(Map<String, Object> param, int page, int rows) {
        DataGrid<ProductProperty> result = new DataGrid<>();
        result.setTotal(total(param).intValue());
        result.setRows(list(param, page, rows));
        return result;
    }

    /**
     * Reads one product's quantity setting from the database function f_product_setting for the
     * given setting type. It returns the first matching row, or null when no row exists or the
     * query fails. qty and cqty are parsed from their text form, with null as the default handed
     * to strToBigDecimal.
     */
    public ProductSettingProperty getProductSetting(long sid, Enum settingType) {

        // The session must be open before the DAO call, and the finally block below always closes
        // it.
        openCurrentSession();

        String sql = "SELECT\n" +
                "   sid,\n" +
                "   qty,\n" +
                "   cqty\n" +
                "FROM\n" +
                "   f_product_setting(:settingType)\n" +
                "WHERE\n" +
                "   sid=:sid";


        Map<String, Object> values = new HashMap<>();
        values.put("sid", sid);
        // The SQL function receives the enum name, not its ordinal.
        values.put("settingType", settingType.name());

        List<ProductSettingProperty> properties = new ArrayList<>();
        try {
            // The map form of findSQL binds :sid and :settingType by name, and each returned row
            // is a map keyed by column name.
            List<Map> entities = productDao.findSQL(sql, values);
            entities.forEach(entity -> {
                ProductSettingProperty property = new ProductSettingProperty();
                property.setSid(MapUtils.getLong(entity, "sid"));
                property.setQty(StringUtil.strToBigDecimal(MapUtils.getString(entity, "qty"), null));
                property.setCqty(StringUtil.strToBigDecimal(MapUtils.getString(entity, "cqty"), null));
                properties.add(property);
            });
        } catch (Exception ex) {
            // A failure is only logged. properties stays empty, so the method returns null below.
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }

        // If the function returned several rows for this sid, only the first is used.
        return properties != null && properties.size() > 0 ? properties.get(0) : null;

    }

    /**
     * Fetches one page of products, excluding passive and deleted ones, ordered by sid. The two
     * LEFT JOINs on f_product_setting are present so that addWhere can refer to the minPS and
     * maxPS aliases; without them the setting filters would name unknown tables. Status is
     * excluded by enum ordinal, so this SQL depends on the declaration order of EntityStatus.
     */
    private List<ProductProperty> list(Map<String, Object> param, int page, int rows) {
        openCurrentSession();

        String sql = "SELECT\n" +
                "   p.*\n" +
                "FROM\n" +
                "   t_product p\n" +
                "LEFT JOIN\n" +
                "   f_product_setting('" + TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT+ "') minPS ON p.sid = minPS.sid\n" +
                "LEFT JOIN\n" +
                "   f_product_setting('" + TdealerSetting.SettingType.MAX_QTY_FOR_ORDER_BY_PRODUCT+ "') maxPS ON p.sid = maxPS.sid\n" +
                "WHERE\n" +
                "   NOT p.status IN (" + EntityStatus.PASSIVE.ordinal() + "," + EntityStatus.DELETED.ordinal() + ") ";

        List<Object> values = new ArrayList<>();
        // addWhere appends each condition together with its value, so the values list stays
        // aligned with the ? markers in the text.
        sql = addWhere(param, sql, values);
        // ORDER BY must follow every condition addWhere adds. Sorting by sid gives the pages a
        // fixed order from one request to the next.
        sql += "ORDER BY p.sid";

        List<ProductProperty> properties = new ArrayList<>();

        try {
            // The DAO maps the native rows onto Tproduct and applies paging from page and rows.
            List<Tproduct> entities = productDao.findSQL(sql, values, page, rows, Tproduct.class);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(product -> properties.add(ProductProperty.newInstance(product, true, false, true)));
            }
        } catch (Exception ex) {
            // On failure the page comes back empty rather than raising the error, and the finally
            // block still closes the session.
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Finds the active product discount whose period contains date, with both ends inclusive,
     * preferring the one that started most recently. A null or zero sid returns null without a
     * query, and a null date means now. A query failure returns a new empty TproductDiscount, so
     * callers can see three distinct outcomes.
     */
    public TproductDiscount getDiscount(Long productSid, Date date) {
        if (productSid == null || productSid == 0) return null;
        if (date == null) date = new java.util.Date();

        openCurrentSession();
        try {
            TproductDiscount discount = productDiscountDao.get("from TproductDiscount d where d.status=? and d.product.sid=? and d.fromDate<=? and d.toDate>=? order by d.fromDate desc", EntityStatus.ACTIVE, productSid, date, date);
            return discount;
        } catch (Exception ex) {
            // After a failure, execution falls through to the blank entity returned after the
            // finally block.
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new TproductDiscount();
    }

    /**
     * Same shape as getDiscount but looks backward. It takes active or passive discounts whose
     * toDate is strictly before date, so a period ending exactly at date is not counted, and the
     * most recently started one comes first.
     */
    public TproductDiscount getOldDiscount(Long productSid, Date date) {
        if (productSid == null || productSid == 0) return null;
        if (date == null) date = new java.util.Date();

        openCurrentSession();
        try {
            TproductDiscount discount = productDiscountDao.get("from TproductDiscount d where (d.status=? or d.status=?) and d.product.sid=? and d.toDate<? order by d.fromDate desc", EntityStatus.ACTIVE, EntityStatus.PASSIVE, productSid, date);
            return discount;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new TproductDiscount();
    }

    /**
     * Price-discount counterpart of getDiscount, with the same sid guard, the same default date
     * and the same inclusive period test on TpriceDiscount.
     */
    public TpriceDiscount getPriceDiscountE(Long productSid, Date date) {
        if (productSid == null || productSid == 0) return null;
        if (date == null) date = new java.util.Date();

        openCurrentSession();
        try {
            TpriceDiscount discount = priceDiscountDao.get("from TpriceDiscount d where d.status=? and d.product.sid=? and d.fromDate<=? and d.toDate>=? order by d.fromDate desc", EntityStatus.ACTIVE, productSid, date, date);
            return discount;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new TpriceDiscount();
    }

    /**
     * Price-discount counterpart of getOldDiscount: active or passive price discounts whose toDate
     * is before date, latest-starting first.
     */
    public TpriceDiscount getOldPriceDiscount(Long productSid, Date date) {
        if (productSid == null || productSid == 0) return null;
        if (date == null) date = new java.util.Date();

        openCurrentSession();
        try {
            TpriceDiscount discount = priceDiscountDao.get("from TpriceDiscount d where (d.status=? or d.status=?) and d.product.sid=? and d.toDate<? order by d.fromDate desc", EntityStatus.ACTIVE, EntityStatus.PASSIVE, productSid, date);
            return discount;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new TpriceDiscount();
    }

    /**
     * Lists every non-deleted discount of a product in sid order. It returns null for a null or
     * zero sid and an empty list if the query fails, so callers must handle both.
     */
    public List<ProductDiscountProperty> listDiscount(Long productSid) {
        if (productSid == null || productSid == 0) return null;
        openCurrentSession();

        // The 1=1 lets every later condition begin with "and". The positional markers are filled
        // from values in the order they are added.
        String hql = "from TproductDiscount d where 1=1 ";
        List<Object> values = new ArrayList<>();
        hql += " and d.product.sid=? ";
        values.add(productSid);
        hql += " and d.status !=? ";
        values.add(EntityStatus.DELETED);
        hql += " order by sid";
        List<ProductDiscountProperty> properties = new ArrayList<>();

        try {
            List<TproductDiscount> entities = (List<TproductDiscount>) productDiscountDao.find(hql, values);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(product -> properties.add(ProductDiscountProperty.newInstance(product, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Same as listDiscount, but reads TpriceDiscount rows and wraps them in PriceDiscountProperty.
     */
    public List<PriceDiscountProperty> listPriceDiscount(Long productSid) {
        if (productSid == null || productSid == 0) return null;
        openCurrentSession();

        String hql = "from TpriceDiscount d where 1=1 ";
        List<Object> values = new ArrayList<>();
        hql += " and d.product.sid=? ";
        values.add(productSid);
        hql += " and d.status !=? ";
        values.add(EntityStatus.DELETED);
        hql += " order by sid";
        List<PriceDiscountProperty> properties = new ArrayList<>();

        try {
            List<TpriceDiscount> entities = (List<TpriceDiscount>) priceDiscountDao.find(hql, values);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(product -> properties.add(PriceDiscountProperty.newInstance(product, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Lists a product's non-deleted price rates, newest date first. Unlike the discount lists, any
     * sid of zero or below returns null, not just zero.
     */
    public List<ProductRateProperty> listProductRates(Long productSid) {
        if (productSid == null || productSid <= 0) return null;

        openCurrentSession();

        String hql = "from TproductRate r where 1=1 ";
        List<Object> values = new ArrayList<>();

        hql += " and r.product.sid =? ";
        values.add(productSid);
        hql += "and r.status !=? ";
        values.add(EntityStatus.DELETED);
        hql += " order by date desc";
        List<ProductRateProperty> properties = new ArrayList<>();

        try {
            List<TproductRate> entities = (List<TproductRate>) productRateDao.find(hql, values);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(product -> properties.add(ProductRateProperty.newInstance(product, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            return properties;
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Counts rows using exactly the FROM clause, joins and WHERE clause of list, including the
     * same addWhere filters, so the grid total matches the pages. It returns 0 when the query
     * fails.
     */
    private Long total(Map<String, Object> param) {

        openCurrentSession();
        try {

            // The setting joins stay in the count query because addWhere may reference minPS and
            // maxPS.
            String sql = "SELECT\n" +
                    "   COUNT(*)\n" +
                    "FROM\n" +
                    "   t_product p\n" +
                    "LEFT JOIN\n" +
                    "   f_product_setting('" + TdealerSetting.SettingType.MIN_QTY_FOR_BALANCE_BY_PRODUCT+ "') minPS ON p.sid = minPS.sid\n" +
                    "LEFT JOIN\n" +
                    "   f_product_setting('" + TdealerSetting.SettingType.MAX_QTY_FOR_ORDER_BY_PRODUCT+ "') maxPS ON p.sid = maxPS.sid\n" +
                    "WHERE\n" +
                    "   NOT p.status IN (" + EntityStatus.PASSIVE.ordinal() + "," + EntityStatus.DELETED.ordinal() + ") ";

            List<Object> values = new ArrayList<>();
            sql = addWhere(param, sql, values);

            // countSQL binds the same positional values that addWhere collected.
            Long count = productDao.countSQL(sql, values);
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return 0L;
    }

    /**
     * Appends optional filters from param to sql and pushes their bound values onto values. Only
     * the name filter adds a positional value; the group filter inlines ids, and the setting
     * filters add fixed SQL. It must run while a session is open, because the group filter queries
     * the database through getChilds.
     */
    private String addWhere(Map<String, Object> param, String sql, List<Object> values) {

        // A missing or empty name adds no condition. Otherwise the trimmed, lowercased text must
        // occur anywhere in the lowercased product name.
        if (!MapUtils.getString(param, "name", "").isEmpty()) {
            sql += " and lower(p.name) like ? ";
            values.add("%%" + MapUtils.getString(param, "name").trim().toLowerCase() + "%%");
        }

        // groupSid expands, through getChilds, to the group itself and every group below it, and
        // those ids are inlined into an IN list.
        if (MapUtils.getLong(param, "groupSid") != null) {
            sql += " and p.group_sid in (" + StringUtil.joinNumber(getChilds(MapUtils.getLong(param, "groupSid"))) + ") ";
        }

        // The effective setting is qty when it is positive, otherwise cqty, with nulls read as 0.
        // For example, qty null and cqty 4 gives 4, while qty 3 and cqty 10 gives 3. EXISTS keeps
        // products whose effective minimum is above 0.
        if (MapUtils.getString(param, "minSettingType", "").equals(ProductController.SettingTypeFilter.EXISTS.name())) {
            sql += " AND (CASE WHEN coalesce(minPS.qty, 0) > 0 THEN minPS.qty ELSE coalesce(minPS.cqty, 0) END) > 0 ";
        }

        // NOT_EXISTS keeps effective values of 0 or less. This includes products with no setting
        // row at all, because the LEFT JOIN leaves both columns null and COALESCE turns them into
        // 0.
        if (MapUtils.getString(param, "minSettingType", "").equals((ProductController.SettingTypeFilter.NOT_EXISTS.name()))) {
            sql += " AND (CASE WHEN coalesce(minPS.qty, 0) > 0 THEN minPS.qty ELSE coalesce(minPS.cqty, 0) END) <= 0 ";
        }

        // The maximum filters work the same way on maxPS and combine with the minimum filters by
        // AND. Any other value under these keys adds no condition.
        if (MapUtils.getString(param, "maxSettingType", "").equals(ProductController.SettingTypeFilter.EXISTS.name())) {
            sql += " AND (CASE WHEN coalesce(maxPS.qty, 0) > 0 THEN maxPS.qty ELSE coalesce(maxPS.cqty, 0) END) > 0 ";
        }

        if (MapUtils.getString(param, "maxSettingType", "").equals(ProductController.SettingTypeFilter.NOT_EXISTS.name())) {
            sql += " AND (CASE WHEN coalesce(maxPS.qty, 0) > 0 THEN maxPS.qty ELSE coalesce(maxPS.cqty, 0) END) <= 0 ";
        }

        return sql;
    }


    /**
     * Loads one product with its rate, original rate, discount and balance as of date. A null sid
     * sends no id filter, so the first product by name among all products is returned. null means
     * no row matched or the query failed.
     */
    public ProductProperty getWithRateOne(Date date, Long sid, Long ignoreInvoiceId, Long convertCurrencySid) {

        List<ProductProperty> properties = listWithRate2(date, null, null, null, sid == null ? null : Collections.singletonList(sid), ignoreInvoiceId, convertCurrencySid, null);

        if (!properties.isEmpty()) {
            return properties.get(0);
        }
        return null;
    }

    /**
     * Rate-aware list restricted to the given product ids; a null or empty list applies no id
     * filter. ignoreInvoiceId leaves that invoice's items out of the balance.
     */
    public List<ProductProperty> listWithRate(Date date, List<Long> productSids, Long ignoreInvoiceId, Long convertCurrencySid) {
        return listWithRate2(date, null, null, null, productSids, ignoreInvoiceId, convertCurrencySid, null);
    }

    /**
     * Search variant. Every space-separated word must appear in the name, type RASXOD_KLIENT keeps
     * only products with a nonzero balance, and limit caps the row count when it is above 0.
     */
    public List<ProductProperty> listWithRate(Date date, String search, Invoice.Type type, Long convertCurrencySid, Integer limit) {
        return listWithRate2(date, search, null, type, null, null, convertCurrencySid, limit);
    }

    /**
     * Rate-aware list for one product group. Unlike addWhere, this matches P.GROUP_SID exactly and
     * does not include child groups.
     */
    public List<ProductProperty> tableWithRate(Date date, Long groupSid, Long convertCurrencySid, Invoice.Type type) {
        return listWithRate2(date, null, groupSid, type, null, null, convertCurrencySid, null);
    }

    /**
     * Builds products with their latest rate, original rate, active discount, group, segment,
     * units and balance in one native query, then maps each row by column alias. Everything is
     * evaluated as of date, which also bounds which invoices count toward the balance. The appends
     * must stay in this order, because the last-rate subquery opened above is only closed further
     * down.
     */
    public List<ProductProperty> listWithRate(Date date, String searchQuery, Long groupSid, Invoice.Type type, List<Long> productSids, Long ignoreInvoiceId, Long convertCurrencySid, Integer limit) {
        org.hibernate.Session session = openCurrentSession();
        try {
            // qidirilayotgan search query ni alohida so zlarga ajratib oladi va qidiruv querysinining endiga qo shib ketadi
            List<ProductProperty> products = new ArrayList<>();

            Map<String, Object> values = new HashMap<>();
            StringBuilder sql = new StringBuilder();
            // The joined subqueries expose only prefixed aliases such as pr_, c_, ac_ and pd_,
            // which keeps them apart from the product's own sid and name columns that come from
            // P.*.
            sql.append("SELECT PR.*, PR_ORG.*, P.*, COALESCE(PI.QTY, 0) as qty, BU.SID AS BU_SID, BU.SYMBOL AS BU_SYMBOL, BU.NAME AS BU_NAME, AU.SID AS AU_SID, AU.SYMBOL AS AU_SYMBOL, AU.NAME AS AU_NAME, G.SID AS G_SID, G.NAME AS G_NAME,  S.SID AS S_SID, S.NAME AS S_NAME, PD.*  FROM T_PRODUCT AS P");


            // discount bor mahsulotlarni listga qo shish uchun maxsus join discounts
            sql.append(" LEFT JOIN (\n" +
                    "   SELECT DISTINCT ON (pd.product_sid) pd.sid as pd_sid, pd.product_sid as pd_product_sid, pd.fromdate as pd_fromdate, pd.todate as pd_todate, pd.discountpercentages as pd_percent\n" +
                    "   FROM t_product_discount pd\n" +
                    "   WHERE pd.fromdate<=:LASTRATEDATE and pd.todate>=:LASTRATEDATE and pd.status=:active \n" +
                    "   ORDER BY pd.product_sid, pd.fromdate DESC\n" +
                    ") as PD ON PD.pd_product_sid=P.SID ");


            // product_rate org
            sql.append(" LEFT JOIN (SELECT DISTINCT ON (PRE.PRODUCT_SID) C.SID AS C_SID_ORG,  C.CODE AS C_CODE_ORG, C.FRONT AS C_FRONT_ORG, AC.SID AS AC_SID_ORG,  AC.CODE AS AC_CODE_ORG, AC.FRONT AS AC_FRONT_ORG,  PRE.SID AS PR_SID_ORG, PRE.DATE AS PR_DATE_ORG, PRE.RATE AS PR_RATE_ORG, PRE.PRODUCT_SID AS PR_PRODUCT_SID_ORG \n" +
                    "  FROM T_PRODUCT_RATE AS PRE  LEFT JOIN T_CURRENCY AS C ON PRE.CURRENCY_SID =C.SID LEFT JOIN T_CURRENCY AS AC ON PRE.ALT_CURRENCY_SID =AC.SID WHERE PRE.DATE <=:LASTRATEDATE AND PRE.status!=:deleted  ORDER BY PRE.PRODUCT_SID, PRE.DATE DESC ) AS PR_ORG ON PR_ORG.PR_PRODUCT_SID_ORG = P.SID");


            // product_rate last
            sql.append(" LEFT JOIN (SELECT DISTINCT ON (PRE.PRODUCT_SID)\n" +
                    "    C.SID AS C_SID, C.CODE AS C_CODE, C.FRONT AS C_FRONT, AC.SID AS AC_SID, AC.CODE AS AC_CODE, AC.FRONT AS AC_FRONT,\n" +
                    "    PRE.SID AS PR_SID, PRE.DATE AS PR_DATE,\n" +
                    "    (CASE WHEN (:CONVERT_CURRENCY = 0 OR PRE.CURRENCY_SID = :CONVERT_CURRENCY) THEN PRE.RATE ELSE (CASE WHEN PRE.CURRENCY_SID = CR.FROM_CURRENCY_SID THEN PRE.RATE * CR.RATE ELSE ROUND(PRE.RATE / CR.RATE, 2) END) END) AS PR_RATE,\n" +
                    "    PRE.PRODUCT_SID AS PR_PRODUCT_SID\n" +
                    "FROM T_PRODUCT_RATE AS PRE\n" +
                    "LEFT JOIN T_CURRENCY AS C ON C.SID = (CASE WHEN :CONVERT_CURRENCY = 0 THEN PRE.CURRENCY_SID ELSE :CONVERT_CURRENCY END)\n" +
                    "LEFT JOIN T_CURRENCY AS AC ON AC.SID = (CASE WHEN (:CONVERT_CURRENCY = 0 OR :CONVERT_CURRENCY = PRE.CURRENCY_SID) THEN PRE.ALT_CURRENCY_SID ELSE PRE.CURRENCY_SID END)\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT CR.SID, CR.RATE, CR.FROM_CURRENCY_SID, CR.TO_CURRENCY_SID\n" +
                    "    FROM T_CURRENCY_RATE CR\n" +
                    "    ORDER BY CR.DATE DESC, CR.CREATED DESC\n" +
                    "LIMIT 1) CR ON ((CR.FROM_CURRENCY_SID = PRE.CURRENCY_SID AND CR.TO_CURRENCY_SID = :CONVERT_CURRENCY) OR (CR.TO_CURRENCY_SID = PRE.CURRENCY_SID AND CR.FROM_CURRENCY_SID = :CONVERT_CURRENCY))\n" +
                    "WHERE PRE.DATE <= :LASTRATEDATE AND PRE.STATUS != :deleted\n" +
                    "ORDER BY PRE.PRODUCT_SID, PRE.DATE DESC"
            );

            // date defaults to now. It is bound once as LASTRATEDATE and reused by the discount
            // subquery, both rate subqueries and the balance.
            if(date == null){
                date = new Date();
            }

            values.put("LASTRATEDATE", date);
            // A value of 0 means no conversion: the last rate keeps its own currency. Otherwise,
            // if the newest currency-rate row goes from the rate's currency to the target, the
            // rate is multiplied; if not, it is divided and rounded to 2 places. For example,
            // 120000 in currency B converted to A, with a row from A to B at 12000, gives 10.00.
            // The currency-rate subquery keeps only the single newest row before joining, so when
            // that row does not link the two currencies, the converted rate is null.
            values.put("CONVERT_CURRENCY", convertCurrencySid == null ? 0 : convertCurrencySid);
            // The discount subquery keeps only active discounts whose period contains date, one
            // per product, with the latest fromDate winning.
            values.put("active", EntityStatus.ACTIVE.ordinal());
            values.put("deleted", EntityStatus.DELETED.ordinal());

            // This closes the last-rate subquery. Through DISTINCT ON and the date-descending
            // order, it keeps each product's newest non-deleted rate dated on or before date. When
            // converting, C is the target currency and AC becomes the rate's original currency.
            sql.append(") AS PR ON PR.PR_PRODUCT_SID = P.SID");
            sql.append(" LEFT JOIN T_UNIT AS BU ON P.BASE_UNIT_SID = BU.SID");
            sql.append(" LEFT JOIN T_UNIT AS AU ON P.ALTERNATE_UNIT_SID = AU.SID");
            sql.append(" LEFT JOIN T_PRODUCT_GROUP AS G ON P.GROUP_SID = G.SID");
            sql.append(" LEFT JOIN T_SEGMENT AS S ON P.SEGMENT_SID = S.SID");

            // qoldiqni hisoblash uchun join hatisi
            sql.append(" LEFT JOIN (SELECT II.PRODUCT_SID, SUM(COALESCE(II.ACTION_TYPE*II.QTY))" +
                    " AS QTY FROM INVOICE_ITEM AS II LEFT JOIN INVOICE AS I ON II.INVOICE_ID=I.ID" +
                    " WHERE I.STATUS!=:STATUS AND II.STATUS!=:STATUS AND I.DATE<=:LASTRATEDATE");

            // The condition and its value are added together, so every named parameter in the text
            // has a value bound to it.
            if (ignoreInvoiceId != null) {
                sql.append(" AND I.ID!=:IGNOREID");
                values.put("IGNOREID", ignoreInvoiceId);
            }

            // The balance is the sum of ACTION_TYPE times QTY per product, over non-deleted
            // invoices and items dated on or before date. For example, action types 1 and -1 with
            // quantities 10 and 3 give 7. Products with no items get 0 through the COALESCE in the
            // select list.
            sql.append(" GROUP BY II.PRODUCT_SID)" +
                    " AS PI ON PI.PRODUCT_SID=P.SID WHERE 1=1 ");

            // STATUS holds the deleted ordinal and serves both the invoice test and the item test.
            values.put("STATUS", EntityStatus.DELETED.ordinal());

            // Each space-separated word becomes its own LIKE condition with its own parameter, so
            // all words must appear, in any order. For example, "red door" binds SEARCH0 as %red%
            // and SEARCH1 as %door%. Consecutive spaces produce empty words, whose %% pattern
            // matches every name.
            if (searchQuery != null && !searchQuery.isEmpty()) {
                String[] query = searchQuery.trim().split(" ");
                int index = 0;
                for (String s : query) {
                    sql.append(" AND LOWER(P.NAME) LIKE :SEARCH").append(index);
                    values.put("SEARCH" + index, "%" + s.toLowerCase() + "%");
                    index++;
                }
            }

            // Only a positive groupSid filters, and only on that exact group.
            if (groupSid != null && groupSid > 0) {
                sql.append(" AND P.GROUP_SID=:GROUPSID");
                values.put("GROUPSID", groupSid);
            }

            // For this invoice type, only products with a nonzero balance as of date are listed.
            if (type == Invoice.Type.RASXOD_KLIENT) {
                sql.append(" AND NOT PI.QTY IS NULL AND PI.QTY != 0 ");
            }

            // The status exclusion uses enum ordinals, so the order of the EntityStatus constants
            // matters to this query.
            sql.append(" AND NOT P.STATUS IN (").append(EntityStatus.DELETED.ordinal()).append(",").append(EntityStatus.PASSIVE.ordinal()).append(") ");

            // Ids are inlined rather than bound. Arrays.toString gives "[4, 9]", and cutting the
            // first and last character leaves "4, 9".
            if (productSids != null && !productSids.isEmpty()) {
                String strArrayList = Arrays.toString(productSids.toArray());
                strArrayList = strArrayList.substring(1, strArrayList.length() - 1);
                sql.append(" AND P.SID in (").append(strArrayList).append(") \n");
            }

            sql.append(" ORDER BY P.NAME ");

            // A null or 0 limit returns all rows. LIMIT comes after ORDER BY, so it keeps the
            // names that sort first.
            if (limit != null && limit != 0) {
                sql.append(" LIMIT ").append(limit);
            }

            // Every collected key is bound by name, so the keys in values must match the :names in
            // the text exactly.
            org.hibernate.Query q = session.createSQLQuery(sql.toString());
            if (!values.isEmpty()) {
                for (String key : values.keySet()) {
                    q.setParameter(key, values.get(key));
                }
            }

            // Rows come back as maps keyed by column alias. PostgreSQL folds unquoted aliases to
            // lowercase, which is why the lookups below use lowercase keys.
            q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> src = q.list();

            // Each nested object is built only when its sid column is non-null, so a join that
            // found nothing leaves that property null. The BigInteger casts expect the bigint ids
            // returned by the native query.
            src.forEach(objectMap -> {
                CurrencyProperty currencyProperty = null;
                if (objectMap.get("c_sid") != null) {
                    currencyProperty = new CurrencyProperty();
                    currencyProperty.setCode((String) objectMap.get("c_code"));
                    // getOrDefault supplies false only when the key is absent; a key present with
                    // a null value returns null, and the boolean cast would then fail on unboxing.
                    currencyProperty.setFront((boolean) objectMap.getOrDefault("c_front",false));
                    currencyProperty.setSid(((BigInteger) objectMap.get("c_sid")).longValue());
                }

                CurrencyProperty currencyOrgProperty = null;
                if (objectMap.get("c_sid_org") != null) {
                    currencyOrgProperty = new CurrencyProperty();
                    currencyOrgProperty.setSid(((BigInteger) objectMap.get("c_sid_org")).longValue());
                    currencyOrgProperty.setFront((boolean) objectMap.getOrDefault("c_front_org",false));
                    currencyOrgProperty.setCode((String) objectMap.get("c_code_org"));
                }

                CurrencyProperty altCurrencyProperty = null;
                if (objectMap.get("ac_sid") != null) {
                    altCurrencyProperty = new CurrencyProperty();
                    altCurrencyProperty.setCode((String) objectMap.get("ac_code"));
                    altCurrencyProperty.setFront((boolean)objectMap.getOrDefault("ac_front",false ));
                    altCurrencyProperty.setSid(((BigInteger) objectMap.get("ac_sid")).longValue());
                }

                CurrencyProperty altCurrencyOrgProperty = null;
                if (objectMap.get("ac_sid_org") != null) {
                    altCurrencyOrgProperty = new CurrencyProperty();
                    altCurrencyOrgProperty.setSid(((BigInteger) objectMap.get("ac_sid_org")).longValue());
                    altCurrencyOrgProperty.setCode((String) objectMap.get("ac_code_org"));
                    altCurrencyOrgProperty.setFront((boolean)objectMap.getOrDefault("ac_front_org",false ));
                }

                ProductRateProperty productRateProperty = null;
                // The last rate carries the possibly converted currency pair, while the original
                // rate below carries the currencies stored on the rate row.
                if (objectMap.get("pr_sid") != null) {
                    productRateProperty = new ProductRateProperty();
                    productRateProperty.setCurrency(currencyProperty);
                    productRateProperty.setAltCurrency(altCurrencyProperty);
                    productRateProperty.setSid(((BigInteger) objectMap.get("pr_sid")).longValue());
                    productRateProperty.setRate((BigDecimal) objectMap.get("pr_rate"));
                    productRateProperty.setDate((java.util.Date) objectMap.get("pr_date"));
                }

                ProductRateProperty productRateOrgProperty = null;
                if (objectMap.get("pr_sid_org") != null) {
                    productRateOrgProperty = new ProductRateProperty();
                    productRateOrgProperty.setCurrency(currencyOrgProperty);
                    productRateOrgProperty.setAltCurrency(altCurrencyOrgProperty);
                    productRateOrgProperty.setSid(((BigInteger) objectMap.get("pr_sid_org")).longValue());
                    productRateOrgProperty.setRate((BigDecimal) objectMap.get("pr_rate_org"));
                    productRateOrgProperty.setDate((java.util.Date) objectMap.get("pr_date_org"));
                }

                ProductGroupProperty productGroupProperty = null;
                if (objectMap.get("g_sid") != null) {
                    productGroupProperty = new ProductGroupProperty();
                    productGroupProperty.setSid(((BigInteger) objectMap.get("g_sid")).longValue());
                    productGroupProperty.setName((String) objectMap.get("g_name"));
                }

                SegmentProperty segmentProperty = null;
                if (objectMap.get("s_sid") != null) {
                    segmentProperty = new SegmentProperty();
                    segmentProperty.setSid(((BigInteger) objectMap.get("s_sid")).longValue());
                    segmentProperty.setName((String) objectMap.get("s_name"));
                }

                UnitProperty baseUnitProperty = null;
                if (objectMap.get("bu_sid") != null) {
                    baseUnitProperty = new UnitProperty();
                    baseUnitProperty.setSid(((BigInteger) objectMap.get("bu_sid")).longValue());
                    baseUnitProperty.setName((String) objectMap.get("bu_name"));
                    baseUnitProperty.setSymbol((String) objectMap.get("bu_symbol"));
                }

                UnitProperty alternateUnitProperty = null;
                if (objectMap.get("au_sid") != null) {
                    alternateUnitProperty = new UnitProperty();
                    alternateUnitProperty.setSid(((BigInteger) objectMap.get("au_sid")).longValue());
                    alternateUnitProperty.setName((String) objectMap.get("au_name"));
                    alternateUnitProperty.setSymbol((String) objectMap.get("au_symbol"));
                }

                ProductDiscountProperty discountProperty = null;
                if (objectMap.get("pd_sid") != null) {
                    discountProperty = new ProductDiscountProperty();
                    discountProperty.setSid(((BigInteger) objectMap.get("pd_sid")).longValue());
                    discountProperty.setFromDate((Date) objectMap.get("pd_fromdate"));
                    discountProperty.setToDate((Date) objectMap.get("pd_todate"));
                    discountProperty.setDiscountPercentages((BigDecimal) objectMap.get("pd_percent"));
                }

                // Rows without a product sid are skipped.
                if (objectMap.get("sid") != null) {
                    ProductProperty productProperty = new ProductProperty();
                    productProperty.setRate(productRateProperty);
                    productProperty.setRateOrg(productRateOrgProperty);
                    productProperty.setGroup(productGroupProperty);
                    productProperty.setSegment(segmentProperty);
                    productProperty.setBaseUnit(baseUnitProperty);
                    productProperty.setAlternateUnit(alternateUnitProperty);
                    productProperty.setDiscount(discountProperty);
                    productProperty.setQty((BigDecimal) objectMap.get("qty"));
                    productProperty.setName((String) objectMap.get("name"));
                    productProperty.setAlternateUnitVal((BigDecimal) objectMap.get("alternate_unit_val"));
                    productProperty.setBaseUnitVal((BigDecimal) objectMap.get("base_unit_val"));
                    // String.valueOf turns a null column into the text "null", whereas
                    // mapToProductProperty passes null through.
                    productProperty.setAccessToReturnProduct(String.valueOf(objectMap.get("access_to_return_product")));
                    productProperty.setSid(((BigInteger) objectMap.get("sid")).longValue());
                    productProperty.setCreated((java.util.Date) objectMap.get("created"));
                    productProperty.setUpdated((java.util.Date) objectMap.get("updated"));

                    products.add(productProperty);
                }
            });
            return products;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new ArrayList<>();
    }

    /**
     * Builds the same product view as the eight-argument listWithRate from four smaller queries in
     * one session. Products with their balance come first; then the latest rate and the original
     * rate are read for just those product ids, and active discounts for all products. The results
     * are joined in memory by product sid and mapped to properties. A failure is reported to the
     * API and produces a new empty list.
     */
    public List<ProductProperty> listWithRate2(Date date,String searchQuery, Long groupSid, Invoice.Type type, List<Long> productSids, Long ignoreInvoiceId, Long convertCurrencySid, Integer limit) {
        Session session = openCurrentSession();

        // The timings below are printed to standard output only and do not affect the result.
        long startTime = System.currentTimeMillis();
        try {
            if (date == null) {
                date = new Date();
            }

            long productsStar = System.currentTimeMillis();
            List<Map<String, Object>> products = getProducts(session, date, searchQuery, groupSid, type, productSids, ignoreInvoiceId, limit);
            long productsEnd = System.currentTimeMillis();
            // Returning here skips the three follow-up queries. Collections.emptyList is
            // immutable, so callers must not add to this result.
            if (products.isEmpty()) {
                System.out.println("productsEnd-productsStar = " + (productsEnd - productsStar));
                return Collections.emptyList();
            }

            // These ids drive the IN filters of both rate queries, so only rates of the listed
            // products are read.
            List<Long> productIds = products.stream()
                    .map(item -> MapUtils.getLong(item, "sid", null))
                    .collect(Collectors.toList());

            long ratesStart = System.currentTimeMillis();
            List<Map<String, Object>> rates = getProductRates(session, date, convertCurrencySid, productIds);
            long ratesEnd = System.currentTimeMillis();


            // Discounts are read for every product, not only the listed ones; entries for other
            // products are simply never looked up.
            List<Map<String, Object>> discounts = getProductDiscounts(session, date);
            long discountsEnd = System.currentTimeMillis();

            List<Map<String, Object>> productOrgRates = getProductOrgRates(session, date, convertCurrencySid, productIds);
            long productOrgRatesEnd = System.currentTimeMillis();

            // Collectors.toMap throws on a duplicate key. Each query uses DISTINCT ON per product,
            // so each product sid appears at most once in each list.
            Map<Long, Map<String, Object>> rateMap = rates.stream()
                    .collect(Collectors.toMap(rate -> ((BigInteger) rate.get("pr_product_sid")).longValue(), rate -> rate));

            Map<Long, Map<String, Object>> discountMap = discounts.stream()
                    .collect(Collectors.toMap(discount -> ((BigInteger) discount.get("pd_product_sid")).longValue(), discount -> discount));

            Map<Long, Map<String, Object>> productOrgRateMap = productOrgRates.stream()
                    .collect(Collectors.toMap(rateOrg -> ((BigInteger) rateOrg.get("pr_product_sid_org")).longValue(), rateOrg -> rateOrg));

            // peek changes each product map in place, copying in the rate, discount and
            // original-rate columns. Those three alias sets are disjoint from one another, so none
            // of the putAll calls overwrites another's values.
            List<Map<String, Object>> filteredProducts = products.stream()
                    .peek(product -> {
                        Long productId = ((BigInteger)product.get("sid")).longValue();
                        if (rateMap.containsKey(productId)) {
                            product.putAll(rateMap.get(productId));
                        }
                        if (discountMap.containsKey(productId)) {
                            product.putAll(discountMap.get(productId));
                        }
                        if (productOrgRateMap.containsKey(productId)) {
                            product.putAll(productOrgRateMap.get(productId));
                        }
                    })
                    .filter(product -> type != Invoice.Type.RASXOD_KLIENT || product.get("qty") != null)
                    .collect(Collectors.toList());

            System.out.println("product and inventory execution time = " + (productsEnd - productsStar) + "ms");
            System.out.println("rates execution time = " + (ratesEnd - ratesStart) + "ms");
            System.out.println("discountsEnd execution time = " + (discountsEnd - ratesEnd) + "ms");
            System.out.println("productOrgRates execution time = " + (productOrgRatesEnd - discountsEnd) + "ms");
            long endTime = System.currentTimeMillis();
            System.out.println("all execution time = " + (endTime-startTime));


            return mapToProductProperty(filteredProducts);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error report carries the current dealer name and terminal code taken from
            // AppManager.
            GlobalExceptionHandler.sendErrorToApi(ex, AppManager.getInstance().getDealer().getName(), AppManager.getInstance().getTerminal().getCode());
        } finally {
            closeCurrentSession();
        }
        return new ArrayList<>();
    }

    /**
     * Returns product rows with units, group, segment and balance as of date, ordered by name. The
     * inventory CTE sums ACTION_TYPE times QTY per product over invoices dated on or before date,
     * limited to productSids when given. Each named parameter appended here is bound further down
     * under a matching if test, so adding one needs both edits.
     */
    private List<Map<String, Object>> getProducts(Session session, Date date, String searchQuery, Long groupSid, Invoice.Type type, List<Long> productSids, Long ignoreInvoiceId, Integer limit) {
        StringBuilder sql = new StringBuilder("WITH inventory AS ( ")
                .append("    SELECT II.PRODUCT_SID, SUM(II.ACTION_TYPE * II.QTY) AS QTY ")
                .append("    FROM INVOICE_ITEM II ")
                .append("    LEFT JOIN INVOICE I ON II.INVOICE_ID = I.ID ")
                .append("    WHERE II.STATUS != 2 ")
                .append("    AND I.STATUS != 2 ")
                .append("    AND I.DATE <= CAST(:LASTRATEDATE AS TIMESTAMP)")
                .append(" ");

        // Only the marker is appended here; IGNOREID is bound after the query is created.
        if (ignoreInvoiceId != null) {
            sql.append(" AND I.ID != :IGNOREID");
        }

        // Ids are inlined as "1, 2, 3" once the brackets from Arrays.toString are cut, so the CTE
        // sums items of those products only.
        if(productSids != null && !productSids.isEmpty()) {
            String strArrayList = Arrays.toString(productSids.toArray());
            strArrayList = strArrayList.substring(1,strArrayList.length()-1);
            sql.append(" AND II.PRODUCT_SID IN ( ").append(strArrayList).append(") \n");
        }

        sql.append("    GROUP BY II.PRODUCT_SID ")
                .append(") ")
                .append("SELECT P.*, BU.SID AS BU_SID, BU.NAME AS BU_NAME, BU.SYMBOL AS BU_SYMBOL, ")
                .append("       AU.SID AS AU_SID, AU.NAME AS AU_NAME, AU.SYMBOL AS AU_SYMBOL, ")
                .append("       G.SID AS G_SID, G.NAME AS G_NAME, ")
                .append("       S.SID AS S_SID, S.NAME AS S_NAME, ")
                .append("       COALESCE(INV.QTY, 0) AS QTY ")
                .append("FROM T_PRODUCT P ")
                .append("LEFT JOIN T_UNIT BU ON P.BASE_UNIT_SID = BU.SID ")
                .append("LEFT JOIN T_UNIT AU ON P.ALTERNATE_UNIT_SID = AU.SID ")
                .append("LEFT JOIN T_PRODUCT_GROUP G ON P.GROUP_SID = G.SID ")
                .append("LEFT JOIN T_SEGMENT S ON P.SEGMENT_SID = S.SID ")
                .append("LEFT JOIN inventory INV ON INV.PRODUCT_SID = P.SID ")
                .append("WHERE P.STATUS NOT IN (2,3) ");

        // Each lowercased word must have a positive POSITION in the lowercased name, so every word
        // must appear as a plain substring. Unlike LIKE, % and _ in a word carry no special
        // meaning. The index here matches the one used when binding.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            String[] queryWords = searchQuery.trim().split(" ");
            int index = 0;
            for (String word : queryWords) {
                sql.append(" AND POSITION(:WORD").append(index).append(" IN lower(p.name)) > 0 ");
                index++;
            }
        }

        if (groupSid != null && groupSid > 0) {
            sql.append(" AND P.GROUP_SID = :GROUPSID");
        }

        // The same inlined id list as in the CTE, applied to the products themselves.
        if(productSids != null && !productSids.isEmpty()) {
            String strArrayList = Arrays.toString(productSids.toArray());
            strArrayList = strArrayList.substring(1,strArrayList.length()-1);
            sql.append(" AND P.SID IN ( ").append(strArrayList).append(") \n");
        }

        // Products with a zero or missing balance are excluded for this invoice type.
        if (type == Invoice.Type.RASXOD_KLIENT) {
            sql.append(" AND INV.qty is not null AND INV.qty <> 0 ");
        }

        sql.append(" ORDER BY P.NAME ");

        // Only a positive limit is applied here, whereas the single-query listWithRate accepts any
        // nonzero value.
        if (limit != null && limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }

        // LASTRATEDATE is the only parameter that is always present, and the CAST in the SQL turns
        // it into a timestamp.
        Query query = session.createSQLQuery(sql.toString())
                .setParameter("LASTRATEDATE", date);

        // search words are bound as parameters in the same order they were appended
        if (searchQuery != null && !searchQuery.isEmpty()) {
            // Splitting again with the same trim and single-space split reproduces the words and
            // indexes used when the text was built.
            String[] queryWords = searchQuery.trim().split(" ");
            for (int i = 0; i < queryWords.length; i++) {
                query.setParameter("WORD" + i, queryWords[i].toLowerCase());
            }
        }

        if (groupSid != null && groupSid > 0) {
            query.setParameter("GROUPSID", groupSid);
        }

        if (ignoreInvoiceId != null) {
            query.setParameter("IGNOREID", ignoreInvoiceId);
        }

        query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.list();
    }

    /**
     * Returns, for each product in productIds, its newest non-deleted rate dated on or before
     * date, with rate and currencies converted to convertCurrencySid as in listWithRate. A null
     * convertCurrencySid is sent as 0, meaning no conversion. For example, a rate of 5 in currency
     * A, with the newest row going from A to B at 3, gives 15 in B. A null or empty id list reads
     * rates for all products.
     */
    private List<Map<String, Object>> getProductRates(Session session, Date date, Long convertCurrencySid, List<Long> productIds) {
        String sql = "SELECT DISTINCT ON (PRE.PRODUCT_SID) \n" +
                "    PRE.SID AS PR_SID, PRE.DATE AS PR_DATE, \n" +
                "    CASE \n" +
                "        WHEN (:CONVERT_CURRENCY = 0 OR PRE.CURRENCY_SID = :CONVERT_CURRENCY) THEN PRE.RATE \n" +
                "        ELSE \n" +
                "            (CASE \n" +
                "                WHEN PRE.CURRENCY_SID = CR.FROM_CURRENCY_SID THEN PRE.RATE * CR.RATE \n" +
                "                ELSE ROUND(PRE.RATE / CR.RATE, 2) \n" +
                "            END) \n" +
                "    END AS PR_RATE, \n" +
                "    PRE.PRODUCT_SID AS PR_PRODUCT_SID, \n" +
                "    C.SID AS C_SID, C.CODE AS C_CODE, C.FRONT AS C_FRONT, \n" +
                "    AC.SID AS AC_SID, AC.CODE AS AC_CODE, AC.FRONT AS AC_FRONT \n" +
                "FROM T_PRODUCT_RATE PRE \n" +
                "LEFT JOIN T_CURRENCY C ON \n" +
                "    C.SID = (CASE WHEN :CONVERT_CURRENCY = 0 THEN PRE.CURRENCY_SID ELSE :CONVERT_CURRENCY END)  \n" +
                "LEFT JOIN T_CURRENCY AC ON \n" +
                "    AC.SID = (CASE WHEN (:CONVERT_CURRENCY = 0 OR :CONVERT_CURRENCY = PRE.CURRENCY_SID) \n" +
                "                   THEN PRE.ALT_CURRENCY_SID \n" +
                "                   ELSE PRE.CURRENCY_SID END)  \n" +
                "LEFT JOIN (\n" +
                "    SELECT CR.SID, CR.RATE, CR.FROM_CURRENCY_SID, CR.TO_CURRENCY_SID \n" +
                "    FROM T_CURRENCY_RATE CR \n" +
                "    ORDER BY CR.DATE DESC, CR.CREATED DESC \n" +
                "    LIMIT 1\n" +
                ") CR ON \n" +
                "    ((CR.FROM_CURRENCY_SID = PRE.CURRENCY_SID AND CR.TO_CURRENCY_SID = :CONVERT_CURRENCY) \n" +
                "    OR (CR.TO_CURRENCY_SID = PRE.CURRENCY_SID AND CR.FROM_CURRENCY_SID = :CONVERT_CURRENCY)) \n" +
                "WHERE PRE.DATE <= CAST(:LASTRATEDATE AS TIMESTAMP) \n" +
                "AND PRE.STATUS != :deleted \n";

        // The ids are inlined into the text: Arrays.toString on [3, 8] gives "[3, 8]", and the
        // substring drops the brackets.
        if(productIds != null && !productIds.isEmpty()) {
            String strArrayList = Arrays.toString(productIds.toArray());
            strArrayList = strArrayList.substring(1,strArrayList.length()-1);
            sql +=  "AND PRE.PRODUCT_SID IN ( " + strArrayList + ") \n";
        }

        // DISTINCT ON keeps the first row per product in this order, which is the row with the
        // latest date.
        sql += " ORDER BY PRE.PRODUCT_SID, PRE.DATE DESC";

        Query query = session.createSQLQuery(sql)
                .setParameter("LASTRATEDATE",date)
                .setParameter("CONVERT_CURRENCY", convertCurrencySid == null ? 0 : convertCurrencySid.longValue())
                .setParameter("deleted", EntityStatus.DELETED.ordinal())
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.list();

    }

    /**
     * Returns each product's active discount whose period contains date, one row per product with
     * the latest fromDate, for every product in the table.
     */
    private List<Map<String, Object>> getProductDiscounts(org.hibernate.Session session, Date date) {
        String sql = "SELECT DISTINCT ON (PD.PRODUCT_SID) PD.SID AS PD_SID, PD.PRODUCT_SID AS PD_PRODUCT_SID, " +
                " PD.FROMDATE AS PD_FROMDATE, PD.TODATE AS PD_TODATE, PD.DISCOUNTPERCENTAGES AS PD_PERCENT " +
                " FROM T_PRODUCT_DISCOUNT PD " +
                " WHERE PD.FROMDATE <= CAST(:LASTRATEDATE AS TIMESTAMP) AND PD.TODATE >= CAST(:LASTRATEDATE AS TIMESTAMP) " +
                " AND PD.STATUS = :active " +
                " ORDER BY PD.PRODUCT_SID, PD.FROMDATE DESC";

        Query query = session.createSQLQuery(sql)
                .setParameter("LASTRATEDATE", date)
                .setParameter("active", EntityStatus.ACTIVE.ordinal())
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.list();
    }

    /**
     * Returns each product's newest non-deleted rate on or before date in its stored currencies,
     * without conversion. The *_org aliases let it sit beside the converted rate in the same map.
     * The currency-rate join can repeat a rate row, but DISTINCT ON still leaves one row per
     * product.
     */
    private List<Map<String, Object>> getProductOrgRates(org.hibernate.Session session, Date date, Long convertCurrencySid, List<Long> productIds) {
        String sql = "SELECT DISTINCT ON (PRE.PRODUCT_SID) " +
                " PRE.SID AS PR_SID_ORG, PRE.DATE AS PR_DATE_ORG, PRE.RATE AS PR_RATE_ORG, " +
                " PRE.PRODUCT_SID AS PR_PRODUCT_SID_ORG, " +
                " C.SID AS C_SID_ORG, C.CODE AS C_CODE_ORG, C.FRONT AS C_FRONT_ORG, " +
                " AC.SID AS AC_SID_ORG, AC.CODE AS AC_CODE_ORG, AC.FRONT AS AC_FRONT_ORG " +
                " FROM T_PRODUCT_RATE PRE " +
                " LEFT JOIN T_CURRENCY C ON PRE.CURRENCY_SID = C.SID " +
                " LEFT JOIN T_CURRENCY AC ON PRE.ALT_CURRENCY_SID = AC.SID " +
                " LEFT JOIN T_CURRENCY_RATE CR ON CR.FROM_CURRENCY_SID = PRE.CURRENCY_SID " +
                " WHERE PRE.DATE <= :LASTRATEDATE AND PRE.STATUS != 2 ";

        if(productIds != null && !productIds.isEmpty()) {
            String strArrayList = Arrays.toString(productIds.toArray());
            strArrayList = strArrayList.substring(1,strArrayList.length()-1);
            sql +=  "AND PRE.PRODUCT_SID IN ( " + strArrayList + ") \n";
        }

        sql += " ORDER BY PRE.PRODUCT_SID, PRE.DATE DESC";


        Query query = session.createSQLQuery(sql)
                .setParameter("LASTRATEDATE", date)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.list();
    }

    /**
     * Turns merged row maps into ProductProperty objects, building each nested unit, group,
     * segment, discount, currency and rate only when its sid key is non-null. MapUtils.getLong
     * converts the BigInteger ids from the queries. getBoolean returns null for a missing flag, so
     * front may be null here. Rows without a product sid are skipped.
     */
    private List<ProductProperty> mapToProductProperty(List<Map<String, Object>> src) {
        List<ProductProperty> products = new ArrayList<>();

        src.forEach(objectMap -> {
            UnitProperty baseUnit = null;
            if (objectMap.get("bu_sid") != null) {
                baseUnit = new UnitProperty();
                baseUnit.setSid(MapUtils.getLong(objectMap, "bu_sid", null));
                baseUnit.setName(MapUtils.getString(objectMap, "bu_name", null));
                baseUnit.setSymbol(MapUtils.getString(objectMap, "bu_symbol", null));
            }

            UnitProperty alternateUnit = null;
            if (objectMap.get("au_sid") != null) {
                alternateUnit = new UnitProperty();
                alternateUnit.setSid(MapUtils.getLong(objectMap, "au_sid", null));
                alternateUnit.setName(MapUtils.getString(objectMap, "au_name", null));
                alternateUnit.setSymbol(MapUtils.getString(objectMap, "au_symbol", null));
            }

            ProductGroupProperty productGroup = null;
            if (objectMap.get("g_sid") != null) {
                productGroup = new ProductGroupProperty();
                productGroup.setSid(MapUtils.getLong(objectMap, "g_sid", null));
                productGroup.setName(MapUtils.getString(objectMap, "g_name", null));
            }

            SegmentProperty segment = null;
            if (objectMap.get("s_sid") != null) {
                segment = new SegmentProperty();
                segment.setSid(MapUtils.getLong(objectMap, "s_sid", null));
                segment.setName(MapUtils.getString(objectMap, "s_name", null));
            }

            ProductDiscountProperty discount = null;
            if (objectMap.get("pd_sid") != null) {
                discount = new ProductDiscountProperty();
                discount.setSid(MapUtils.getLong(objectMap, "pd_sid", null));
                discount.setFromDate((Date) MapUtils.getObject(objectMap, "pd_fromdate", null));
                discount.setToDate((Date) MapUtils.getObject(objectMap, "pd_todate", null));
                discount.setDiscountPercentages((BigDecimal) MapUtils.getObject(objectMap, "pd_percent", null));
            }

            CurrencyProperty currency = null;
            if (objectMap.get("c_sid") != null) {
                currency = new CurrencyProperty();
                currency.setSid(MapUtils.getLong(objectMap, "c_sid", null));
                currency.setCode(MapUtils.getString(objectMap, "c_code", null));
                currency.setFront(MapUtils.getBoolean(objectMap, "c_front", null));
            }

            CurrencyProperty altCurrency = null;
            if (objectMap.get("ac_sid") != null) {
                altCurrency = new CurrencyProperty();
                altCurrency.setSid(MapUtils.getLong(objectMap, "ac_sid", null));
                altCurrency.setCode(MapUtils.getString(objectMap, "ac_code", null));
                altCurrency.setFront(MapUtils.getBoolean(objectMap, "ac_front", null));
            }

            ProductRateProperty productRate = null;
            if (objectMap.get("pr_sid") != null) {
                productRate = new ProductRateProperty();
                productRate.setSid(MapUtils.getLong(objectMap, "pr_sid", null));
                productRate.setRate((BigDecimal) MapUtils.getObject(objectMap, "pr_rate", null));
                productRate.setDate((java.util.Date) MapUtils.getObject(objectMap, "pr_date", null));
                productRate.setCurrency(currency);
                productRate.setAltCurrency(altCurrency);
            }

            CurrencyProperty orgCurrency = null;
            if (objectMap.get("c_sid_org") != null) {
                orgCurrency = new CurrencyProperty();
                orgCurrency.setSid(MapUtils.getLong(objectMap, "c_sid_org", null));
                orgCurrency.setCode(MapUtils.getString(objectMap, "c_code_org", null));
                orgCurrency.setFront(MapUtils.getBoolean(objectMap, "c_front_org", null));
            }

            CurrencyProperty orgAltCurrency = null;
            if (objectMap.get("ac_sid_org") != null) {
                orgAltCurrency = new CurrencyProperty();
                orgAltCurrency.setSid(MapUtils.getLong(objectMap, "ac_sid_org", null));
                orgAltCurrency.setCode(MapUtils.getString(objectMap, "ac_code_org", null));
                orgAltCurrency.setFront(MapUtils.getBoolean(objectMap, "ac_front_org", null));
            }

            // The original rate takes the unconverted currencies from the *_org columns, while the
            // rate above takes the possibly converted pair.
            ProductRateProperty productRateOrg = null;
            if (objectMap.get("pr_sid_org") != null) {
                productRateOrg = new ProductRateProperty();
                productRateOrg.setSid(MapUtils.getLong(objectMap, "pr_sid_org", null));
                productRateOrg.setRate((BigDecimal) MapUtils.getObject(objectMap, "pr_rate_org", null));
                productRateOrg.setDate((java.util.Date) MapUtils.getObject(objectMap, "pr_date_org", null));
                productRateOrg.setCurrency(orgCurrency);
                productRateOrg.setAltCurrency(orgAltCurrency);
            }

            if (objectMap.get("sid") != null) {
                ProductProperty productProperty = new ProductProperty();
                productProperty.setSid(MapUtils.getLong(objectMap, "sid", null));
                productProperty.setName(MapUtils.getString(objectMap, "name", null));
                productProperty.setQty((BigDecimal) MapUtils.getObject(objectMap, "qty", null));
                productProperty.setCreated((java.util.Date) MapUtils.getObject(objectMap, "created", null));
                productProperty.setUpdated((java.util.Date) MapUtils.getObject(objectMap, "updated", null));
                productProperty.setBaseUnitVal((BigDecimal) MapUtils.getObject(objectMap, "base_unit_val", null));
                productProperty.setAlternateUnitVal((BigDecimal) MapUtils.getObject(objectMap, "alternate_unit_val", null));
                // Unlike in the single-query listWithRate, a null column stays null here.
                productProperty.setAccessToReturnProduct(MapUtils.getString(objectMap, "access_to_return_product", null));

                productProperty.setBaseUnit(baseUnit);
                productProperty.setAlternateUnit(alternateUnit);
                productProperty.setGroup(productGroup);
                productProperty.setSegment(segment);
                productProperty.setDiscount(discount);
                productProperty.setRate(productRate);
                productProperty.setRateOrg(productRateOrg);

                products.add(productProperty);
            }
        });

        return products;
    }



    /**
     * Loads the product entity by sid inside a transactional session and converts it before the
     * finally block closes that session. A failure returns an empty ProductProperty.
     */
    public ProductProperty getProduct(Long sid) {
        openCurrentSessionwithTransaction();

        try {
            Tproduct product = productDao.get(Tproduct.class, sid);
            ProductProperty property = ProductProperty.newInstance(product, true, true);
            return property;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return new ProductProperty();
    }

    /**
     * Same as getProduct(Long), but calls the four-argument newInstance with all flags set to
     * true.
     */
    public ProductProperty getProduct(Long sid, Boolean withLastRate) {
        openCurrentSessionwithTransaction();

        try {
            Tproduct product = productDao.get(Tproduct.class, sid);
            return ProductProperty.newInstance(product, true, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return new ProductProperty();
    }

    /**
     * Reads the active price discount that covers date for a product and wraps it in a
     * PriceDiscountProperty; on failure an empty property is returned. productSid and date go into
     * the query as given, without the default date that getPriceDiscountE applies.
     */
    public PriceDiscountProperty getPriceDiscount(Long productSid, Date date) {
        openCurrentSession();

        try {
            TpriceDiscount discount = priceDiscountDao.get("from TpriceDiscount where product.sid=? and fromDate<=? and toDate>=? and status=?", productSid, date, date, EntityStatus.ACTIVE);
            PriceDiscountProperty property = PriceDiscountProperty.newInstance(discount, false);
            return property;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new PriceDiscountProperty();
    }

    /**
     * Returns the given product group's sid and the sids of all groups below it. It walks
     * parent_sid links with a recursive query whose anchor row is the group itself. For example,
     * group 5 with children 7 and 8 and grandchild 9 gives 5, 7, 8 and 9. It opens no session of
     * its own; in this class it runs through addWhere, inside the session opened by list or total.
     */
    private List<Long> getChilds(Long sid) {

        StringBuffer sql = new StringBuffer();
        sql.append("WITH RECURSIVE r(sid, parent_sid, name, level) AS (\n" +
                "   SELECT sid, parent_sid, name, 1 AS level\n" +
                "   FROM t_product_group\n" +
                "   WHERE sid = ?\n" +
                "\n" +
                "   UNION ALL\n" +
                "\n" +
                "   SELECT t_product_group.sid, t_product_group.parent_sid, t_product_group.name, r.level + 1 AS level\n" +
                "   FROM t_product_group\n" +
                "      JOIN r ON t_product_group.parent_sid = r.sid\n" +
                ")\n" +
                "\n" +
                "SELECT sid FROM r");

        // The single ? marker is bound to sid; a sid with no group row yields an empty list.
        List<Long> result = productGroupDao.findSQL(sql.toString(), sid);
        return result;
    }

    /**
     * Stores one product's quantity in the JSON array held in cvalue of the dealer-setting row for
     * settingType. The array is rebuilt: any element for this sid is dropped, other products keep
     * one element each with their highest qty, and a new sid/qty object is appended at the end.
     * Runs in a transactional session; failures are only logged.
     */
    public void saveProductSetting(long sid, BigDecimal newQty, Enum settingType) {

        openCurrentSessionwithTransaction();

        // Example: with cvalue [{"sid":1,"qty":5},{"sid":2,"qty":3}], saving sid 1 with 8 gives
        // [{"sid":2,"qty":3},{"sid":1,"qty":8}]. COALESCE turns an empty aggregate into [], so the
        // new object can still be appended with ||.
        String sql = "UPDATE\n" +
                "   t_dealer_setting\n" +
                "SET\n" +
                "   cvalue=(\n" +
                "       SELECT\n" +
                "           COALESCE(jsonb_agg(k), CAST('[]' AS jsonb))||jsonb_build_object('sid', ?, 'qty', ?)\n" +
                "       FROM (\n" +
                "           SELECT\n" +
                "               DISTINCT ON(t.sid)\n" +
                "               t.sid,\n" +
                "               t.qty\n" +
                "           FROM (\n" +
                "               SELECT\n" +
                "                   CAST(jsonb_array_elements(cvalue)->>'sid' AS bigint) AS sid,\n" +
                "                   CAST(jsonb_array_elements(cvalue)->>'qty' AS numeric) AS qty\n" +
                "           ) t\n" +
                "           WHERE\n" +
                "               t.sid!=?\n" +
                "           ORDER BY\n" +
                "               t.sid, t.qty DESC\n" +
                "       ) k\n" +
                "   )\n" +
                "WHERE\n" +
                "   setting_type=?";

        try {
            // Positional values follow marker order: the new sid, the new qty, the sid to drop,
            // then the setting type by enum name.
            productDao.executeSql(sql, sid, newQty, sid, settingType.name());
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }


}
