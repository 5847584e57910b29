/*
 * Lists table names as enum constants and splits them into a server-side group and a client-side
 * group through two static factory methods.
 */
package uz.akfadealer.desktop.common.util;

import java.util.Arrays;
import java.util.List;

public enum TableName {

    //SERVER SIDE
    currency,
    currency_rate,
    unit,
    segment,
    product_group,
    product,
    product_rate,

    product_discount,
    price_discount,

    region,
    serias,
    dealer,
    dealer_segment_percent,
    dealer_setting,
    terminal,

    //CLIENT SIDE
    dealer_role,
    dealer_user,
    dealer_client,
    payment_receipt,
    invoice_v2,
    invoice_item,
    log_history;

    /**
     * Each call builds a new fixed-size list in declaration order; a newly added constant appears
     * in neither group until listed here or in clientSide.
     */
    public static List<TableName> serverSide() {
        return Arrays.asList(
                currency,
                currency_rate,
                unit,
                segment,
                product_group,
                product,
                product_rate,
                product_discount,
                price_discount,
                region,
                serias,
                dealer,
                dealer_segment_percent,
                dealer_setting,
                terminal
        );
    }

    /**
     * Holds the remaining seven constants, so the two groups together cover every value.
     */
    public static List<TableName> clientSide() {
        return Arrays.asList(
                dealer_role,
                dealer_user,
                dealer_client,
                payment_receipt,
                invoice_v2,
                invoice_item,
                log_history);
    }
}
