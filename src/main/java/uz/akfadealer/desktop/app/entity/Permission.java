/*
 * Lists the application's permission constants, each tied to exactly one Group. A Group finds its
 * permissions with getChildren by scanning all constants, and isEnableForUser is false only for
 * DEALER_USER and DEALER_ROLE. Text for both permissions and groups comes from EnumUtil over the
 * properties StringConfig loads, keyed by the constant. A stored string is turned back into a
 * constant by findPermission, which matches names case-insensitively over an unmodifiable list of
 * all constants.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uz.akfadealer.common.util.EnumUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Declaration order here is the order that both getChildren and asList return.
 */
public enum Permission {

    //User
    DEALER_USER_ADD(Group.DEALER_USER),
    DEALER_USER_EDIT(Group.DEALER_USER),
    DEALER_USER_DELETE(Group.DEALER_USER),
    DEALER_USER_LIST(Group.DEALER_USER),

    //Client
    DEALER_CLIENT_ADD(Group.DEALER_CLIENT),
    DEALER_CLIENT_EDIT(Group.DEALER_CLIENT),
    DEALER_CLIENT_DELETE(Group.DEALER_CLIENT),
    DEALER_CLIENT_LIST(Group.DEALER_CLIENT),
    CHANGE_OPENING_BALANCE(Group.DEALER_CLIENT),

    //Dealer Role
    DEALER_ROLE_ADD(Group.DEALER_ROLE),
    DEALER_ROLE_EDIT(Group.DEALER_ROLE),
    DEALER_ROLE_DELETE(Group.DEALER_ROLE),
    DEALER_ROLE_LIST(Group.DEALER_ROLE),

    //Components
    PRODUCT(Group.COMPONENTS),
    PRODUCT_GROUP(Group.COMPONENTS),

    //Transaction sales
    TRANSACTION_SALES_ADD(Group.TRANSACTION_SALES),
    TRANSACTION_SALES_EDIT(Group.TRANSACTION_SALES),
    TRANSACTION_SALES_DELETE(Group.TRANSACTION_SALES),
    ARCHIVE_TRANSACTION_SALES(Group.TRANSACTION_SALES),
    EXCEED_DEALER_CLIENT_DEBT_LIMIT(Group.TRANSACTION_SALES),
    UPDATE_DEALER_CLIENT_DEBT_LIMIT(Group.TRANSACTION_SALES),

    //Transaction purchase
    TRANSACTION_PURCHASE_ADD(Group.TRANSACTION_PURCHASE),
    TRANSACTION_PURCHASE_EDIT(Group.TRANSACTION_PURCHASE),
    TRANSACTION_PURCHASE_DELETE(Group.TRANSACTION_PURCHASE),
    ARCHIVE_TRANSACTION_PURCHASE(Group.TRANSACTION_PURCHASE),

    //Transaction payment
    TRANSACTION_PAYMENT_ADD(Group.TRANSACTION_PAYMENT),
    TRANSACTION_PAYMENT_EDIT(Group.TRANSACTION_PAYMENT),
    TRANSACTION_PAYMENT_DELETE(Group.TRANSACTION_PAYMENT),

    //Transaction receipt
    TRANSACTION_RECEIPT_ADD(Group.TRANSACTION_RECEIPT),
    TRANSACTION_RECEIPT_EDIT(Group.TRANSACTION_RECEIPT),
    TRANSACTION_RECEIPT_DELETE(Group.TRANSACTION_RECEIPT),
    //Transaction withdraw money
    TRANSACTION_WITHDRAW_MONEY_ADD(Group.TRANSACTION_WITHDRAW_MONEY),
    TRANSACTION_WITHDRAW_MONEY_EDIT(Group.TRANSACTION_WITHDRAW_MONEY),
    TRANSACTION_WITHDRAW_MONEY_DELETE(Group.TRANSACTION_WITHDRAW_MONEY),
    //Transaction contra
    TRANSACTION_CONTRA_ADD(Group.TRANSACTION_CONTRA),
    TRANSACTION_CONTRA_EDIT(Group.TRANSACTION_CONTRA),
    TRANSACTION_CONTRA_DELETE(Group.TRANSACTION_CONTRA),
    //Transaction return from client
    TRANSACTION_RETURN_FROM_CLIENT_ADD(Group.TRANSACTION_RETURN_FROM_CLIENT),
    TRANSACTION_RETURN_FROM_CLIENT_EDIT(Group.TRANSACTION_RETURN_FROM_CLIENT),
    TRANSACTION_RETURN_FROM_CLIENT_DELETE(Group.TRANSACTION_RETURN_FROM_CLIENT),
    ARCHIVE_TRANSACTION_RETURN_FROM_CLIENT(Group.TRANSACTION_RETURN_FROM_CLIENT),
    //Transaction return to base
    TRANSACTION_RETURN_TO_BASE_ADD(Group.TRANSACTION_RETURN_TO_BASE),
    TRANSACTION_RETURN_TO_BASE_EDIT(Group.TRANSACTION_RETURN_TO_BASE),
    TRANSACTION_RETURN_TO_BASE_DELETE(Group.TRANSACTION_RETURN_TO_BASE),
    ARCHIVE_TRANSACTION_RETURN_TO_BASE(Group.TRANSACTION_RETURN_TO_BASE),

    //Transaction Physical stock
    TRANSACTION_PHYSICAL_STOCK_ADD(Group.TRANSACTION_PHYSICAL_STOCK),
    TRANSACTION_PHYSICAL_STOCK_EDIT(Group.TRANSACTION_PHYSICAL_STOCK),
    TRANSACTION_PHYSICAL_STOCK_DELETE(Group.TRANSACTION_PHYSICAL_STOCK),
    ARCHIVE_TRANSACTION_PHYSICAL_STOCK(Group.TRANSACTION_PHYSICAL_STOCK),

    //Report
    REPORT_SALES(Group.REPORT),
    REPORT_PURCHASES(Group.REPORT),
    REPORT_CLIENTS(Group.REPORT),
    REPORT_SUPPLIERS(Group.REPORT),
    CLIENT_BALANCE(Group.REPORT),
    DEBT_MONITORING(Group.REPORT),
    CLIENT_DISCOUNT_BALANCE(Group.REPORT),
    DISCOUNT_CARD_HISTORY(Group.REPORT),
    SUPPLIER_BALANCE(Group.REPORT),
    CLIENT_RATING(Group.REPORT),
    GOODS_TURNOVER(Group.REPORT),
    GOODS_TURNOVER_BY_PURCHASE_RATE(Group.REPORT),
    OSTATOK(Group.REPORT),
    INCOME(Group.REPORT),
    SALES_BY_DATE(Group.REPORT),
    SALES_BY_MONTH(Group.REPORT),
    PRODUCT_RATE_CHANGE(Group.REPORT),
    CLIENT_HISTORY(Group.REPORT),
    DAYBOOK(Group.REPORT),
    SALES_BY_CLIENT(Group.REPORT),
    PRICE_DISCOUNT_REPORT(Group.REPORT),
    CURRENCY_RATE(Group.REPORT),

    //Utilities
    UTILITY_SYNCHRONIZE(Group.UTILITY),
    UTILITY_BLOCKING(Group.UTILITY),
    UTILITY_UPDATING(Group.UTILITY),
    DB_BACKUP(Group.UTILITY);


    /**
     * Every group is enabled for users unless it is built with Group(false), as DEALER_USER and
     * DEALER_ROLE are.
     */
    public enum Group {

        DEALER_USER(false),
        DEALER_CLIENT,
        DEALER_ROLE(false),
        TRANSACTION_SALES,
        TRANSACTION_PURCHASE,
        TRANSACTION_PAYMENT,
        TRANSACTION_CONTRA,
        TRANSACTION_WITHDRAW_MONEY,
        TRANSACTION_RECEIPT,
        TRANSACTION_RETURN_FROM_CLIENT,
        TRANSACTION_PHYSICAL_STOCK,
        TRANSACTION_RETURN_TO_BASE,
        COMPONENTS,
        REPORT,
        UTILITY;

        Group() {
        }

        /**
         * The field initializer runs before this body, so the false passed here overrides the
         * default true.
         */
        Group(boolean enableForUser) {
            this.enableForUser = enableForUser;
        }

        private boolean enableForUser = true;

        /**
         * Builds a new mutable list on each call by scanning all Permission values in order; for
         * example, DEALER_ROLE yields DEALER_ROLE_ADD, DEALER_ROLE_EDIT, DEALER_ROLE_DELETE and
         * DEALER_ROLE_LIST.
         */
        public List<Permission> getChildren() {
            List<Permission> result = new ArrayList<>();
            for (Permission rp : Permission.values()) {
                if (rp.isInGroup(this)) {
                    result.add(rp);
                }
            }
            return result;
        }

        /**
         * Text for this group is fetched anew on each call through EnumUtil over StringConfig's
         * resource properties.
         */
        public String getValue() {
            return EnumUtil.create(this, StringConfig.getPropertiesFromResource()).getText();
        }

        public boolean isEnableForUser() {
            return enableForUser;
        }
    }

    public enum Root {
        ROOT
    }

    private Group group;

    /**
     * Runs once per constant while the enum class initializes, so an exception from EnumUtil or
     * StringConfig here makes the whole Permission type fail to load.
     */
    Permission(Group group) {
        this.group = group;
        this.value = EnumUtil.create(this, StringConfig.getPropertiesFromResource()).getText();
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Identity comparison suffices because enum constants are singletons; a null group gives
     * false.
     */
    public boolean isInGroup(Group group) {
        return this.group == group;
    }

    /**
     * Looks the text up again on each call through the same EnumUtil call the constructor makes.
     */
    public String getValue() {
        return EnumUtil.create(this, StringConfig.getPropertiesFromResource()).getText();
    }

    private String value;

    public static String SPLIT_KEY = ";";


    /**
     * Built once from values() in declaration order; add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<Permission> asList = Collections.unmodifiableList(Arrays.asList(values()));


    /**
     * Linear, case-insensitive match on name(): "dealer_user_add" returns DEALER_USER_ADD. An
     * unknown or null id returns null, so callers must check the result.
     */
    public static Permission findPermission(String id) {
        Optional<Permission> p = asList.stream().filter(permission -> permission.name().equalsIgnoreCase(id)).findFirst();
        Permission permission = null;
        if (p.isPresent())
            permission = p.get();
        return permission;
    }
}
