/*
 * Moves data between CSV-style files and a PostgreSQL database in both directions for a dealer
 * desktop client. Import methods build table-specific SQL and hand it to baseImport, which loads
 * each file into a per-transaction temp table and upserts it into the matching t_ table by sid.
 * Export methods select this dealer's unsynced rows, renaming columns and adding a dealer_id, and
 * write them through baseExport. fullImport and fullExport walk the TableName lists and report
 * progress through callbacks. updateSidsInDealerSide rewrites local foreign keys to server ids,
 * and updateHasSynced flags rows by the ids a caller passes in.
 */
package uz.akfadealer.desktop.app.service;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.internal.SessionImpl;

import uz.akfadealer.common.util.copy.CopyResult;
import uz.akfadealer.common.util.copy.CopyUtil;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.TableName;

/**
 * Every public import or export opens and closes its own Hibernate session through the BaseService
 * helpers, so calls are independent and do not share a transaction.
 */
public class CopyService extends BaseService {

    /**
     * Extracts the raw JDBC connection behind the Hibernate session so CopyUtil and plain
     * Statements can use it; the connection belongs to the session and is not closed here.
     */
    private Connection getConnection(Session session) throws SQLException {
        // The cast succeeds only when openCurrentSession returns Hibernate's SessionImpl; any
        // other Session implementation throws ClassCastException.
        SessionImpl sessionImpl = (SessionImpl) session;
        return sessionImpl.connection();
    }

    /**
     * Loads one file and merges it into its target table inside a single transaction, returning
     * the row count reported by CopyUtil and the sids produced by the upsert's RETURNING clause.
     */
    private CopyResult baseImport(String filePath, String queryTempTable, String queryImport, String queryUpsert) throws SQLException, IOException {
        // The -1 size is overwritten on success, and any failure throws instead of returning this
        // value.
        CopyResult result = CopyResult.build(-1L);

        try {
            Session session = openCurrentSession();
            Connection connection = getConnection(session);
            // Autocommit must be off because each temp table is created ON COMMIT DROP; with
            // autocommit on it would be dropped as soon as the CREATE finished, before the file
            // could be loaded into it.
            connection.setAutoCommit(false);
            // The same Statement runs both the temp-table DDL and the upsert query; the file load
            // in between goes through CopyUtil on the same connection and therefore the same
            // transaction.
            Statement stmt = connection.createStatement();

            // create temp table
            stmt.execute(queryTempTable);

            // import
            long size = CopyUtil.copyFromFile(connection, filePath, queryImport);

            // upsert from the temp table and collect the returned sids
            ResultSet rs = stmt.executeQuery(queryUpsert);
            // Commit makes the upsert permanent and, through ON COMMIT DROP, discards the temp
            // table. An exception before this line leaves the transaction uncommitted when the
            // session is closed.
            connection.commit();
            // Each RETURNING row holds one sid, either newly inserted or updated on conflict, read
            // from the first column.
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }

            rs.close();
            stmt.close();

            // size is what CopyUtil reported for the file load, so it can differ from ids.size()
            // if the upsert touched a different number of rows.
            result.size(size).ids(ids);
        } catch (SQLException e) {
            // Both catch blocks print the trace and rethrow the same checked type wrapping the
            // original, so callers see SQLException or IOException with the cause attached.
            e.printStackTrace();
            throw new SQLException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            // Runs on success and failure alike, so the session, and with it the connection
            // obtained above, is released after every import.
            closeCurrentSession();
        }

        return result;
    }

    /**
     * Writes the rows of a table name or a parenthesised SELECT to the given path through
     * CopyUtil, returning the count CopyUtil reports. No autocommit change is made because the
     * export only reads.
     */
    private long baseExport(String filePath, String tableOrQuery) throws SQLException, IOException {
        long result = -1L;

        try {
            Session session = openCurrentSession();
            Connection connection = getConnection(session);
            // tableOrQuery is passed through untouched; the export methods below always send a
            // parenthesised query string.
            result = CopyUtil.copyToFile(connection, filePath, tableOrQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new SQLException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            closeCurrentSession();
        }

        return result;
    }

    /**
     * Each importX method supplies three strings that must list the same columns in the same
     * order. The temp table copies the target's column types with WITH NO DATA, the import spec
     * names the temp table and the column order expected from the file, and the upsert inserts
     * SELECT * from the temp table, which works only because the temp table was created with
     * exactly that column list.
     */
    public CopyResult importCurrency(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_currency ON COMMIT DROP AS SELECT sid, created, updated, status, code, description, current, front FROM t_currency WITH NO DATA";
        String queryImport = "tmp_currency(sid, created, updated, status, code, description, current, front)";
        // On a sid conflict every listed column, sid included, is overwritten with the incoming
        // row through EXCLUDED, so the file's values replace the local ones completely.
        String queryUpsert = "INSERT INTO t_currency(sid, created, updated, status, code, description, current, front) SELECT * FROM tmp_currency ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, code=EXCLUDED.code, description=EXCLUDED.description, current=EXCLUDED.current, front=EXCLUDED.front RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same three-string pattern as importCurrency for currency rates. Adding a column means adding
     * it to all three strings, including the SET list, or the new value is inserted but never
     * updated on conflict.
     */
    public CopyResult importCurrencyRate(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_currency_rate ON COMMIT DROP AS SELECT sid, created, updated, status, from_currency_sid, to_currency_sid, rate, date FROM t_currency_rate WITH NO DATA";
        String queryImport = "tmp_currency_rate(sid, created, updated, status, from_currency_sid, to_currency_sid, rate, date)";
        String queryUpsert = "INSERT INTO t_currency_rate(sid, created, updated, status, from_currency_sid, to_currency_sid, rate, date) SELECT * FROM tmp_currency_rate ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, from_currency_sid=EXCLUDED.from_currency_sid, to_currency_sid=EXCLUDED.to_currency_sid, rate=EXCLUDED.rate, date=EXCLUDED.date RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for units, with six columns in each list.
     */
    public CopyResult importUnit(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_unit ON COMMIT DROP AS SELECT sid, created, updated, status, name, symbol FROM t_unit WITH NO DATA";
        String queryImport = "tmp_unit(sid, created, updated, status, name, symbol)";
        String queryUpsert = "INSERT INTO t_unit(sid, created, updated, status, name, symbol) SELECT * FROM tmp_unit ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name, symbol=EXCLUDED.symbol RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for segments, with five columns in each list.
     */
    public CopyResult importSegment(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_segment ON COMMIT DROP AS SELECT sid, created, updated, status, name FROM t_segment WITH NO DATA";
        String queryImport = "tmp_segment(sid, created, updated, status, name)";
        String queryUpsert = "INSERT INTO t_segment(sid, created, updated, status, name) SELECT * FROM tmp_segment ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for product groups. parent_sid is copied as given, and nothing here orders
     * parents before children within the file.
     */
    public CopyResult importProductGroup(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_product_group ON COMMIT DROP AS SELECT sid, created, updated, status, name, parent_sid, info FROM t_product_group WITH NO DATA";
        String queryImport = "tmp_product_group(sid, created, updated, status, name, parent_sid, info)";
        String queryUpsert = "INSERT INTO t_product_group(sid, created, updated, status, name, parent_sid, info) SELECT * FROM tmp_product_group ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name, parent_sid=EXCLUDED.parent_sid, info=EXCLUDED.info RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for products with thirteen columns; the column order in the file must match
     * this list exactly.
     */
    public CopyResult importProduct(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_product ON COMMIT DROP AS SELECT sid, created, updated, status, name, group_sid, base_unit_sid, alternate_unit_sid, base_unit_val, alternate_unit_val, access_to_return_product, restriction_period, segment_sid FROM t_product WITH NO DATA";
        String queryImport = "tmp_product(sid, created, updated, status, name, group_sid, base_unit_sid, alternate_unit_sid, base_unit_val, alternate_unit_val, access_to_return_product, restriction_period, segment_sid)";
        String queryUpsert = "INSERT INTO t_product(sid, created, updated, status, name, group_sid, base_unit_sid, alternate_unit_sid, base_unit_val, alternate_unit_val, access_to_return_product, restriction_period, segment_sid) SELECT * FROM tmp_product ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name, group_sid=EXCLUDED.group_sid, base_unit_sid=EXCLUDED.base_unit_sid, alternate_unit_sid=EXCLUDED.alternate_unit_sid, base_unit_val=EXCLUDED.base_unit_val, alternate_unit_val=EXCLUDED.alternate_unit_val, access_to_return_product=EXCLUDED.access_to_return_product, restriction_period=EXCLUDED.restriction_period, segment_sid=EXCLUDED.segment_sid RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for product rates, including both the main and alternate currency sids.
     */
    public CopyResult importProductRate(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_product_rate ON COMMIT DROP AS SELECT sid, created, updated, status, date, product_sid, rate, currency_sid, alt_currency_sid FROM t_product_rate WITH NO DATA";
        String queryImport = "tmp_product_rate(sid, created, updated, status, date, product_sid, rate, currency_sid, alt_currency_sid)";
        String queryUpsert = "INSERT INTO t_product_rate(sid, created, updated, status, date, product_sid, rate, currency_sid, alt_currency_sid) SELECT * FROM tmp_product_rate ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, date=EXCLUDED.date, product_sid=EXCLUDED.product_sid, rate=EXCLUDED.rate, currency_sid=EXCLUDED.currency_sid, alt_currency_sid=EXCLUDED.alt_currency_sid RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for product discounts, using the fromdate, todate and discountpercentages
     * columns as they are named in t_product_discount.
     */
    public CopyResult importProductDiscount(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_product_discount ON COMMIT DROP AS SELECT sid, created, updated, status, fromdate, todate, product_sid, discountpercentages FROM t_product_discount WITH NO DATA";
        String queryImport = "tmp_product_discount(sid, created, updated, status, fromdate, todate, product_sid, discountpercentages)";
        String queryUpsert = "INSERT INTO t_product_discount(sid, created, updated, status, fromdate, todate, product_sid, discountpercentages) SELECT * FROM tmp_product_discount ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, fromdate=EXCLUDED.fromdate, todate=EXCLUDED.todate, product_sid=EXCLUDED.product_sid, discountpercentages=EXCLUDED.discountpercentages RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for price discounts, which differ from importProductDiscount only in the table
     * and the price_discount column.
     */
    public CopyResult importPriceDiscount(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_price_discount ON COMMIT DROP AS SELECT sid, created, updated, status, fromdate, todate, product_sid, price_discount FROM t_price_discount WITH NO DATA";
        String queryImport = "tmp_price_discount(sid, created, updated, status, fromdate, todate, product_sid, price_discount)";
        String queryUpsert = "INSERT INTO t_price_discount(sid, created, updated, status, fromdate, todate, product_sid, price_discount) SELECT * FROM tmp_price_discount ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, fromdate=EXCLUDED.fromdate, todate=EXCLUDED.todate, product_sid=EXCLUDED.product_sid, price_discount=EXCLUDED.price_discount RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for regions, including parent_sid and type.
     */
    public CopyResult importRegion(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_region ON COMMIT DROP AS SELECT sid, created, updated, status, name, parent_sid, type FROM t_region WITH NO DATA";
        String queryImport = "tmp_region(sid, created, updated, status, name, parent_sid, type)";
        String queryUpsert = "INSERT INTO t_region(sid, created, updated, status, name, parent_sid, type) SELECT * FROM tmp_region ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name, parent_sid=EXCLUDED.parent_sid, type=EXCLUDED.type RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for series, backed by the tmp_series and t_series tables.
     */
    public CopyResult importSeries(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_series ON COMMIT DROP AS SELECT sid, created, updated, status, name, parent_sid FROM t_series WITH NO DATA";
        String queryImport = "tmp_series(sid, created, updated, status, name, parent_sid)";
        String queryUpsert = "INSERT INTO t_series(sid, created, updated, status, name, parent_sid) SELECT * FROM tmp_series ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name, parent_sid=EXCLUDED.parent_sid RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for dealers, except that syncing_terminal_sid sits inside SQL block comments in
     * all three strings. That column is therefore neither loaded from the file nor overwritten on
     * conflict, so an existing local value survives an import.
     */
    public CopyResult importDealer(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_dealer ON COMMIT DROP AS SELECT sid, created, updated, status, name, dealer_code, currency_sid, " +
                "/*syncing_terminal_sid, */limitunsynced, appversion, access_to_return_product, last_synced_date FROM t_dealer WITH NO DATA";
        // The file's column order must match this list with syncing_terminal_sid absent, because
        // the block comment removes it from the load spec as well.
        String queryImport = "tmp_dealer(sid, created, updated, status, name, dealer_code, currency_sid, " +
                "/*syncing_terminal_sid, */limitunsynced, appversion, access_to_return_product, last_synced_date)";
        // The commented-out column is skipped both in the INSERT list and in the SET clause, so it
        // stays consistent with the temp table, which also lacks it.
        String queryUpsert = "INSERT INTO t_dealer(sid, created, updated, status, name, dealer_code, currency_sid, " +
                "/*syncing_terminal_sid, */limitunsynced, appversion, access_to_return_product, last_synced_date) SELECT * FROM " +
                "tmp_dealer ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, name=EXCLUDED.name, dealer_code=EXCLUDED.dealer_code, currency_sid=EXCLUDED.currency_sid, " +
                "/*syncing_terminal_sid=EXCLUDED.syncing_terminal_sid, */limitunsynced=EXCLUDED.limitunsynced, appversion=EXCLUDED.appversion, " +
                "access_to_return_product=EXCLUDED.access_to_return_product, last_synced_date=EXCLUDED.last_synced_date RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for dealer segment percentages, keyed by sid like all the others rather than by
     * dealer and segment.
     */
    public CopyResult importDealerSegmentPercent(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_dealer_segment_percent ON COMMIT DROP AS SELECT sid, created, updated, status, dealer_sid, segment_sid, date, percent FROM t_dealer_segment_percent WITH NO DATA";
        String queryImport = "tmp_dealer_segment_percent(sid, created, updated, status, dealer_sid, segment_sid, date, percent)";
        String queryUpsert = "INSERT INTO t_dealer_segment_percent(sid, created, updated, status, dealer_sid, segment_sid, date, percent) SELECT * FROM tmp_dealer_segment_percent ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, dealer_sid=EXCLUDED.dealer_sid, segment_sid=EXCLUDED.segment_sid, date=EXCLUDED.date, percent=EXCLUDED.percent RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for dealer settings, carrying both value and cvalue.
     */
    public CopyResult importDealerSetting(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_dealer_setting ON COMMIT DROP AS SELECT sid, created, updated, status, dealer_sid, setting_type, value, cvalue FROM t_dealer_setting WITH NO DATA";
        String queryImport = "tmp_dealer_setting(sid, created, updated, status, dealer_sid, setting_type, value, cvalue)";
        String queryUpsert = "INSERT INTO t_dealer_setting(sid, created, updated, status, dealer_sid, setting_type, value, cvalue) SELECT * FROM tmp_dealer_setting ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, dealer_sid=EXCLUDED.dealer_sid, setting_type=EXCLUDED.setting_type, value=EXCLUDED.value, cvalue=EXCLUDED.cvalue RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Same pattern for terminals.
     */
    public CopyResult importTerminal(String filePath) throws SQLException, IOException {
        String queryTempTable = "CREATE TEMP TABLE tmp_terminal ON COMMIT DROP AS SELECT sid, created, updated, status, code, dealer_sid, device_name, version_code FROM t_terminal WITH NO DATA";
        String queryImport = "tmp_terminal(sid, created, updated, status, code, dealer_sid, device_name, version_code)";
        String queryUpsert = "INSERT INTO t_terminal(sid, created, updated, status, code, dealer_sid, device_name, version_code) SELECT * FROM tmp_terminal ON conflict (sid) DO UPDATE SET sid=EXCLUDED.sid, created=EXCLUDED.created, updated=EXCLUDED.updated, status=EXCLUDED.status, code=EXCLUDED.code, dealer_sid=EXCLUDED.dealer_sid, device_name=EXCLUDED.device_name, version_code=EXCLUDED.version_code RETURNING sid";
        return baseImport(filePath, queryTempTable, queryImport, queryUpsert);
    }

    /**
     * Exports dealer roles not yet synced. COALESCE treats a NULL has_synced as false, so
     * never-flagged rows are included. Local names are mapped to the file's names, such as id to
     * cid and created to reg_date.
     */
    public long exportDealerRole(File file, long dealerSid) throws SQLException, IOException {
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, status, " +
                "name, info, access_to_change_data, access_to_change_data_with_day, permissions, type, server_id " +
                "FROM " +
                "   dealer_role " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        // %d is filled with the dealer sid as a constant column, so with dealerSid 42 every
        // exported row carries dealer_id = 42.
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Exports unsynced dealer users in the same shape, adding the creator and editor ids and a
     * roles column.
     */
    public long exportDealerUser(File file, long dealerSid) throws SQLException, IOException {
        // The roles subquery joins the dealer_role_id values from matching dealer_user_role rows
        // into one comma-separated text, such as "3,7". STRING_AGG has no ORDER BY here, so the
        // order is not fixed, and a user with no roles gets NULL.
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, status, created_user_id AS reg_user_cid, updated_user_id AS edit_user_cid, " +
                "name, login, pass, info, server_id, (select STRING_AGG(CAST(dealer_role_id AS TEXT), ',') from dealer_user_role where dealer_user_id = id) as roles " +
                "FROM " +
                "   dealer_user " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Exports unsynced clients, sending the already translated server-side ids (region_sid,
     * series_sids, currency_sid, alt_currency_sid) under the file's names region_id, series,
     * currency_id and alt_currency_id.
     */
    public long exportDealerClient(File file, long dealerSid) throws SQLException, IOException {
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, status, created_user_id AS reg_user_cid, updated_user_id AS edit_user_cid, " +
                "printable_name, first_name, last_name, patronymic, passport_series, passport_number, birthday, phone, " +
                "info, region_sid AS region_id, series_sids AS series, opening_balance, account_type, type, discount_card, " +
                "currency_sid AS currency_id, currency_val, alt_currency_sid AS alt_currency_id, alt_currency_val, checked_type, company_name, branch, server_id " +
                "FROM " +
                "   dealer_client " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Exports unsynced payment receipts. Local links to other rows (from and to client, bind,
     * invoice) go out as cid columns, while currencies go out as server sids.
     */
    public long exportPaymentReceipt(File file, long dealerSid) throws SQLException, IOException {
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, status, created_user_id AS reg_user_cid, updated_user_id AS edit_user_cid, " +
                "date, from_client_id AS from_client_cid, to_client_id AS to_client_cid, type, amount, action_type, info, currency_sid AS currency_id, currency_val, alt_currency_sid AS alt_currency_id, alt_currency_val, " +
                "bind_id AS bind_cid, last_bind, server_id, invoice_id as invoice_cid " +
                "FROM " +
                "   payment_receipt " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Exports unsynced invoices from the local invoice table. fullExport files this under
     * TableName.invoice_v2.
     */
    public long exportInvoice(File file, long dealerSid) throws SQLException, IOException {
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, status, created_user_id AS reg_user_cid, updated_user_id AS edit_user_cid, " +
                "date, type, client_id AS client_cid, discount_card, info, organization_type, server_id " +
                "FROM " +
                "   invoice " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Exports unsynced invoice items, sending product_sid, the server product id, as product_id
     * alongside the local invoice_id as invoice_cid.
     */
    public long exportInvoiceItem(File file, long dealerSid) throws SQLException, IOException {
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, status, created_user_id AS reg_user_cid, updated_user_id AS edit_user_cid, " +
                "invoice_id AS invoice_cid, product_sid AS product_id, qty, alt_qty, " +
                "actual_qty, rate, amount, income, action_type, currency_sid AS currency_id, currency_val, " +
                "alt_currency_sid AS alt_currency_id, alt_currency_val, bind_id AS bind_cid, last_bind, discount_percent, " +
                "discount_amount, price_discount, price_discount_amount, server_id " +
                "FROM " +
                "   invoice_item " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Exports unsynced log entries, sending terminal_sid, which updateSidsInDealerSide fills, as
     * terminal_id.
     */
    public long exportLogHistory(File file, long dealerSid) throws SQLException, IOException {
        String tableOrQuery = "(SELECT " +
                "   %d AS dealer_id, id AS cid, created AS reg_date, updated AS update_date, " +
                "status, date, terminal_sid AS terminal_id, class_name, exception_msg, server_id " +
                "FROM " +
                "   log_history " +
                "WHERE " +
                "   COALESCE(has_synced, false) = false)";
        tableOrQuery = String.format(tableOrQuery, dealerSid);
        return baseExport(file.getPath(), tableOrQuery);
    }

    /**
     * Imports every server-side table whose file is present, in the order TableName.serverSide()
     * returns. A null or empty list does nothing. Tables without a matching file are skipped
     * silently, and each table is committed on its own by baseImport.
     */
    public void fullImport(List<File> dataSubfiles, String dataUUID, CallbackForImport callback) throws SQLException, IOException {
        if (dataSubfiles != null && dataSubfiles.size() > 0) {
            // Because each table commits separately, an exception partway through stops the loop
            // with earlier tables already saved and later ones untouched.
            for (TableName tableName : TableName.serverSide()) {
                // The expected base name is the table name's string form, an underscore, then the
                // UUID. For currency_rate and UUID "u1" this gives "currency_rate_u1".
                String filename = String.format("%s_%s", tableName, dataUUID);
                // getBaseName drops the directory and the last extension, so
                // "/x/currency_rate_u1.rxr" matches "currency_rate_u1". If two files match, the
                // first in list order wins.
                File dataSubfile = dataSubfiles.stream()
                        .filter(file -> filename.equals(FilenameUtils.getBaseName(file.getName())))
                        .findFirst()
                        .orElse(null);

                // The exists check skips a file that was listed but has since been removed, rather
                // than letting the import fail on it.
                if (dataSubfile != null && dataSubfile.exists()) {
                    // There is no default branch, so any serverSide constant without a case here
                    // is passed over without importing anything.
                    switch (tableName) {
                        case currency -> {
                            CopyResult result = importCurrency(dataSubfile.getPath());
                            // The callback fires only after this table's transaction has
                            // committed. The same pattern repeats for every case below.
                            callback.success(tableName, result);
                        }
                        case currency_rate -> {
                            CopyResult result = importCurrencyRate(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case unit -> {
                            CopyResult result = importUnit(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case segment -> {
                            CopyResult result = importSegment(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case product_group -> {
                            CopyResult result = importProductGroup(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case product -> {
                            CopyResult result = importProduct(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case product_rate -> {
                            CopyResult result = importProductRate(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case product_discount -> {
                            CopyResult result = importProductDiscount(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case price_discount -> {
                            CopyResult result = importPriceDiscount(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case region -> {
                            CopyResult result = importRegion(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        // The enum constant is spelled serias, and it maps to importSeries and the
                        // t_series table.
                        case serias -> {
                            CopyResult result = importSeries(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case dealer -> {
                            CopyResult result = importDealer(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case dealer_segment_percent -> {
                            CopyResult result = importDealerSegmentPercent(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case dealer_setting -> {
                            CopyResult result = importDealerSetting(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                        case terminal -> {
                            CopyResult result = importTerminal(dataSubfile.getPath());
                            callback.success(tableName, result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Exports each client-side table to its own file in directory and returns the table-to-file
     * map so the caller can send the files. Each export runs in its own session, and the callback
     * is called after each file is written.
     */
    public Map<TableName, File> fullExport(File directory, String uuid, long dealerSid, CallbackForExport callback) throws SQLException, IOException {
        // Builds a two-stage template. The literal "%s" arguments survive this first format as
        // placeholders, so directory "/out" and uuid "u1" give "/out/%s_u1.%s".
        String filePath = String.format("%s/%s_%s.%s", directory.getPath(), "%s", uuid, "%s");

        // Fills the template per constant with name() and the fixed extension rxr, for example
        // "/out/dealer_role_u1.rxr". The files are only named here; the exports below create them.
        Map<TableName, File> subfiles = TableName.clientSide().stream()
                .collect(Collectors.toMap(o -> o, o -> new File(String.format(filePath, o.name(), "rxr"))));

        // The exports run in this fixed order. If one throws, the later ones are not written and
        // the map is not returned.
        long roleSize = exportDealerRole(subfiles.get(TableName.dealer_role), dealerSid);
        callback.success(TableName.dealer_role, roleSize);

        long userSize = exportDealerUser(subfiles.get(TableName.dealer_user), dealerSid);
        callback.success(TableName.dealer_user, userSize);

        long clientSize = exportDealerClient(subfiles.get(TableName.dealer_client), dealerSid);
        callback.success(TableName.dealer_client, clientSize);

        long receiptSize = exportPaymentReceipt(subfiles.get(TableName.payment_receipt), dealerSid);
        callback.success(TableName.payment_receipt, receiptSize);

        // The invoice_v2 entry receives the rows of the local invoice table.
        long invoiceSize = exportInvoice(subfiles.get(TableName.invoice_v2), dealerSid);
        callback.success(TableName.invoice_v2, invoiceSize);

        long itemSize = exportInvoiceItem(subfiles.get(TableName.invoice_item), dealerSid);
        callback.success(TableName.invoice_item, itemSize);

        long logSize = exportLogHistory(subfiles.get(TableName.log_history), dealerSid);
        callback.success(TableName.log_history, logSize);

        return subfiles;
    }

    /**
     * Replaces local foreign-key ids with the matching server_id values from the lookup tables, so
     * exported rows refer to server records. Everything runs as one batch inside a session opened
     * with a transaction.
     */
    public void updateSidsInDealerSide() throws Exception {
        try {
            openCurrentSessionwithTransaction();

            // Each statement ends at ";" and the text after "--" up to "\n" is an SQL line
            // comment. So the IS NULL guards are inactive, and every row with a match is rewritten
            // on each call.
            String query = "UPDATE dealer_client SET region_sid = t.server_id FROM region t WHERE region_id=t.id ;--AND region_sid IS NULL; \n" +
                    "UPDATE dealer_client SET series_sids = ( " +
                    "   SELECT string_agg(CAST(t.server_id AS text), ',') FROM series t " +
                    "   WHERE t.id=ANY(CAST(string_to_array(series, ',', '') AS int[])) ) ;--WHERE series_sids IS NULL; \n" +
                    "UPDATE dealer_client SET currency_sid = t.server_id FROM currency t WHERE currency_id=t.id ;--AND currency_sid IS NULL; \n" +
                    "UPDATE dealer_client SET currency_rate_sid = t.server_id FROM currency_rate t WHERE currency_rate_id=t.id ;--AND currency_rate_sid IS NULL; \n" +
                    "UPDATE payment_receipt SET currency_sid = t.server_id FROM currency t WHERE currency_id=t.id ;--AND currency_sid IS NULL; \n" +
                    "UPDATE payment_receipt SET currency_rate_sid = t.server_id FROM currency_rate t WHERE currency_rate_id=t.id ;--AND currency_rate_sid IS NULL; \n" +
                    "UPDATE invoice_item SET product_sid = t.server_id FROM product t WHERE product_id=t.id ;--AND product_sid IS NULL; \n" +
                    "UPDATE invoice_item SET currency_sid = t.server_id FROM currency t WHERE currency_id=t.id ;--AND currency_sid IS NULL; \n" +
                    "UPDATE invoice_item SET currency_rate_sid = t.server_id FROM currency_rate t WHERE currency_rate_id=t.id ;--AND currency_rate_sid IS NULL; \n" +
                    "UPDATE log_history SET terminal_sid = t.server_id FROM terminal t WHERE terminal_id=t.id AND EXISTS(SELECT * FROM t_terminal WHERE sid=t.server_id) ;--AND terminal_sid IS NULL;";

            // dealerDao comes from BaseService and runs the whole multi-statement string as one
            // call.
            dealerDao.executeSql(query);

        } catch (Exception e) {
            e.printStackTrace();
            // Wraps any failure in a plain Exception after printing it. The finally block still
            // closes the transactional session.
            throw new Exception(e);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Flags local rows as synced once their ids have been accepted, one UPDATE per table in the
     * map's iteration order and all inside one transactional session. A null or empty map opens no
     * session at all.
     */
    public void updateHasSynced(Map<TableName, CopyResult> result, CallbackForUpdateHasSynced callback) throws Exception {
        if (result != null && result.size() > 0) {
            try {
                openCurrentSessionwithTransaction();

                // A runtime exception from executeSql or a callback leaves forEach immediately, so
                // later tables are neither updated nor reported, and the catch below wraps the
                // exception.
                result.forEach((tableName, copyResult) -> {
                    switch (tableName) {
                        case dealer_role -> {
                            // The ids become a PostgreSQL array literal: [4, 9] gives "WHERE id =
                            // ANY('{4,9}')". An empty id list gives '{}', which matches no rows.
                            String query = "UPDATE dealer_role SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            // The callback runs right after its table's UPDATE, inside the
                            // still-open transaction.
                            callback.success(tableName, copyResult);
                        }
                        case dealer_user -> {
                            String query = "UPDATE dealer_user SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            callback.success(tableName, copyResult);
                        }
                        case dealer_client -> {
                            String query = "UPDATE dealer_client SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            callback.success(tableName, copyResult);
                        }
                        case payment_receipt -> {
                            String query = "UPDATE payment_receipt SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            callback.success(tableName, copyResult);
                        }
                        // The invoice_v2 key updates the local invoice table, matching the export
                        // mapping in fullExport.
                        case invoice_v2 -> {
                            String query = "UPDATE invoice SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            callback.success(tableName, copyResult);
                        }
                        case invoice_item -> {
                            String query = "UPDATE invoice_item SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            callback.success(tableName, copyResult);
                        }
                        case log_history -> {
                            String query = "UPDATE log_history SET has_synced = true WHERE id = ANY('{%s}')";
                            query = String.format(query, StringUtils.join(copyResult.getIds(), ","));
                            dealerDao.executeSql(query);

                            callback.success(tableName, copyResult);
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(e);
            } finally {
                closeCurrentSessionwithTransaction();
            }
        }
    }

    /**
     * Called by fullImport once per table after its upsert has committed, with the size and sids
     * from baseImport.
     */
    public interface CallbackForImport {
        void success(TableName tableName, CopyResult result);
    }

    /**
     * Called by fullExport once per table after its file is written, with the count returned by
     * CopyUtil.copyToFile.
     */
    public interface CallbackForExport {
        void success(TableName tableName, long size);
    }

    /**
     * Called by updateHasSynced once per table after its has_synced UPDATE has run inside the open
     * transaction.
     */
    public interface CallbackForUpdateHasSynced {
        void success(TableName tableName, CopyResult result);
    }
}
