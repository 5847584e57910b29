/*
 * Manages dealer client records and reports on them. Insert, edit and delete convert or load a
 * client, stamp user, status, sync flags and time, and write it inside a transaction from
 * BaseService. The query methods run HQL or native SQL in a read session that is opened at the
 * start and closed in a finally block. The balance reports all add the same parts: the opening
 * balance, signed invoice item amounts, payments received and payments sent. The per-currency
 * reports build one SQL column per currency sid from a currency list, so the column names change
 * with the configured currencies. Most failures are logged and turned into a fallback value rather
 * than thrown.
 */
package uz.akfadealer.desktop.app.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.Parser;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Uses dealerClientDao, dealerUserDao, dealerSettingDao and the open/close session methods. None
 * of these are declared here, so they come from BaseService. Each public data method pairs one
 * open call with one close call in a finally block, so sessions are not nested across methods.
 */
public class DealerClientService extends BaseService {

    /**
     * Logger for failures that the methods catch and report through StringConfig message keys
     * instead of rethrowing.
     */
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * Supplies the currency list that clientWithDiscountBalance and clientRating use to decide
     * which AMOUNT_<sid> and BALANCE_<sid> columns to generate.
     */
    private CurrencyService currencyService = new CurrencyService();

    /**
     * Saves a new client built from the property and returns the generated key. It returns null
     * when conversion, the user lookup or the save throws; the error is only logged. The
     * transaction is closed in finally on both paths.
     */
    public Long insert(DealerClientProperty item) {
        openCurrentSessionwithTransaction();
        Long result = null;
        try {
            DealerClient entity = item.toEntity();
            // With no logged-in user the created-user field is left as toEntity produced it, so
            // records saved without a login have no creator stamped here.
            if (AppManager.getInstance().getLoggedUser() != null)
                entity.setCreatedUser(this.dealerUserDao.get(DealerUser.class, AppManager.getInstance().getLoggedUser().getId()));

            // A PASSIVE status is kept so a deactivated client stays deactivated. Every other
            // status, including that of a brand-new record, becomes UPDATED.
            if (entity.getStatus() != EntityStatus.PASSIVE)
                entity.setStatus(EntityStatus.UPDATED);
            // Both sync flags are cleared and the updated time is set to now, so the saved row
            // reads as changed and not yet synced.
            entity.setSynced(false);
            entity.setHasSynced(false);
            entity.setUpdated(new Date());

            // The DAO returns the identifier as a general serializable value; the cast to Long
            // assumes the entity key is a Long.
            result = (Long) dealerClientDao.save(entity);
        } catch (Exception ex) {
            // The exception is only logged, so the caller sees null as the sign of failure.
            log.print(StringConfig.getValue("err.db.insert") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return result;
    }

    /**
     * Overwrites an existing client from the property, using the same status and sync rules as
     * insert but stamping the updating user. It returns true after update, or false when anything
     * in the try throws. The finally still closes the transaction after the return value is fixed.
     */
    public boolean edit(DealerClientProperty item) {
        openCurrentSessionwithTransaction();
        try {
            DealerClient entity = item.toEntity();
            if (AppManager.getInstance().getLoggedUser() != null)
                entity.setUpdatedUser(this.dealerUserDao.get(DealerUser.class, AppManager.getInstance().getLoggedUser().getId()));

            if (entity.getStatus() != EntityStatus.PASSIVE)
                entity.setStatus(EntityStatus.UPDATED);
            entity.setSynced(false);
            entity.setHasSynced(false);
            entity.setUpdated(new Date());
            // update takes the detached entity from toEntity, so the property must carry the id of
            // an existing row for this to change that row.
            dealerClientDao.update(entity);
            return true;
        } catch (Exception ex) {
            // Failures are logged under the edit message key and reported to the caller only
            // through the false return.
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
            return false;
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Soft delete: the row stays in the table with status DELETED and cleared sync flags. Every
     * query in this class filters DELETED out. An unknown id does nothing, and errors are only
     * logged, so the caller gets no signal either way.
     */
    public void delete(long id) {
        openCurrentSessionwithTransaction();
        try {
            DealerClient entity = dealerClientDao.get(DealerClient.class, id);
            // get returns null for a missing id, which this guard turns into a silent no-op.
            if (entity != null) {
                entity.setStatus(EntityStatus.DELETED);
                entity.setSynced(false);
                entity.setHasSynced(false);
                dealerClientDao.update(entity);
            }

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.delete") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Returns three counts for one client: non-deleted invoices, receipts sent to it, and receipts
     * sent from it. Callers use them to decide whether the client may be deleted or have its
     * account type changed. The grouped left joins give one row per existing client. A missing
     * client, or any error, yields {0, 0, 0}.
     */
    public long[] checkForDeleteOrChangeAccountType(DealerClientProperty client) {
        openCurrentSession();
        try {
            StringBuilder sql = new StringBuilder();

            // Each left-joined subquery groups a table by one client column, so the outer row has
            // at most one count per kind. The count is NULL when the client has no such documents;
            // turning NULL into a number is left to Parser.clientCheckForHasInvoice.
            sql.append("select ic.invoiceCount, tpr.toPaymentCount, fpr.fromPaymentCount ")
                    .append("from dealer_client dc ")
                    .append("left join (select client_id as ic_id, count(id) as invoiceCount ")
                    .append("from invoice where status!=:deleted group by client_id) ic on ic.ic_id=dc.id ")
                    .append("left join (select to_client_id as ic_id, count(id) as toPaymentCount ")
                    .append("from payment_receipt where status!=:deleted group by to_client_id) tpr on tpr.ic_id=dc.id ")
                    .append("left join (select from_client_id as ic_id, count(id) as fromPaymentCount ")
                    .append("from payment_receipt where status!=:deleted group by from_client_id) fpr on fpr.ic_id=dc.id ")
                    .append("where dc.id=:clientId");

            Map<String, Object> values = new HashMap<>();
            // Native SQL compares the integer status column, so the enum is bound by ordinal,
            // unlike the HQL queries that bind the enum itself.
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("clientId", client.getId());

            List entities = this.dealerClientDao.findSQL(sql.toString(), values);
            // Only the first row is read; because dc.id is fixed, there is at most one.
            if (entities.size() > 0)
                return Parser.clientCheckForHasInvoice((Map) entities.get(0));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        // Reached when the client row does not exist or an exception was printed.
        return new long[]{0, 0, 0};
    }

    /**
     * Exact, case-insensitive, whitespace-trimmed match on printableName among non-deleted
     * clients. For example " Ali " is bound as "ali" and compared with trim(lower(printableName)).
     */
    public List<DealerClientProperty> find(String printableName) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            // The "1=0" seed makes the filter false unless a name condition is ORed in. A null,
            // empty or blank name therefore returns an empty list instead of every client.
            String hql = "1=0";
            List<Object> param = new ArrayList<>();
            if (!StringUtil.hasNullEmptySpace(printableName)) {
                hql = hql + " or trim(lower(d.printableName)) = ?";
                param.add(printableName.toLowerCase().trim());
            }
            // The status value is added after the optional name so the list order matches the
            // order of the ? placeholders in the final HQL.
            param.add(EntityStatus.DELETED);
            List<DealerClient> entities = dealerClientDao.find("from DealerClient d where (" + hql + ") and d.status!=?", param);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerClient -> properties.add(DealerClientProperty.newInstance(dealerClient, true, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Case-insensitive substring search on printableName among non-deleted clients of the given
     * account types, ordered by name. name must be non-null: toLowerCase on null throws inside the
     * try, which is logged and leaves the list empty.
     */
    public List<DealerClientProperty> list(String name, DealerClient.AccountType... accountTypes) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            // The account types are inlined as ordinals by addIn, so at least one type has to be
            // passed for the in-list to be non-empty.
            List<DealerClient> entities = dealerClientDao.find("from DealerClient d where lower(d.printableName) like ? and d.status!=? and d.accountType in (" + addIn(accountTypes) + ") order by printableName",
                    new Object[]{"%" + name.toLowerCase().trim() + "%", EntityStatus.DELETED});
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerClient -> properties.add(DealerClientProperty.newInstance(dealerClient, true, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Same as list(name, types), but the lowercased, trimmed search text may also match part of
     * the discount card number. The one pattern is bound twice, once for each like.
     */
    public List<DealerClientProperty> listWithDisCard(String name, DealerClient.AccountType... accountTypes) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            List<DealerClient> entities = dealerClientDao.find("from DealerClient d where (lower(d.printableName) like ? or d.discountCard like ?) and d.status!=? and d.accountType in (" + addIn(accountTypes) + ") order by printableName",
                    new Object[]{"%" + name.toLowerCase().trim() + "%", "%" + name.toLowerCase().trim() + "%", EntityStatus.DELETED});
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerClient -> properties.add(DealerClientProperty.newInstance(dealerClient, true, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Active clients of a single account type whose name contains the search text; both DELETED
     * and PASSIVE rows are left out. searchQuery must be non-null for the same reason as in list.
     */
    public List<DealerClientProperty> listProperties(String searchQuery, DealerClient.AccountType type) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            List<DealerClient> entities = dealerClientDao.find("select d from DealerClient d where lower(d.printableName) like ? and d.accountType=? and d.status!=? and  d.status!=? order by d.printableName",
                    new Object[]{"%" + searchQuery.toLowerCase().trim() + "%", type, EntityStatus.DELETED, EntityStatus.PASSIVE});
            // No hasList check here: the result is iterated directly, which relies on find
            // returning a list and not null.
            entities.forEach(client -> {
                properties.add(DealerClientProperty.newInstance(client, true, false));
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * All clients with the given checked type, except DELETED and PASSIVE ones. The two statuses
     * are inlined by ordinal through addIn rather than bound as parameters.
     */
    public List<DealerClientProperty> listByCheckedType(DealerClient.CheckedType checkedType) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            List<DealerClient> entities = dealerClientDao.find("from DealerClient d where d.checkedType=? and status not in (" + addIn(EntityStatus.DELETED, EntityStatus.PASSIVE) + ")",
                    new Object[]{checkedType});
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerClient -> properties.add(DealerClientProperty.newInstance(dealerClient, false, false)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Returns a single-currency balance for one client: opening balance + invoice items + receipts
     * to the client − receipts from the client. When date is set, only invoices and receipts dated
     * on or before it count. The opening balance is always included. If the client is deleted,
     * missing or the query fails, the argument is returned unchanged.
     */
    public DealerClientProperty getClientWithBalance(DealerClientProperty client, Date date) {
        openCurrentSession();
        try {
            Map<String, Object> values = new HashMap<>();

            // The fragments stay empty when no date is given, so the SQL remains valid and :date
            // is bound only when it appears in the text.
            String dateWhere1 = "";
            String dateWhere2 = "";

            if (date != null) {
                dateWhere1 = " AND i.DATE <= :date ";
                dateWhere2 = " AND pr.DATE <= :date ";

                values.put("date", date);
            }

            // Each invoice item adds −ACTION_TYPE × (AMOUNT − PRICE_DISCOUNT_AMOUNT). For example,
            // AMOUNT 100 with discount 10 gives −90 for action type 1 and +90 for action type −1.
            // Receipts to the client add their amount, and receipts from it subtract theirs. Every
            // part is COALESCEd, so a client with no documents gets just its opening balance.
            String sql = "SELECT c.ID, c.FIRST_NAME,c.LAST_NAME,c.PATRONYMIC,c.PRINTABLE_NAME,c.BIRTHDAY, c.PHONE,c.SERIES_SIDS, c.INFO, (COALESCE(c.OPENING_BALANCE, 0) + COALESCE(pa.AMOUNT, 0) + COALESCE(pr.AMOUNT, 0) + COALESCE(prc.AMOUNT, 0)) AS BALANCE\n" +
                    "FROM DEALER_CLIENT c\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT i.CLIENT_ID , SUM(COALESCE((-1) * ii.ACTION_TYPE * (ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)), 0)) as AMOUNT\n" +
                    "    FROM INVOICE_ITEM ii\n" +
                    "    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID \n" +
                    "    WHERE ii.STATUS !=:deleted AND i.STATUS !=:deleted \n" + dateWhere1 +
                    "    GROUP BY i.CLIENT_ID \n" +
                    ") pa ON pa.CLIENT_ID=c.ID\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT pr.TO_CLIENT_ID , SUM(COALESCE(pr.AMOUNT , 0)) as AMOUNT\n" +
                    "    FROM PAYMENT_RECEIPT pr\n" +
                    "    WHERE pr.STATUS != :deleted \n" + dateWhere2 +
                    "    GROUP BY pr.TO_CLIENT_ID \n" +
                    ") pr ON pr.TO_CLIENT_ID=c.ID \n" +
                    "LEFT JOIN (\n" +
                    "      SELECT pr.FROM_CLIENT_ID , SUM(COALESCE(pr.AMOUNT * -1 , 0)) as AMOUNT\n" +
                    "      FROM PAYMENT_RECEIPT pr\n" +
                    "      WHERE pr.STATUS != :deleted \n " + dateWhere2 +
                    "     GROUP BY pr.FROM_CLIENT_ID \n" +
                    ") prc ON prc.FROM_CLIENT_ID=c.ID WHERE c.ID = :clientID AND c.STATUS!=:deleted ORDER BY c.PRINTABLE_NAME ";

            // The status ordinal and client id are always bound; :date was bound above only when
            // used.
            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("clientID", client.getId());

            List entities = dealerClientDao.findSQL(sql, values);
            if (entities.size() > 0) {
                // Parser maps the row, including the computed BALANCE column, into a new entity.
                // The result is a fresh property, not the argument updated in place.
                return DealerClientProperty.newInstance(Parser.getDealerClient((Map) entities.get(0)), false, false);
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        // Fallback for no row or a logged failure.
        return client;
    }

    /**
     * Formats the per-currency balances as one string such as "1,500.25 AAA / -20 BBB", using
     * "#,##0.##": grouping separators and at most two decimals. An empty result gives "". A row
     * with a null balance still contributes its separator.
     */
    public String getClientBalanceByCurrency(DealerClientProperty client, Date date) {
        List<DealerClientProperty> clientBalances = getClientWithBalanceByCurrency(client, date);

        StringBuilder sb = new StringBuilder();
        DecimalFormat dfTicket = new DecimalFormat("#,##0.##");
        for (DealerClientProperty dc : clientBalances) {
            if (dc.getBalance() != null) {
                sb.append(dfTicket.format(dc.getBalance())).append(" ").append(dc.getCurrency().getCode());
            }
            // The separator is written after every row whose currency sid differs from the sid of
            // the last row, which puts " / " between entries but not after the final one.
            if (dc.getCurrency().getSid() != clientBalances.get(clientBalances.size() - 1).getCurrency().getSid()) {
                sb.append(" / ");
            }
        }
        return sb.toString();
    }

    /**
     * Returns one property per currency in which the client has a balance. Each carries the client
     * fields, that currency and its sum. The inner union adds the opening balance under the
     * client's own currency_sid, then signed invoice items, receipts to and receipts from, each
     * grouped by currency. The date filter applies to documents only. Errors leave the list empty.
     */
    public List<DealerClientProperty> getClientWithBalanceByCurrency(DealerClientProperty client, Date date) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            Map<String, Object> values = new HashMap<>();

            String dateWhere1 = "";
            String dateWhere2 = "";

            if (date != null) {
                dateWhere1 = " AND i.DATE <= :date ";
                dateWhere2 = " AND pr.DATE <= :date ";

                values.put("date", date);
            }

            // The union is regrouped by currency_sid and joined ON TRUE, so every currency row
            // repeats the client columns. A client whose only entry is the opening balance still
            // yields one row. The t_currency join fills code and front; these stay NULL when the
            // sid has no currency row.
            String sql = "SELECT dc.ID, dc.FIRST_NAME,dc.LAST_NAME,dc.PATRONYMIC,dc.PRINTABLE_NAME,dc.BIRTHDAY, dc.PHONE,dc.SERIES_SIDS, dc.INFO,\n" +
                    "       t.currency_sid as currencysid, c.code as currencycode, c.front as currencyfront, t.BALANCE\n" +
                    "FROM DEALER_CLIENT dc\n" +
                    "LEFT JOIN (\n" +
                    "        SELECT t.currency_sid, SUM(t.amount) as BALANCE\n" +
                    "            FROM (\n" +
                    "            SELECT c.currency_sid, c.opening_balance AS AMOUNT\n" +
                    "            FROM dealer_client c\n" +
                    "            WHERE c.id = :clientID\n" +
                    "            UNION ALL\n" +
                    "            SELECT ii.currency_sid, SUM(COALESCE((-1) * ii.ACTION_TYPE * (ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)), 0)) as AMOUNT\n" +
                    "            FROM INVOICE_ITEM ii\n" +
                    "            LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n" +
                    "            WHERE ii.STATUS !=:deleted AND i.STATUS !=:deleted AND i.client_id = :clientID\n" + dateWhere1 +
                    "            GROUP BY ii.currency_sid\n" +
                    "            UNION ALL\n" +
                    "            SELECT pr.currency_sid, SUM(COALESCE(pr.AMOUNT , 0)) as AMOUNT\n" +
                    "            FROM PAYMENT_RECEIPT pr\n" +
                    "            WHERE pr.STATUS != :deleted AND pr.to_client_id = :clientID\n" + dateWhere2 +
                    "            GROUP BY pr.currency_sid\n" +
                    "            UNION ALL\n" +
                    "            SELECT pr.currency_sid, SUM(COALESCE(pr.AMOUNT * -1 , 0)) as AMOUNT\n" +
                    "            FROM PAYMENT_RECEIPT pr\n" +
                    "            WHERE pr.STATUS != :deleted and pr.from_client_id = :clientID\n" + dateWhere2 +
                    "            GROUP BY pr.currency_sid\n" +
                    "        ) t\n" +
                    "        GROUP BY t.currency_sid\n" +
                    ") t ON TRUE\n" +
                    "LEFT JOIN t_currency c ON t.currency_sid = c.sid\n" +
                    "where dc.id = :clientID";

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("clientID", client.getId());

            // Rows arrive as maps keyed by column alias, which is why the alias names currencysid,
            // currencycode and currencyfront matter below.
            List entities = dealerClientDao.findSQL(sql, values);
            if (!entities.isEmpty()) {
                entities.forEach(entity -> {
                    DealerClientProperty property = DealerClientProperty.newInstance(Parser.getDealerClient((Map) entity), false, false);

                    Map entityMap = (Map) entity;
                    // MapUtils supplies 0, "" and false when a value is null or of the wrong type.
                    // A balance held under a NULL currency sid therefore gets a currency with sid
                    // 0.
                    if (entityMap.containsKey("currencysid")) {
                        CurrencyProperty currency = new CurrencyProperty();
                        currency.setSid(MapUtils.getLong(entityMap, "currencysid", 0L));
                        currency.setCode(MapUtils.getString(entityMap, "currencycode", ""));
                        currency.setFront(MapUtils.getBoolean(entityMap, "currencyfront", false));
                        property.setCurrency(currency);
                    }

                    properties.add(property);
                });
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Computes a client's discount balance. It is the sum of ACTION_TYPE × DISCOUNT_AMOUNT over
     * client sale and client return invoices that carry a non-blank discount card, plus all
     * receipts to and from the client. Receipts count only when their recipient has the DISCOUNT
     * account type. There is no opening balance and, unlike the main balance, no negation of the
     * invoice part.
     */
    public DealerClientProperty getClientWithDiscountBalance(DealerClientProperty client, Date date) {
        openCurrentSession();
        try {

            Map<String, Object> values = new HashMap<>();

            String dateWhere1 = "";
            String dateWhere2 = "";

            if (date != null) {
                dateWhere1 = " AND i.DATE <= :date ";
                dateWhere2 = " AND pr.DATE <= :date ";

                values.put("date", date);
            }

            // Both receipt subqueries add the amount positively, so receipts in either direction
            // raise the discount balance. COALESCE(TRIM(card), '') != '' drops invoices whose card
            // is NULL or only spaces. The invoice type ordinals are inlined into the SQL text.
            String sql = "SELECT c.ID, c.FIRST_NAME,c.LAST_NAME,c.PATRONYMIC,c.PRINTABLE_NAME, c.PHONE, (COALESCE(pa.AMOUNT, 0) + COALESCE(pr.AMOUNT, 0) + COALESCE(prc.AMOUNT, 0)) AS DISCOUNT_BALANCE\n" +
                    "FROM DEALER_CLIENT c\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT i.CLIENT_ID , SUM(COALESCE(ii.action_type * ii.DISCOUNT_AMOUNT, 0)) as AMOUNT\n" +
                    "    FROM INVOICE_ITEM ii\n" +
                    "    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID \n" +
                    "    WHERE ii.STATUS !=:deleted AND i.STATUS !=:deleted AND coalesce(TRIM(i.discount_card), '') != '' AND " +
                    "        i.type in (" + Invoice.Type.RASXOD_KLIENT.ordinal() + "," + Invoice.Type.VOZVRAT_KLIENT.ordinal() + ") " + dateWhere1 +
                    "\n    GROUP BY i.CLIENT_ID \n" +
                    ") pa ON pa.CLIENT_ID=c.ID\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT pr.TO_CLIENT_ID , SUM(COALESCE(pr.AMOUNT , 0)) as AMOUNT\n" +
                    "    FROM PAYMENT_RECEIPT pr\n" +
                    "    LEFT JOIN DEALER_CLIENT dc ON dc.id=pr.TO_CLIENT_ID " +
                    "    WHERE pr.STATUS != :deleted and dc.account_type=:clienttype \n" + dateWhere2 +
                    "    GROUP BY pr.TO_CLIENT_ID \n" +
                    ") pr ON pr.TO_CLIENT_ID=c.ID \n" +
                    "LEFT JOIN (\n" +
                    "      SELECT pr.FROM_CLIENT_ID , SUM(COALESCE(pr.AMOUNT, 0)) as AMOUNT\n" +
                    "      FROM PAYMENT_RECEIPT pr\n" +
                    "      LEFT JOIN DEALER_CLIENT dc ON dc.id=pr.TO_CLIENT_ID " +
                    "      WHERE pr.STATUS != :deleted and dc.account_type=:clienttype \n " + dateWhere2 +
                    "     GROUP BY pr.FROM_CLIENT_ID \n" +
                    ") prc ON prc.FROM_CLIENT_ID=c.ID WHERE c.ID = :clientID AND c.STATUS!=:deleted ORDER BY c.PRINTABLE_NAME ";

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("clientID", client.getId());
            // The recipient's account type must be DISCOUNT for a receipt to count, in both the to
            // and from subqueries.
            values.put("clienttype", DealerClient.AccountType.DISCOUNT.ordinal());

            List entities = dealerClientDao.findSQL(sql, values);
            if (entities.size() > 0) {
                // Parser reads the DISCOUNT_BALANCE column of the single row into the new
                // property.
                return DealerClientProperty.newInstance(Parser.getDealerClient((Map) entities.get(0)), false, false);
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return client;
    }

    /**
     * Per-currency version of getClientWithDiscountBalance. It uses the same card, invoice type
     * and DISCOUNT recipient rules, grouped by currency_sid and repeated onto the client row, with
     * no opening balance. A deleted client gives no rows, so the list is empty.
     */
    public List<DealerClientProperty> getClientWithDiscountBalanceByCurrency(DealerClientProperty client, Date date) {
        openCurrentSession();
        List<DealerClientProperty> properties = new ArrayList<>();
        try {

            Map<String, Object> values = new HashMap<>();

            String dateWhere1 = "";
            String dateWhere2 = "";

            if (date != null) {
                dateWhere1 = " AND i.DATE <= :date ";
                dateWhere2 = " AND pr.DATE <= :date ";

                values.put("date", date);
            }

            // The sum is aliased discount_balance so Parser fills the discount field rather than
            // the main balance. The ON TRUE join yields one row per currency present in the union.
            // If the union has no rows, the client row is still returned with NULL currency
            // columns.
            String sql = "SELECT dc.ID, dc.FIRST_NAME,dc.LAST_NAME,dc.PATRONYMIC,dc.PRINTABLE_NAME,dc.BIRTHDAY, dc.PHONE,dc.SERIES_SIDS, dc.INFO,\n" +
                    "            t.currency_sid as currencysid, c.code as currencycode, c.front as currencyfront, t.BALANCE as discount_balance\n" +
                    "     FROM DEALER_CLIENT dc\n" +
                    "     LEFT JOIN (\n" +
                    "             SELECT t.currency_sid, SUM(t.AMOUNT) as BALANCE\n" +
                    "                 FROM (\n" +
                    "                      SELECT ii.currency_sid, SUM(COALESCE(ii.action_type * ii.DISCOUNT_AMOUNT, 0)) as AMOUNT\n" +
                    "                      FROM INVOICE_ITEM ii\n" +
                    "                               LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n" +
                    "                      WHERE i.client_id = :clientID and ii.STATUS !=:deleted AND i.STATUS !=:deleted AND coalesce(TRIM(i.discount_card), '') != '' " +
                    "                       AND i.type in (" + Invoice.Type.RASXOD_KLIENT.ordinal() + "," + Invoice.Type.VOZVRAT_KLIENT.ordinal() + ") " + dateWhere1 +
                    "\n                      GROUP BY ii.currency_sid\n" +
                    "                 UNION ALL\n" +
                    "                      SELECT pr.currency_sid, SUM(COALESCE(pr.AMOUNT , 0)) as AMOUNT\n" +
                    "                      FROM PAYMENT_RECEIPT pr\n" +
                    "                               LEFT JOIN DEALER_CLIENT dc ON dc.id=pr.TO_CLIENT_ID\n" +
                    "                      WHERE pr.STATUS != :deleted and dc.account_type=:clienttype and pr.to_client_id = :clientID\n" + dateWhere2 +
                    "                      GROUP BY pr.currency_sid\n" +
                    "                 UNION ALL\n" +
                    "                      SELECT pr.currency_sid, SUM(COALESCE(pr.AMOUNT, 0)) as AMOUNT\n" +
                    "                      FROM PAYMENT_RECEIPT pr\n" +
                    "                               LEFT JOIN DEALER_CLIENT dc ON dc.id=pr.TO_CLIENT_ID\n" +
                    "                      WHERE pr.STATUS != :deleted and dc.account_type=:clienttype and pr.from_client_id = :clientID\n" + dateWhere2 +
                    "                      GROUP BY pr.currency_sid\n" +
                    "             ) t\n" +
                    "             GROUP BY t.currency_sid\n" +
                    "     ) t ON TRUE\n" +
                    "     LEFT JOIN t_currency c ON t.currency_sid = c.sid\n" +
                    "                    where dc.id = :clientID and dc.status <> :deleted";

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("clientID", client.getId());
            values.put("clienttype", DealerClient.AccountType.DISCOUNT.ordinal());

            List entities = dealerClientDao.findSQL(sql, values);
            if (!entities.isEmpty()) {
                entities.forEach(entity -> {
                    DealerClientProperty property = DealerClientProperty.newInstance(Parser.getDealerClient((Map) entity), false, false);

                    Map entityMap = (Map) entity;
                    // The same fallback rules as in getClientWithBalanceByCurrency apply: NULL
                    // values become sid 0, code "" and front false.
                    if (entityMap.containsKey("currencysid")) {
                        CurrencyProperty currency = new CurrencyProperty();
                        currency.setSid(MapUtils.getLong(entityMap, "currencysid", 0L));
                        currency.setCode(MapUtils.getString(entityMap, "currencycode", ""));
                        currency.setFront(MapUtils.getBoolean(entityMap, "currencyfront", false));
                        property.setCurrency(currency);
                    }

                    properties.add(property);
                });
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Report of every non-deleted client with a non-null discount card, with one
     * DISCOUNT_BALANCE_<sid> column per configured currency. The sums follow the same invoice and
     * receipt rules as getClientWithDiscountBalance, and date cuts off documents when given. Rows
     * come back as raw column maps ordered by name. The list is empty on failure.
     */
    public List<Map<String, Object>> clientWithDiscountBalance(Date date) {
        openCurrentSession();
        // The currency list is read before the SQL is built because it fixes the number and names
        // of the generated columns.
        List<CurrencyProperty> currencyList = this.currencyService.getListCurrency();
        List<Map<String, Object>> items = new ArrayList<>();
        try {
            Map<String, Object> values = new HashMap<>();

            String dateWhere1 = "";
            String dateWhere2 = "";

            if (date != null) {
                dateWhere1 = " AND i.DATE <= :date ";
                dateWhere2 = " AND pr.DATE <= :date ";

                values.put("date", date);
            }
            StringBuilder sql2 = new StringBuilder();
            sql2.append("SELECT c.ID, c.FIRST_NAME,c.LAST_NAME, c.DISCOUNT_CARD ,c.PATRONYMIC,c.PRINTABLE_NAME, c.PHONE");

            // Each "%s" is replaced by the currency sid. For sid 2 this appends ",
            // (COALESCE(pa.AMOUNT_2, 0) + COALESCE(pr.AMOUNT_2, 0) + COALESCE(prc.AMOUNT_2, 0)) AS
            // DISCOUNT_BALANCE_2".
            for (CurrencyProperty currency : currencyList) {
                sql2.append(", \n" + "(COALESCE(pa.AMOUNT_%s, 0) + COALESCE(pr.AMOUNT_%s, 0) + COALESCE(prc.AMOUNT_%s, 0)) AS DISCOUNT_BALANCE_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                // A newline follows only the last currency, so the next appended "FROM" starts on
                // its own line rather than running into the last column name.
                if (currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append("\n");
                }
            }
            sql2.append("FROM DEALER_CLIENT c\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT i.CLIENT_ID");
            for (CurrencyProperty currency : currencyList) {
                // The PostgreSQL FILTER clause restricts each SUM to one currency's items,
                // pivoting the per-currency amounts into columns of a single row per client. A
                // currency with no matching items sums to NULL, which the outer COALESCE turns
                // into 0.
                sql2.append(", \n" + "SUM(COALESCE(ii.action_type * ii.DISCOUNT_AMOUNT, 0)) FILTER (WHERE currency_sid = %s) as AMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append("\n");
                }
            }
            sql2.append("FROM INVOICE_ITEM ii\n" +
                    "                             LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n" +
                    "                    WHERE ii.STATUS != :deleted\n" +
                    "                      AND i.STATUS != :deleted\n" +
                    "                      AND coalesce(TRIM(i.discount_card), '') != ''\n" +
                    "                      AND i.type in (" + Invoice.Type.RASXOD_KLIENT.ordinal() + "," + Invoice.Type.VOZVRAT_KLIENT.ordinal() + ")\n" + dateWhere1 +
                    "\n                    GROUP BY i.CLIENT_ID) pa ON pa.CLIENT_ID = c.ID\n" +
                    "         LEFT JOIN (SELECT pr.TO_CLIENT_ID");
            // Receipts sent to the client, pivoted the same way as the invoice amounts and limited
            // to DISCOUNT-type recipients by the following join.
            for (CurrencyProperty currency : currencyList) {
                sql2.append(", \n" + "SUM(COALESCE(pr.AMOUNT, 0)) FILTER (WHERE pr.currency_sid = %s) as AMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append("\n");
                }
            }
            sql2.append("FROM PAYMENT_RECEIPT pr\n" +
                    "                             LEFT JOIN DEALER_CLIENT dc ON dc.id = pr.TO_CLIENT_ID\n" +
                    "                    WHERE pr.STATUS != :deleted\n" +
                    "                      AND dc.account_type = :clienttype\n" + dateWhere2 + "\n" +
                    "                    GROUP BY pr.TO_CLIENT_ID) pr ON pr.TO_CLIENT_ID = c.ID\n" +
                    "         LEFT JOIN (SELECT pr.FROM_CLIENT_ID");
            // Receipts sent from the client, pivoted the same way. The subquery also joins on the
            // recipient column for the DISCOUNT check.
            for (CurrencyProperty currency : currencyList) {

                sql2.append(", \n" + "SUM(COALESCE(pr.AMOUNT, 0)) FILTER (WHERE pr.currency_sid = %s) as AMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append("\n");
                }
            }
            sql2.append("FROM PAYMENT_RECEIPT pr\n" +
                    "                             LEFT JOIN DEALER_CLIENT dc ON dc.id = pr.TO_CLIENT_ID\n" +
                    "                    WHERE pr.STATUS != :deleted\n" +
                    "                      AND dc.account_type = :clienttype\n" + dateWhere2 + "\n" +
                    "                    GROUP BY pr.FROM_CLIENT_ID) prc ON prc.FROM_CLIENT_ID = c.ID\n" +
                    "WHERE c.STATUS != :deleted\n  and not c.discount_card is null\n" +
                    "ORDER BY c.PRINTABLE_NAME");

            values.put("deleted", EntityStatus.DELETED.ordinal());
            values.put("clienttype", DealerClient.AccountType.DISCOUNT.ordinal());

            // The rows are returned as the DAO's maps, keyed by the generated aliases; nothing is
            // converted into properties.
            items = dealerClientDao.findSQL(sql2.toString(), values);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);

        } finally {
            closeCurrentSession();
        }
        return items;
    }

    /**
     * Loads one client by id and converts it with both newInstance flags set. A null or
     * non-positive id returns null without opening a session. A failed load returns an empty
     * DealerClientProperty, so null and empty mean different things to the caller.
     */
    public DealerClientProperty getClient(Long id) {
        if (id != null && id > 0) {
            openCurrentSession();
            try {
                DealerClientProperty property = DealerClientProperty.newInstance(dealerClientDao.get(DealerClient.class, id), true, true);
                return property;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCurrentSession();
            }
            return new DealerClientProperty();
        } else
            return null;
    }

    /**
     * Returns the non-deleted client of the given account type that has the lowest id. A null type
     * gives null. An exception gives an empty property.
     */
    public DealerClientProperty getClient(DealerClient.AccountType type) {
        if (type == null)
            return null;
        openCurrentSession();
        try {
            // The order by id makes the choice stable when several clients share the type; get is
            // expected to return the first matching row.
            DealerClient client = dealerClientDao.get("from DealerClient where accountType=? and status!=? order by id",
                    new Object[]{type, EntityStatus.DELETED});
            DealerClientProperty property = DealerClientProperty.newInstance(client, true, true);
            return property;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }

        return new DealerClientProperty();
    }

    /**
     * Reads the debt_limit and debt_limit_currency_sid columns of one client as a raw map. The
     * status literals in the SQL exclude two statuses. Invalid ids and errors both give null.
     */
    public Map<String, Object> getDealerClientDebt(Long clientId) {
        if (clientId != null && clientId > 0) {
            openCurrentSession();
            try {
                String sql = "SELECT dc.debt_limit, dc.debt_limit_currency_sid FROM dealer_client dc WHERE status not in (2, 3) AND dc.id=:id";
                Map<String, Object> map = new HashMap<>();
                map.put("id", clientId);
                Map<String, Object> dealerClientDebt = dealerClientDao.getSQL(sql, map);
                return dealerClientDebt;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCurrentSession();
            }

            return null;
        } else
            return null;
    }

    /**
     * Expands the client's debt_limit JSONB array into DebtModel objects. Each array element
     * supplies id, limit and currencySid; elements whose limit is JSON null are skipped. The
     * result is a Set, so entries that DebtModel's equals treats as equal collapse into one.
     * Errors are logged and give the set built so far.
     */
    public Set<DebtModel> getDealerClientDebts(Long clientId) {
        openCurrentSession();
        // The -> operator yields a JSON value. Casting it to text and then to a number turns, for
        // example, the JSON number 5 into the bigint 5.
        String sql = "select cast(cast(t.debt -> 'id' as text) as bigint) as id,\n" +
                "       cast(cast(t.debt -> 'limit' as text) as numeric(19, 2)) as amount,\n" +
                "       cast(cast(t.debt -> 'currencySid' as text) as bigint) as currency_sid\n" +
                "from (\n" +
                "select jsonb_array_elements(debt_limit) as debt\n" +
                "from dealer_client\n" +
                "where id = :id) t \n" +
                "where t.debt -> 'limit' != cast('null' as jsonb)";
        Map<String, Object> param = new HashMap<>();
        param.put("id", clientId);

        Set<DebtModel> debtSet = new HashSet<>();
        try {
            // The query goes through dealerSettingDao even though it reads dealer_client; only the
            // DAO's findSQL is needed.
            List<Map> list = this.dealerSettingDao.findSQL(sql, param);

            list.forEach(map -> {
                DebtModel debt = new DebtModel();
                debt.setId(MapUtils.getLong(map, "id"));
                // The numeric(19, 2) column comes back from JDBC as a BigDecimal, hence the direct
                // cast.
                debt.setLimit((BigDecimal) MapUtils.getObject(map, "amount"));
                debt.setCurrencySid(MapUtils.getLong(map, "currency_sid"));
                debtSet.add(debt);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return debtSet;
    }

    /**
     * Merges the given limits into the stored ones and writes the merged list back to the client.
     * It returns false for null or empty input, a missing or deleted client, or a failed update,
     * and true otherwise.
     */
    public Boolean saveClientDebtLimit(Set<DebtModel> clientDebtLimit, Long clientId) {
        if (clientDebtLimit != null && !clientDebtLimit.isEmpty()) {
            // The stored limits are loaded first: getDealerClientDebts opens and closes its own
            // session, so it must run before this method opens its transaction.
            Set<DebtModel> allClientDebtLimits = getDealerClientDebts(clientId);
            openCurrentSessionwithTransaction();
            try {
                for (DebtModel dLimit : clientDebtLimit) {
                    // an existing equal limit is removed first so the new one replaces it
                    allClientDebtLimits.remove(dLimit);
                    allClientDebtLimits.add(dLimit);
                }
                // The client is reloaded inside the transaction so that only debtLimit and updated
                // change on the managed entity.
                DealerClient dealerClient = this.dealerClientDao.get("from DealerClient dc where dc.id = ? and dc.status <> ?", new Object[]{clientId, EntityStatus.DELETED});
                // Returning from inside the try still runs the finally, so the transaction is
                // closed on this path as well.
                if (dealerClient == null)
                    return false;

                dealerClient.setUpdated(new Date());
                // The set is copied into a list because the entity field is a list; the order
                // follows the set's iteration order.
                dealerClient.setDebtLimit(new ArrayList(allClientDebtLimits));
                this.dealerClientDao.update(dealerClient);
            } catch (Exception ex) {
                log.print(StringConfig.getValue("err.db.insert") + "\n" + ex);
                return false;
            } finally {
                closeCurrentSessionwithTransaction();
            }
            return true;
        }
        return false;
    }

    /**
     * Balance report for all clients of one account type. It returns one amount_<sid> column per
     * currency in currencyList, plus the client's last invoice id and date, up to the end of the
     * given day. Rows with every balance NULL or zero are left out. Rows are sorted by the
     * balances in list order, descending. date must be non-null. A null type returns an empty
     * list.
     */
    public List<Map<String, Object>> listWithBalance(Date date, String name, DealerClient.AccountType type,
                                                     List<CurrencyProperty> currencyList, boolean includePassives) {
        openCurrentSession();
        List<Map<String, Object>> entities = new ArrayList<>();
        try {
            // The early return is inside the try, so the finally still closes the session that was
            // just opened.
            if (type == null) return new ArrayList<>();
            // The ii, pr_to and pr_from CTEs give signed sums per client and currency, with the
            // same signs as getClientWithBalance. last_invoice ranks a client's invoices of
            // :invoice_type by date and then id, both descending, and keeps rank 1, so a date tie
            // goes to the higher id.
            StringBuilder sql = new StringBuilder(
                    "WITH ii as (\n" +
                            "    SELECT i.client_id, ii.currency_sid, SUM(COALESCE((-1) * ii.ACTION_TYPE * (ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)), 0)) as AMOUNT\n" +
                            "    FROM INVOICE_ITEM ii\n" +
                            "             LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n" +
                            "    WHERE ii.STATUS != 2 AND i.STATUS not in (2,3) and i.date <= :to_date\n" +
                            "    GROUP BY ii.currency_sid, i.client_id\n" +
                            "),\n" +
                            "     pr_to as (\n" +
                            "         SELECT pr.to_client_id as client_id, pr.currency_sid, SUM(COALESCE(pr.AMOUNT , 0)) as AMOUNT\n" +
                            "         FROM PAYMENT_RECEIPT pr\n" +
                            "         WHERE pr.STATUS != 2 and date <= :to_date\n" +
                            "         GROUP BY pr.currency_sid, pr.to_client_id\n" +
                            "     ),\n" +
                            "     pr_from as (\n" +
                            "         SELECT pr.from_client_id client_id, pr.currency_sid, SUM(COALESCE(pr.AMOUNT * -1 , 0)) as AMOUNT\n" +
                            "         FROM PAYMENT_RECEIPT pr\n" +
                            "         WHERE pr.STATUS != 2 and date <= :to_date\n" +
                            "         GROUP BY pr.currency_sid, pr.from_client_id\n" +
                            "     ),\n" +
                            "    last_invoice as (\n" +
                            "    SELECT *\n" +
                            "    FROM (\n" +
                            "        SELECT i.client_id, i.id AS invoice_id, i.date AS invoice_date,\n" +
                            "               ROW_NUMBER() OVER (PARTITION BY i.client_id ORDER BY i.date DESC, i.id DESC) AS rn\n" +
                            "        FROM invoice i\n" +
                            "        WHERE i.status NOT IN (2, 3) and i.date <= :to_date and i.type = :invoice_type\n" +
                            "    ) sub\n" +
                            "    WHERE rn = 1\n" +
                            "    )\n" +
                            "select dc.id, dc.created, dc.status, dc.updated, dc.server_id, dc.synced, dc.account_type, dc.birthday, dc.branch, dc.checked_type, dc.company_name, dc.currency_sid, dc.discount_card, dc.first_name, dc.info, dc.last_name, dc.opening_balance, dc.patronymic, dc.phone, dc.printable_name, dc.region_sid, dc.series_sids, dc.type, dc.currency_val, dc.alt_currency_sid, dc.alt_currency_val, li.invoice_id, li.invoice_date, ");
            // Selects one balance column per currency. The separator is added only between items,
            // so there is no trailing comma before "from".
            for (int i = 0; i < currencyList.size(); i++) {
                sql.append(String.format("dc_balance.amount_%s ", currencyList.get(i).getSid()));
                if (i != currencyList.size() - 1) sql.append(", \n");
            }

            sql.append("from dealer_client dc\n" +
                    "         left join (\n" +
                    "    select t.client_id, \n");
            for (int i = 0; i < currencyList.size(); i++) {
                // The CASE pivot gives NULL rather than 0 when a client has no amounts in that
                // currency. This is why the filter below checks both IS NOT NULL and != 0.
                sql.append(String.format("sum((case when t.currency_sid = %s then t.amount end)) as amount_%s ", currencyList.get(i).getSid() , currencyList.get(i).getSid()));
                if (i != currencyList.size() - 1) sql.append(", \n");
            }
            // The opening balance of every client is unioned in under the client's own currency,
            // so clients without documents still get a dc_balance row.
            sql.append("    from (\n" +
                    "             select dc.id as client_id, dc.currency_sid, dc.opening_balance as amount\n" +
                    "             from dealer_client dc\n" +
                    "             union all (select * from ii)\n" +
                    "             union all (select * from pr_to)\n" +
                    "             union all (select * from pr_from)\n" +
                    "         ) t\n" +
                    "    left join t_currency c ON t.currency_sid  = c.sid\n" +
                    "    group by t.client_id) dc_balance ON dc_balance.client_id  = dc.id\n" +
                    "    left join (SELECT * FROM last_invoice WHERE rn = 1) li ON li.client_id = dc.id\n" +
                    "    where dc.account_type= :account_type and ((:include_passives and dc.status != 2) or (not :include_passives and dc.status not in (2, 3))) and (false"
            );
            for (CurrencyProperty currency : currencyList) {
                sql.append(String.format(" or (dc_balance.amount_%s is not null and dc_balance.amount_%s != 0)", currency.getSid(), currency.getSid()));
            }
            sql.append(")\n");
            // ORDER BY is emitted only when the list is non-empty.
            for (int i = 0; i < currencyList.size(); i++) {
                if (i == 0) sql.append("ORDER BY ");
                sql.append(String.format("dc_balance.amount_%s desc ", currencyList.get(i).getSid()));
                if (i != currencyList.size() - 1) sql.append(", \n");
            }

            Map<String, Object> values = new HashMap<>();
            // The cutoff is date + 86,400,000 ms − 10,000 ms. A date at 00:00:00 becomes 23:59:50
            // of the same day, so documents dated later that day are still counted. The int
            // product 24 × 60 × 60 × 1000 fits in an int, so nothing overflows.
            values.put("to_date", new Date(date.getTime() + (24 * 60 * 60 * 1000) - (10 * 1000)));
            values.put("account_type", type.ordinal());
            values.put("include_passives", includePassives);
            // the last document of a supplier is its purchase, of any other account its sale
            values.put("invoice_type", (type == DealerClient.AccountType.CREDITOR ? Invoice.Type.PRIXOD_BAZA : Invoice.Type.RASXOD_KLIENT).ordinal());
            entities = dealerClientDao.findSQL(sql.toString(), values);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return entities;
    }

    /**
     * Ranks DEBITOR clients by payments and purchases within [fromdate, todate]. It also gives,
     * per currency, the balance up to todate, the period purchase amount BUYAMOUNT_<sid> and the
     * period payment amount PAYAMOUNT_<sid>. The account-type filter is bound to DEBITOR below,
     * not to the type argument. Currency columns come from currencyService.
     */
    public List<Map<String, Object>> clientRating(DealerClient.AccountType type, Date fromdate, Date todate) {
        openCurrentSession();
        List<CurrencyProperty> currencyList = this.currencyService.getListCurrency();
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            Map<String, Object> values = new HashMap<>();


            // Without arguments the period runs from the first day of the current month to now.
            if (todate == null) todate = new Date();
            // getYear returns year − 1900, which is exactly what this constructor expects, so the
            // year round-trips. The result is local midnight on day 1 of todate's month.
            if (fromdate == null) fromdate = new Date(todate.getYear(), todate.getMonth(), 1);

            StringBuilder sql2 = new StringBuilder();
            sql2.append("SELECT\n" +
                    "    c.ID,\n" +
                    "    c.FIRST_NAME,\n" +
                    "    c.LAST_NAME,\n" +
                    "    c.PATRONYMIC,\n" +
                    "    c.PRINTABLE_NAME,\n" +
                    "    c.BIRTHDAY,\n" +
                    "    c.PHONE,\n" +
                    "    c.SERIES_SIDS,\n" +
                    "    c.INFO,\n");

            for (CurrencyProperty currency : currencyList) {

                // BALANCE_<sid> adds the opening balance only when the client's currency is this
                // sid. pr amounts are already negated in their subquery and prc amounts are
                // positive, so −1 × (pr + prc) adds receipts to the client and subtracts receipts
                // from it. For example, net invoices of −100 and 30 received give −100 − (−30) =
                // −70.
                sql2.append("((CASE WHEN c.CURRENCY_SID = %s THEN COALESCE(c.OPENING_BALANCE, 0) ELSE 0 END) + COALESCE(pa.AMOUNT_%s, 0)  + (-1) * (COALESCE(pr.AMOUNT_%s, 0)+COALESCE(prc.AMOUNT_%s, 0))) AS BALANCE_%s,\n"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                sql2.append("pa.BUYAMOUNT_%s,\n"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                sql2.append("COALESCE(pr.PAYAMOUNT_%s, 0)+COALESCE(prc.PAYAMOUNT_%s, 0) as PAYAMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                // A comma follows every currency block except the last, so the column list ends
                // cleanly before FROM.
                if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append(",");
                }
                sql2.append("\n");
            }

            sql2.append("FROM DEALER_CLIENT c\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT\n" +
                    "        i.CLIENT_ID,\n");
            for (CurrencyProperty currency : currencyList) {
                // AMOUNT_<sid> uses the signed balance formula over every invoice up to todate.
                // BUYAMOUNT_<sid> adds the unsigned item amount minus the price discount, only for
                // invoices dated in the period, whatever the action type.
                sql2.append("SUM(case when currency_sid = %s then (COALESCE((-1) * ii.ACTION_TYPE * (ii.AMOUNT-COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0)), 0)) else 0 end) as AMOUNT_%s,\n"
                        .replaceAll("%s", String.valueOf(currency.getSid())));

                sql2.append("SUM(case when currency_sid = %s then (CASE WHEN i.DATE >=:fromdate AND i.DATE <=:todate THEN COALESCE(ii.AMOUNT - COALESCE(ii.PRICE_DISCOUNT_AMOUNT, 0), 0) ELSE 0 END) else 0 end) as BUYAMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append(",");
                }
                sql2.append("\n");
            }
            sql2.append("FROM INVOICE_ITEM ii\n" +
                    "        LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID\n" +
                    "        WHERE ii.STATUS !=:deleted AND i.STATUS !=:deleted AND i.DATE <= :todate\n" +
                    "        GROUP BY i.CLIENT_ID\n" +
                    ") pa ON pa.CLIENT_ID=c.ID\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT\n" +
                    "        pr.TO_CLIENT_ID,\n");

            for (CurrencyProperty currency : currencyList) {
                // Receipts to the client are stored negated in both AMOUNT and PAYAMOUNT.
                sql2.append("SUM(case when currency_sid = %s then (COALESCE(pr.AMOUNT , 0) * -1) else 0 end) as AMOUNT_%s,\n"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                sql2.append("SUM(case when currency_sid = %s then (CASE WHEN pr.DATE >= :fromdate AND pr.DATE <= :todate THEN COALESCE(pr.AMOUNT * -1, 0) ELSE 0 END) else 0 end) as PAYAMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append(",");
                }
                sql2.append("\n");
            }
            sql2.append("FROM PAYMENT_RECEIPT pr\n" +
                    "        WHERE pr.STATUS != :deleted AND pr.DATE <= :todate\n" +
                    "        GROUP BY pr.TO_CLIENT_ID\n" +
                    ") pr ON pr.TO_CLIENT_ID=c.ID\n" +
                    "LEFT JOIN (\n" +
                    "    SELECT\n" +
                    "        pr.FROM_CLIENT_ID,\n");
            for (CurrencyProperty currency : currencyList) {
                // Receipts from the client keep their sign.
                sql2.append("SUM(case when currency_sid = %s then COALESCE(pr.AMOUNT , 0) else 0 end) as AMOUNT_%s,\n"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                sql2.append("SUM(case when  currency_sid = %s then (CASE WHEN pr.DATE >= :fromdate AND pr.DATE <= :todate THEN COALESCE(pr.AMOUNT  , 0) ELSE 0 END) else 0 end) as PAYAMOUNT_%s"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append(",");
                }
                sql2.append("\n");
            }
            sql2.append("FROM PAYMENT_RECEIPT pr\n" +
                    "        WHERE pr.STATUS != :deleted AND pr.DATE <= :todate\n" +
                    "        GROUP BY pr.FROM_CLIENT_ID\n" +
                    ") prc ON prc.FROM_CLIENT_ID=c.ID\n" +
                    "WHERE c.ACCOUNT_TYPE = :accounttype AND c.status!=:deleted\n  ORDER BY\n");

            // The sort key per currency is prc.PAYAMOUNT − pr.PAYAMOUNT. Since pr holds negated
            // values, this equals from-receipts plus to-receipts. For example, 50 sent and 20
            // received gives 50 − (−20) = 70. Ties are broken by period purchases, currency by
            // currency in list order.
            for (CurrencyProperty currency : currencyList) {
                sql2.append("COALESCE(prc.PAYAMOUNT_%s, 0) - COALESCE(pr.PAYAMOUNT_%s, 0) DESC, COALESCE(pa.BUYAMOUNT_%s, 0) DESC"
                        .replaceAll("%s", String.valueOf(currency.getSid())));
                if (!currencyList.get(currencyList.size() - 1).equalsCurrency(currency)) {
                    sql2.append(",");
                }
                sql2.append("\n");
            }

            values.put("deleted", EntityStatus.DELETED.ordinal());
            // The account type is fixed to DEBITOR.
            values.put("accounttype", DealerClient.AccountType.DEBITOR.ordinal());

            values.put("todate", todate);
            values.put("fromdate", fromdate);

            list = dealerClientDao.findSQL(sql2.toString(), values);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return list;
    }

    /**
     * Joins enum ordinals into a comma list for inlining into an IN clause. For ordinals 0 and 3
     * it returns "0,3". No arguments return "". While result is empty, result + result is just "",
     * so the first ordinal is written without a leading comma.
     */
    private String addIn(Enum... accountTypes) {
        String result = "";
        for (Enum type : accountTypes) {
            if (result.isEmpty()) {
                result = result + result + type.ordinal();
            } else {
                result = result + "," + type.ordinal();
            }
        }
        return result;
    }

    /**
     * Builds a page for a grid. The total and the rows come from two separate queries, each in its
     * own session, using the same filters from addWhere. The count is narrowed to int.
     */
    public DataGrid<DealerClientProperty> datagrid(Map<String, Object> param, int page, int rows) {
        DataGrid<DealerClientProperty> result = new DataGrid<>();
        result.setTotal(total(param).intValue());
        result.setRows(list(param, page, rows));
        return result;
    }

    /**
     * Every client matching the filter map, ordered by id, with no paging.
     */
    public List<DealerClientProperty> list(Map<String, Object> param) {
        openCurrentSession();
        String hql = "from DealerClient c where 1=1 ";
        List<Object> values = new ArrayList<>();
        hql = addWhere(param, hql, values);
        hql = hql + " order by id";
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            List<DealerClient> entities = dealerClientDao.find(hql, values);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerClient -> properties.add(DealerClientProperty.newInstance(dealerClient, true, true)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * One page of matching clients ordered by printable name. How page and rows map to offsets is
     * up to the DAO's paged find.
     */
    private List<DealerClientProperty> list(Map<String, Object> param, int page, int rows) {
        openCurrentSession();
        String hql = "from DealerClient c where 1=1 ";
        List<Object> values = new ArrayList<>();
        hql = addWhere(param, hql, values);
        hql = hql + " order by c.printableName ";
        List<DealerClientProperty> properties = new ArrayList<>();
        try {
            List<DealerClient> entities = dealerClientDao.find(hql, values, page, rows);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerClient -> properties.add(DealerClientProperty.newInstance(dealerClient, true, true)));
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Counts the clients matching the filter map with the same where clause as the lists. It
     * returns 0 when the count fails.
     */
    private Long total(Map<String, Object> param) {
        openCurrentSession();
        try {
            String hql = "select count(*) from DealerClient c where 1=1 ";
            List<Object> values = new ArrayList<>();
            hql =  addWhere(param, hql, values);
            Long count = dealerClientDao.count(hql, values);
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return 0l;
    }

    /**
     * Appends optional filters and fills values in placeholder order. name adds a case-insensitive
     * contains match. accountType adds an equality on the stored value. The DELETED exclusion is
     * always appended last. A missing or null param map reads as empty through MapUtils defaults,
     * leaving only the status filter.
     */
    private String addWhere(Map<String, Object> param, String hql, List<Object> values) {
        if (!MapUtils.getString(param, "name", "").isEmpty()) {
            hql = hql + " and lower(c.printableName) like ?";
            // The doubled % signs are plain like wildcards here: " Ali" becomes "%%ali%%", which
            // behaves like "%ali%". A name of only spaces becomes "%%%%" and matches every name.
            values.add("%%" + MapUtils.getString(param, "name").trim().toLowerCase() + "%%");
        }
        // A missing key yields the default "" and skips the filter. Any other value, typically an
        // AccountType, is bound as given.
        if (!MapUtils.getObject(param, "accountType", "").equals("")) {
            hql = hql + " and accountType = ?";
            values.add(MapUtils.getObject(param, "accountType"));
        }
        hql = hql + " and c.status != ?";
        values.add(EntityStatus.DELETED);
        return hql;
    }

    /**
     * Encodes the text as a 300 × 300 QR code with a one-module margin, writes it as a JPEG into
     * memory and returns it as a readable stream. Encoding or IO errors are logged and give null.
     * No database session is used.
     */
    public InputStream generateQRCode(String qrCodeText) {
        InputStream is = null;
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(qrCodeText, BarcodeFormat.QR_CODE, 300, 300, // width, height
                    new HashMap<EncodeHintType, Object>() {{
                        // The MARGIN hint sets the quiet zone width in modules; 1 keeps the border
                        // thin.
                        put(EncodeHintType.MARGIN, 1);
                    }});

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // MatrixToImageWriter turns set bits into dark pixels, and ImageIO encodes the image
            // with its "jpg" writer into the byte buffer that backs the returned stream.
            ImageIO.write(MatrixToImageWriter.toBufferedImage(bitMatrix), "jpg", os);
            is = new ByteArrayInputStream(os.toByteArray());

        } catch (WriterException | IOException e) {

            log.print(e.getMessage());
        }
        return is;
    }

    /**
     * Debt monitoring report. For clients of one account type with a positive balance in currency
     * sid 1 or 2, it returns balances, last purchase and payment, last sales manager, credit
     * limits, limit use, days since last activity, net payments and purchases, and target-currency
     * conversions. param is filled with defaults and then bound as the SQL parameters.
     */
    public List<Map<String, Object>> clientDebitMonitoring(Map<String, Object> param) {
        openCurrentSession();
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            // Defaults are written into the caller's map, so a map passed in comes back with the
            // added keys.
            if (param == null) param = new HashMap<>();
            // to_date is compared with dates directly, unlike listWithBalance, so documents later
            // on the same day are excluded when to_date carries a time. It also anchors the day
            // count: days from to_date to the later of the last sale invoice and the last payment.
            // Each of those falls back to the client's creation date, and the count is NULL when
            // both are missing.
            if (!param.containsKey("to_date") || param.get("to_date") == null) param.put("to_date", new Date());
            if (!param.containsKey("include_passives")) param.put("include_passives", Boolean.FALSE);
            // When include_returns is true, returns are not subtracted from total purchases.
            // Otherwise purchase_net is sales minus returns, per currency.
            if (!param.containsKey("include_returns")) param.put("include_returns", Boolean.FALSE);
            // Only added when the key is absent; a key present with a null value is passed through
            // unchanged.
            if (!param.containsKey("account_type")) param.put("account_type", 3);
            // Target sid 1 gives amount_1 + amount_2 × rate, and sid 2 gives amount_2 + amount_1 ÷
            // rate. With rate 10, balances 50 and 5 convert to 100 under sid 1 and 10 under sid 2.
            // Any other sid gives NULL columns. A missing rate counts as 1, and NULLIF turns a
            // zero divisor into NULL.
            if (!param.containsKey("target_currency_sid")) param.put("target_currency_sid", 2);

            // dc_balance pivots the signed sums of ii, pr_to and pr_from, plus opening balances,
            // into amount_1 and amount_2. last_invoice uses DISTINCT ON to keep each client's
            // latest type-2 invoice, with the higher id winning a date tie. last_payment keeps
            // each client's latest positive receipt sent. Limits come from the
            // DEALER_CLIENT_DEBT_LIMIT setting JSON, where a blank limit becomes NULL. The day
            // index is min(100, days × 100 / 90) in integer division, so 10 days gives 11 and 45
            // days gives 50. Rows are ordered by amount_1 and then amount_2, descending;
            // PostgreSQL puts NULL first in that order.
            String sql = "WITH\n" +
                    "ii AS (\n" +
                    "    SELECT i.client_id,\n" +
                    "           ii.currency_sid,\n" +
                    "           SUM(COALESCE((-1) * ii.action_type * (ii.amount - COALESCE(ii.price_discount_amount, 0)), 0)) AS amount\n" +
                    "    FROM invoice_item ii\n" +
                    "    LEFT JOIN invoice i ON i.id = ii.invoice_id\n" +
                    "    WHERE ii.status != 2 AND i.status NOT IN (2,3) AND i.date <= :to_date\n" +
                    "    GROUP BY ii.currency_sid, i.client_id\n" +
                    "),\n" +
                    "pr_to AS (\n" +
                    "    SELECT pr.to_client_id AS client_id, pr.currency_sid, SUM(COALESCE(pr.amount, 0)) AS amount\n" +
                    "    FROM payment_receipt pr\n" +
                    "    WHERE pr.status NOT IN (2,3) AND pr.date <= :to_date\n" +
                    "    GROUP BY pr.currency_sid, pr.to_client_id\n" +
                    "),\n" +
                    "pr_from AS (\n" +
                    "    SELECT pr.from_client_id AS client_id, pr.currency_sid, SUM(COALESCE(pr.amount * -1, 0)) AS amount\n" +
                    "    FROM payment_receipt pr\n" +
                    "    WHERE pr.status NOT IN (2,3) AND pr.date <= :to_date\n" +
                    "    GROUP BY pr.currency_sid, pr.from_client_id\n" +
                    "),\n" +
                    "last_invoice AS (\n" +
                    "    SELECT DISTINCT ON (i.client_id)\n" +
                    "        i.client_id, i.id AS invoice_id, i.date AS invoice_date, i.created_user_id AS manager_id\n" +
                    "    FROM invoice i\n" +
                    "    WHERE i.status NOT IN (2,3) AND i.type = 2 AND i.date <= :to_date\n" +
                    "    ORDER BY i.client_id, i.date DESC, i.id DESC\n" +
                    "),\n" +
                    "last_purchase_amount AS (\n" +
                    "    SELECT li.client_id,\n" +
                    "           ABS(SUM(CASE WHEN ii.currency_sid = 1 THEN (ii.amount - COALESCE(ii.price_discount_amount,0)) * ii.action_type ELSE 0 END)) AS last_purchase_amount_1,\n" +
                    "           ABS(SUM(CASE WHEN ii.currency_sid = 2 THEN (ii.amount - COALESCE(ii.price_discount_amount,0)) * ii.action_type ELSE 0 END)) AS last_purchase_amount_2\n" +
                    "    FROM last_invoice li\n" +
                    "    JOIN invoice_item ii ON ii.invoice_id = li.invoice_id\n" +
                    "    WHERE ii.status != 2\n" +
                    "    GROUP BY li.client_id\n" +
                    "),\n" +
                    "last_payment AS (\n" +
                    "    SELECT * FROM (\n" +
                    "        SELECT pr.from_client_id AS client_id, pr.date AS last_payment_date,\n" +
                    "               SUM(CASE WHEN pr.currency_sid = 1 THEN pr.amount ELSE 0 END) AS last_payment_amount_1,\n" +
                    "               SUM(CASE WHEN pr.currency_sid = 2 THEN pr.amount ELSE 0 END) AS last_payment_amount_2,\n" +
                    "               ROW_NUMBER() OVER (PARTITION BY pr.from_client_id ORDER BY pr.date DESC, pr.id DESC) rn\n" +
                    "        FROM payment_receipt pr\n" +
                    "        WHERE pr.status NOT IN (2,3) AND pr.date <= :to_date AND pr.amount > 0\n" +
                    "        GROUP BY pr.from_client_id, pr.date, pr.id\n" +
                    "    ) x WHERE rn = 1\n" +
                    "),\n" +
                    "usd_to_uzs AS (\n" +
                    "    SELECT cr.rate\n" +
                    "    FROM t_currency_rate cr\n" +
                    "    WHERE cr.from_currency_sid = 2 AND cr.to_currency_sid = 1 AND cr.date <= :to_date\n" +
                    "    ORDER BY cr.date DESC LIMIT 1\n" +
                    "),\n" +
                    "raw_limit_json AS (\n" +
                    "    SELECT cast((elem->>'id') as bigint) AS client_id,\n" +
                    "           cast(NULLIF(elem->>'limit','') as numeric) AS limit_amount,\n" +
                    "           cast((elem->>'currencySid') as int) AS currency_sid\n" +
                    "    FROM t_dealer_setting s\n" +
                    "    CROSS JOIN LATERAL jsonb_array_elements(cast(s.value as jsonb)) elem\n" +
                    "    WHERE s.setting_type = 'DEALER_CLIENT_DEBT_LIMIT'\n" +
                    "),\n" +
                    "limits AS (\n" +
                    "    SELECT client_id,\n" +
                    "           COALESCE(SUM(CASE WHEN currency_sid = 1 THEN limit_amount END),0) AS limit_uzs,\n" +
                    "           COALESCE(SUM(CASE WHEN currency_sid = 2 THEN limit_amount END),0) AS limit_usd\n" +
                    "    FROM raw_limit_json GROUP BY client_id\n" +
                    "),\n" +
                    "dc_balance AS (\n" +
                    "    SELECT t.client_id,\n" +
                    "           SUM(CASE WHEN t.currency_sid = 1 THEN t.amount END) AS amount_1,\n" +
                    "           SUM(CASE WHEN t.currency_sid = 2 THEN t.amount END) AS amount_2\n" +
                    "    FROM (\n" +
                    "        SELECT dc.id AS client_id, dc.currency_sid, dc.opening_balance AS amount FROM dealer_client dc\n" +
                    "        UNION ALL SELECT client_id, currency_sid, amount FROM ii\n" +
                    "        UNION ALL SELECT client_id, currency_sid, amount FROM pr_to\n" +
                    "        UNION ALL SELECT client_id, currency_sid, amount FROM pr_from\n" +
                    "    ) t LEFT JOIN t_currency c ON t.currency_sid = c.sid\n" +
                    "    GROUP BY t.client_id\n" +
                    "),\n" +
                    "dpd_calc AS (\n" +
                    "    SELECT dc.id AS client_id,\n" +
                    "           CASE WHEN li.invoice_date IS NULL AND lp.last_payment_date IS NULL THEN NULL\n" +
                    "                ELSE cast((cast(:to_date as date) - GREATEST(COALESCE(cast(li.invoice_date as date), cast(dc.created as date) ), COALESCE(cast(lp.last_payment_date as date) , cast(dc.created as date) ))) as int)\n" +
                    "           END AS current_dpd_days\n" +
                    "    FROM dealer_client dc\n" +
                    "    LEFT JOIN last_invoice li ON li.client_id = dc.id\n" +
                    "    LEFT JOIN last_payment lp ON lp.client_id = dc.id\n" +
                    "),\n" +
                    "rate_on_last_invoice AS (\n" +
                    "    SELECT li.client_id,\n" +
                    "           r.rate AS rate_li\n" +
                    "    FROM last_invoice li\n" +
                    "    LEFT JOIN LATERAL (\n" +
                    "        SELECT cr.rate FROM t_currency_rate cr\n" +
                    "        WHERE cr.from_currency_sid = 2 AND cr.to_currency_sid = 1 AND cr.date <= li.invoice_date\n" +
                    "        ORDER BY cr.date DESC LIMIT 1\n" +
                    "    ) r ON TRUE\n" +
                    "),\n" +
                    "rate_on_last_payment AS (\n" +
                    "    SELECT lp.client_id,\n" +
                    "           r.rate AS rate_lp\n" +
                    "    FROM last_payment lp\n" +
                    "    LEFT JOIN LATERAL (\n" +
                    "        SELECT cr.rate FROM t_currency_rate cr\n" +
                    "        WHERE cr.from_currency_sid = 2 AND cr.to_currency_sid = 1 AND cr.date <= lp.last_payment_date\n" +
                    "        ORDER BY cr.date DESC LIMIT 1\n" +
                    "    ) r ON TRUE\n" +
                    "),\n" +
                    "-- payments + returns to'plami (to'lov NET uchun)\n" +
                    "payments AS (\n" +
                    "    SELECT pr.from_client_id AS client_id, pr.currency_sid, SUM(COALESCE(pr.amount,0)) AS amt\n" +
                    "    FROM payment_receipt pr\n" +
                    "    WHERE pr.status NOT IN (2,3) AND pr.date <= :to_date AND pr.amount > 0\n" +
                    "    GROUP BY pr.from_client_id, pr.currency_sid\n" +
                    "),\n" +
                    "returns AS (\n" +
                    "    SELECT i.client_id, ii.currency_sid,\n" +
                    "           SUM((ii.amount - COALESCE(ii.price_discount_amount,0)) * ii.action_type) AS amt_as_payment\n" +
                    "    FROM invoice i\n" +
                    "    JOIN invoice_item ii ON ii.invoice_id = i.id AND ii.status NOT IN (2,3)\n" +
                    "    WHERE i.status NOT IN (2,3) AND i.type = 3 AND i.date <= :to_date\n" +
                    "    GROUP BY i.client_id, ii.currency_sid\n" +
                    "),\n" +
                    "combined_pr AS (\n" +
                    "    SELECT client_id, currency_sid, amt FROM payments\n" +
                    "    UNION ALL\n" +
                    "    SELECT client_id, currency_sid, amt_as_payment FROM returns\n" +
                    "),\n" +
                    "payments_net AS (\n" +
                    "    SELECT c.client_id,\n" +
                    "           SUM(c.amt) FILTER (WHERE c.currency_sid = 1) AS total_payment_1,\n" +
                    "           SUM(c.amt) FILTER (WHERE c.currency_sid = 2) AS total_payment_2\n" +
                    "    FROM combined_pr c\n" +
                    "    GROUP BY c.client_id\n" +
                    "),\n" +
                    "-- purchase NET (sales - returns)\n" +
                    "i_agg AS (\n" +
                    "    SELECT i.client_id, i.type,\n" +
                    "           SUM(CASE WHEN ii.currency_sid = 1 THEN (ii.amount - COALESCE(ii.price_discount_amount,0)) * ii.action_type ELSE 0 END) AS amount_1,\n" +
                    "           SUM(CASE WHEN ii.currency_sid = 2 THEN (ii.amount - COALESCE(ii.price_discount_amount,0)) * ii.action_type ELSE 0 END) AS amount_2\n" +
                    "    FROM invoice i\n" +
                    "    JOIN invoice_item ii ON ii.invoice_id = i.id\n" +
                    "    WHERE i.status NOT IN (2,3) AND ii.status != 2 AND i.date <= :to_date\n" +
                    "    GROUP BY i.client_id, i.type\n" +
                    "),\n" +
                    "i_sale AS (\n" +
                    "    SELECT client_id, -1 * SUM(amount_1) AS sale_1, -1 * SUM(amount_2) AS sale_2\n" +
                    "    FROM i_agg WHERE type = 2 GROUP BY client_id\n" +
                    "),\n" +
                    "i_return AS (\n" +
                    "    SELECT client_id, SUM(amount_1) AS ret_1, SUM(amount_2) AS ret_2\n" +
                    "    FROM i_agg WHERE type = 3 GROUP BY client_id\n" +
                    "),\n" +
                    "purchase_net AS (\n" +
                    "    SELECT COALESCE(s.client_id, r.client_id) AS client_id,\n" +
                    "          COALESCE(s.sale_1,0) - (CASE WHEN :include_returns THEN 0 ELSE COALESCE(r.ret_1,0) END) AS total_purchase_1,\n" +
                    "          COALESCE(s.sale_2,0) - (CASE WHEN :include_returns THEN 0 ELSE COALESCE(r.ret_2,0) END) AS total_purchase_2\n" +
                    "    FROM i_sale s FULL JOIN i_return r ON r.client_id = s.client_id\n" +
                    ")\n" +
                    "SELECT\n" +
                    "    dc.id,\n" +
                    "    dc.printable_name,\n" +
                    "    dc.phone,\n" +
                    "    dc.status,\n" +
                    "    COALESCE(db.amount_1, 0) AS t_debt_1,\n" +
                    "    COALESCE(db.amount_2, 0) AS t_debt_2,\n" +
                    "    lp.last_payment_date,\n" +
                    "    lp.last_payment_amount_1,\n" +
                    "    lp.last_payment_amount_2,\n" +
                    "    li.invoice_date AS last_purchase_date,\n" +
                    "    COALESCE(lpa.last_purchase_amount_1,0) AS last_purchase_amount_1,\n" +
                    "    COALESCE(lpa.last_purchase_amount_2,0) AS last_purchase_amount_2,\n" +
                    "    du.id    AS last_sales_manager_id,\n" +
                    "    du.name  AS last_sales_manager_name,\n" +
                    "    du.login AS last_sales_manager_login,\n" +
                    "    (COALESCE(lim.limit_uzs,0)) AS credit_limit_1,\n" +
                    "    (COALESCE(lim.limit_usd,0)) AS credit_limit_2,\n" +
                    "    CASE WHEN (COALESCE(lim.limit_uzs,0) + COALESCE(lim.limit_usd,0) * COALESCE(u.rate,1)) > 0\n" +
                    "         THEN 100 * (COALESCE(db.amount_1,0) + COALESCE(db.amount_2,0) * COALESCE(u.rate,1)) / (COALESCE(lim.limit_uzs,0) + COALESCE(lim.limit_usd,0) * COALESCE(u.rate,1))\n" +
                    "         ELSE 0 END AS limit_utilization_percent,\n" +
                    "    d.current_dpd_days,\n" +
                    "    LEAST(100, ROUND(coalesce(d.current_dpd_days, 0) * 100 / 90)) AS current_dpd_days_index,\n" +
                    "    COALESCE(pn.total_payment_1, 0)  AS total_payment_1,\n" +
                    "    COALESCE(pn.total_payment_2, 0)  AS total_payment_2,\n" +
                    "    COALESCE(pu.total_purchase_1, 0) AS total_purchase_1,\n" +
                    "    COALESCE(pu.total_purchase_2, 0) AS total_purchase_2,\n" +
                    "    -- === HAMMASINI target_currency ga konvertatsiya qilingan ustunlar (1=UZS, 2=USD) ===\n" +
                    "    CASE WHEN :target_currency_sid = 1 THEN (COALESCE(db.amount_1,0) + COALESCE(db.amount_2,0) * COALESCE(u.rate,1))\n" +
                    "         WHEN :target_currency_sid = 2 THEN (COALESCE(db.amount_2,0) + COALESCE(db.amount_1,0) / NULLIF(COALESCE(u.rate,1),0))\n" +
                    "         ELSE NULL END AS t_debt_target,\n" +
                    "    CASE WHEN :target_currency_sid = 1 THEN (COALESCE(pn.total_payment_1,0) + COALESCE(pn.total_payment_2,0) * COALESCE(u.rate,1))\n" +
                    "         WHEN :target_currency_sid = 2 THEN (COALESCE(pn.total_payment_2,0) + COALESCE(pn.total_payment_1,0) / NULLIF(COALESCE(u.rate,1),0))\n" +
                    "         ELSE NULL END AS total_payment_target,\n" +
                    "    CASE WHEN :target_currency_sid = 1 THEN (COALESCE(pu.total_purchase_1,0) + COALESCE(pu.total_purchase_2,0) * COALESCE(u.rate,1))\n" +
                    "         WHEN :target_currency_sid = 2 THEN (COALESCE(pu.total_purchase_2,0) + COALESCE(pu.total_purchase_1,0) / NULLIF(COALESCE(u.rate,1),0))\n" +
                    "         ELSE NULL END AS total_purchase_target,\n" +
                    "    CASE WHEN :target_currency_sid = 1 THEN (COALESCE(lp.last_payment_amount_1,0) + COALESCE(lp.last_payment_amount_2,0) * COALESCE(rlp.rate_lp, u.rate, 1))\n" +
                    "         WHEN :target_currency_sid = 2 THEN (COALESCE(lp.last_payment_amount_2,0) + COALESCE(lp.last_payment_amount_1,0) / NULLIF(COALESCE(rlp.rate_lp, u.rate, 1),0))\n" +
                    "         ELSE NULL END AS last_payment_amount_target,\n" +
                    "    CASE WHEN :target_currency_sid = 1 THEN (COALESCE(lpa.last_purchase_amount_1,0) + COALESCE(lpa.last_purchase_amount_2,0) * COALESCE(rli.rate_li, u.rate, 1))\n" +
                    "         WHEN :target_currency_sid = 2 THEN (COALESCE(lpa.last_purchase_amount_2,0) + COALESCE(lpa.last_purchase_amount_1,0) / NULLIF(COALESCE(rli.rate_li, u.rate, 1),0))\n" +
                    "         ELSE NULL END AS last_purchase_amount_target\n" +
                    "\n" +
                    "FROM dealer_client dc\n" +
                    "LEFT JOIN dc_balance           db  ON db.client_id = dc.id\n" +
                    "LEFT JOIN last_invoice         li  ON li.client_id = dc.id\n" +
                    "LEFT JOIN last_purchase_amount lpa ON lpa.client_id = dc.id\n" +
                    "LEFT JOIN dealer_user          du  ON du.id        = li.manager_id\n" +
                    "LEFT JOIN last_payment         lp  ON lp.client_id = dc.id\n" +
                    "LEFT JOIN usd_to_uzs           u   ON TRUE\n" +
                    "LEFT JOIN limits               lim ON lim.client_id= dc.id\n" +
                    "LEFT JOIN dpd_calc             d   ON d.client_id  = dc.id\n" +
                    "LEFT JOIN rate_on_last_invoice rli ON rli.client_id= dc.id\n" +
                    "LEFT JOIN rate_on_last_payment rlp ON rlp.client_id= dc.id\n" +
                    "LEFT JOIN payments_net         pn  ON pn.client_id = dc.id\n" +
                    "LEFT JOIN purchase_net         pu  ON pu.client_id = dc.id\n" +
                    "WHERE dc.account_type = :account_type\n" +
                    "  AND ((:include_passives AND dc.status != 2) OR (NOT :include_passives AND dc.status NOT IN (2,3))) AND ( COALESCE(db.amount_1,0) > 0 OR COALESCE(db.amount_2,0) > 0 )\n" +
                    " ORDER BY db.amount_1 DESC, db.amount_2 DESC\n";

            // limit_utilization_percent is 100 × (debt_1 + debt_2 × rate) / (limit_1 + limit_2 ×
            // rate) when the denominator is positive, and 0 otherwise. With rate 10, debts 50 and
            // 5, and limits 100 and 10, it is 100 × 100 / 200 = 50. The rate is the latest rate
            // from sid 2 to sid 1 on or before to_date. Last payment and last purchase instead use
            // the rate on their own dates, falling back to that rate.
            result = dealerClientDao.findSQL(sql, param);
        } catch (Exception ex) {
            // On failure the message is logged and the empty list built above is returned.
            log.print(StringConfig.getValue("err.db.list") + "\\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return result;
    }
}
