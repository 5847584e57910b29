/*
 * Holds the session state for the logged-in user: user, roles and the permissions derived from
 * them, dealer, terminal, default currency, client debt limits, latest currency rates, settings
 * choices, amount scale, rounding mode and language. A single lazily created instance is shared.
 * Builder.build writes every field of that instance, so a later build replaces the whole earlier
 * session state, including with nulls for anything not set. After login, a few setters update
 * single fields, and the query methods read the stored lists.
 */
package uz.akfadealer.desktop.app;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import uz.akfadealer.desktop.app.controller.SettingsController;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.DealerRoleProperty;
import uz.akfadealer.desktop.app.property.DealerUserProperty;

public class AppManager {

    private static AppManager manager;

    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * Builder.build also goes through here.
     */
    public static AppManager getInstance() {
        if (manager == null) {
            manager = new AppManager();
        }
        return manager;
    }

    /**
     * Same text as the login of the built-in root user that AuthenticationUtil.initDefaultUser
     * creates.
     */
    public static String ROOT = "root";
    private DealerUserProperty user;
    private CurrencyProperty currency;
    /**
     * Starts empty so hasPermission and hasGroup return false before any build, but build replaces
     * it with whatever list the builder holds.
     */
    private List<Permission> permissions = new ArrayList<>();
    private DealerProperty dealer;
    private Tterminal terminal;
    /**
     * Starts as an empty map, but build overwrites it with the builder's value, which stays null
     * unless clientDebtLimits was called.
     */
    private Map<Long, Set<DebtModel>> clientDebtLimits = new HashMap<>();
    private List<CurrencyRateProperty> latestCurrencyRates = new ArrayList<>();
    private SettingsController.CurrencyRateByDate currencyRateByDateSettingForInvoice;
    private SettingsController.CurrencyRateByDate currencyRateByDateSettingForPayment;
    private SettingsController.SalesType salesTypeSettingForClientDebt;
    private Integer amountScale;
    private RoundingMode amountRoundingMode;
    private Locale appLanguage;
    private List<DealerRoleProperty> roles;

    /**
     * Defaults are scale 2, HALF_EVEN rounding and the "ru" locale. Fields left unset reach the
     * manager as null.
     */
    public static class Builder {

        private DealerUserProperty user;
        private CurrencyProperty currency;
        private List<Permission> permissions = new ArrayList<>();
        private List<DealerRoleProperty> roles;
        private DealerProperty dealer;
        private Tterminal terminal;
        private Map<Long, Set<DebtModel>> clientDebtLimits;
        private List<CurrencyRateProperty> latestCurrencyRates = new ArrayList<>();
        private SettingsController.CurrencyRateByDate currencyRateByDateSettingForInvoice;
        private SettingsController.CurrencyRateByDate currencyRateByDateSettingForPayment;
        private SettingsController.SalesType salesTypeSettingForClientDebt;
        private Integer amountScale = 2;
        private RoundingMode amountRoundingMode = RoundingMode.HALF_EVEN;
        private Locale appLanguage = Locale.forLanguageTag("ru"); // Russian language is by default

        /**
         * Fails on a null user because roles are read from it at once. Order matters: calling
         * permissions(list) afterwards drops the role-derived permissions, while calling it before
         * makes the role permissions get appended to that list.
         */
        public Builder user(DealerUserProperty user) {
            this.user = user;
            roles(user.getRoles());
            return this;
        }

        /**
         * Each stored key is resolved through Permission.findPermission, and keys that resolve to
         * null are skipped by permission(). A permission granted by two roles is added twice;
         * hasPermission and hasGroup still give the same answer.
         */
        public Builder roles(List<DealerRoleProperty> roles) {
            this.roles = roles;
            for (DealerRoleProperty role : roles) {
                role.getPermissionsAsList().forEach(permissionKey -> {
                    permission(Permission.findPermission(permissionKey));
                });
            }
            return this;
        }

        public Builder currency(CurrencyProperty currency) {
            this.currency = currency;
            return this;
        }

        public Builder dealer(DealerProperty dealer) {
            this.dealer = dealer;
            return this;
        }

        public Builder permissions(List<Permission> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Recreates the list if permissions(null) cleared it, and ignores a null permission so
         * unknown keys never enter the list.
         */
        public Builder permission(Permission permission) {
            if (this.permissions == null) {
                this.permissions = new ArrayList<>();
            }
            if (permission == null) {
                return this;
            }
            this.permissions.add(permission);
            return this;
        }

        public Builder terminal(Tterminal terminal) {
            this.terminal = terminal;
            return this;
        }

        public Builder clientDebtLimits(Map<Long, Set<DebtModel>> clientDebtLimits) {
            this.clientDebtLimits = clientDebtLimits;
            return this;
        }

        public Builder latestCurrencyRates(List<CurrencyRateProperty> latestCurrencyRates) {
            this.latestCurrencyRates = latestCurrencyRates;
            return this;
        }

        public Builder currencyRateByDateSettingForInvoice(SettingsController.CurrencyRateByDate currencyRateByDateSettingForInvoice) {
            this.currencyRateByDateSettingForInvoice = currencyRateByDateSettingForInvoice;
            return this;
        }

        public Builder currencyRateByDateSettingForPayment(SettingsController.CurrencyRateByDate currencyRateByDateSettingForPayment) {
            this.currencyRateByDateSettingForPayment = currencyRateByDateSettingForPayment;
            return this;
        }

        public Builder salesTypeSettingForClientDebt(SettingsController.SalesType salesTypeSettingForClientDebt) {
            this.salesTypeSettingForClientDebt = salesTypeSettingForClientDebt;
            return this;
        }

        public Builder amountScale(Integer amountScale) {
            this.amountScale = amountScale;
            return this;
        }

        public Builder amountRoundingMode(RoundingMode amountRoundingMode) {
            this.amountRoundingMode = amountRoundingMode;
            return this;
        }

        public Builder appLanguage(Locale appLanguage) {
            this.appLanguage = appLanguage;
            return this;
        }

        /**
         * Fills the shared instance instead of a new object. Example: if currency() was never
         * called, the manager's currency becomes null and getDefaultCurrency falls back to the
         * dealer's currency.
         */
        public AppManager build() {
            AppManager manager = AppManager.getInstance();
            manager.user = user;
            manager.currency = currency;
            manager.permissions = permissions;
            manager.dealer = dealer;
            manager.terminal = terminal;
            manager.clientDebtLimits = clientDebtLimits;
            manager.latestCurrencyRates = latestCurrencyRates;
            manager.currencyRateByDateSettingForInvoice = currencyRateByDateSettingForInvoice;
            manager.currencyRateByDateSettingForPayment = currencyRateByDateSettingForPayment;
            manager.salesTypeSettingForClientDebt = salesTypeSettingForClientDebt;
            manager.amountScale = amountScale;
            manager.amountRoundingMode = amountRoundingMode;
            manager.appLanguage = appLanguage;
            manager.roles = roles;
            return manager;
        }
    }

    public DealerUserProperty getLoggedUser() {
        return this.user;
    }

    /**
     * Lookup order is the explicit currency, then the dealer's currency, then null when neither is
     * set.
     */
    public CurrencyProperty getDefaultCurrency() {
        if (this.currency != null) {
            return this.currency;
        }
        if (this.dealer != null) {
            return this.dealer.getCurrency();
        }
        return null;
    }

    public DealerProperty getDealer() {
        return this.dealer;
    }

    public Map<Long, Set<DebtModel>> getClientDebtLimits() {
        return this.clientDebtLimits;
    }

    /**
     * Replaces the whole map reference; the old map is not merged.
     */
    public void updateClientDebtLimits(Map<Long, Set<DebtModel>> clientDebtLimits) {
        this.clientDebtLimits = clientDebtLimits;
    }

    public void setDealer(DealerProperty dealer) {
        this.dealer = dealer;
    }

    public Tterminal getTerminal() {
        return this.terminal;
    }

    /**
     * Linear search that relies on Permission equality; false when no permissions are held.
     */
    public boolean hasPermission(Permission permission) {
        if (permission == null) {
            return false;
        }
        return permissions.contains(permission);
    }

    /**
     * True as soon as any held permission belongs to the group; an empty list gives false.
     */
    public boolean hasGroup(Permission.Group group) {
        if (group == null) {
            return false;
        }
        for (Permission permission : permissions) {
            boolean result = permission.isInGroup(group);
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equal ids, including two nulls, return null because no conversion is needed. Otherwise the
     * first stored rate whose both ends are in the pair wins, in list order. Example: a stored
     * rate from 1 to 2 is also returned for the query (2, 1), so callers must read getFromCurrency
     * to know which way it converts.
     */
    public CurrencyRateProperty getLatestCurrencyRate(Long currency1, Long currency2) {
        if (Objects.equals(currency1, currency2)) {
            return null;
        }
        // Rate between the two currencies, in either direction
        return latestCurrencyRates
                .stream()
                .filter(currencyRate -> Arrays.asList(currency1, currency2).contains(currencyRate.getFromCurrency().getSid())
                && Arrays.asList(currency1, currency2).contains(currencyRate.getToCurrency().getSid()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the stored list itself, so changes made by a caller affect later
     * getLatestCurrencyRate lookups.
     */
    public List<CurrencyRateProperty> getLatestCurrencyRates() {
        return latestCurrencyRates;
    }

    /**
     * Replaces the list used by getLatestCurrencyRate; passing null makes later rate lookups fail.
     */
    public void setLatestCurrencyRates(List<CurrencyRateProperty> currencyRates) {
        this.latestCurrencyRates = currencyRates;
    }

    public SettingsController.CurrencyRateByDate getCurrencyRateByDateSettingForInvoice() {
        return currencyRateByDateSettingForInvoice;
    }

    public SettingsController.CurrencyRateByDate getCurrencyRateByDateSettingForPayment() {
        return currencyRateByDateSettingForPayment;
    }

    public SettingsController.SalesType getSalesTypeSettingForClientDebt() {
        return salesTypeSettingForClientDebt;
    }

    public void setSalesTypeSettingForClientDebt(SettingsController.SalesType salesTypeSettingForClientDebt) {
        this.salesTypeSettingForClientDebt = salesTypeSettingForClientDebt;
    }

    public Integer getAmountScale() {
        return amountScale;
    }

    public RoundingMode getAmountRoundingMode() {
        return amountRoundingMode;
    }

    public void setAmountScale(Integer amountScale) {
        this.amountScale = amountScale;
    }

    public void setAmountRoundingMode(RoundingMode roundingMode) {
        this.amountRoundingMode = roundingMode;
    }

    public Locale getAppLanguage() {
        return appLanguage;
    }

    public List<DealerRoleProperty> getRoles() {
        return this.roles;
    }
}
