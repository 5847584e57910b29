/*
 * Helpers that turn Hibernate native-query data to and from Java values: getFieldType maps a class
 * to one of the integer type codes, setParams uses those codes to bind each named parameter to an
 * SQLQuery with the matching typed setter, and the get methods read result rows given as
 * column-name maps into DealerClient, ReportClientProperty or a count array. A single static
 * ObjectMapper is shared by all calls for the list conversion. No method keeps state between
 * calls.
 */
package uz.akfadealer.desktop.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.hibernate.SQLQuery;

import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;

public class Parser {
    /**
     * Type codes returned by getFieldType and switched on in setParams; _NOT_VARIABLE marks a
     * class with no code.
     */
    public static final int _NOT_VARIABLE = -1;
    public static final int _FLOAT = 1;
    public static final int _INT = 0;
    public static final int _DOUBLE = 2;
    public static final int _STRING = 3;
    public static final int _CHAR = 4;
    public static final int _DATE = 5;
    public static final int _BOOLEAN = 6;
    public static final int _SHORT = 7;
    public static final int _LONG = 8;
    public static final int _BYTE = 9;

    /**
     * Shared Jackson mapper used only by getDealerClients.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Checks run in order and the first match wins; a primitive class token is only assignable
     * from itself, so for short and byte only the primitive types match, and Date also matches its
     * subclasses. For example Integer.class gives _INT (0), while BigDecimal.class gives
     * _NOT_VARIABLE.
     */
    public static int getFieldType(final Class CLASS) {
      if (long.class.isAssignableFrom(CLASS) || Long.class.isAssignableFrom(CLASS)) {
        return _LONG;
      } else if (int.class.isAssignableFrom(CLASS) || Integer.class.isAssignableFrom(CLASS)) {
        return _INT;
      } else if (short.class.isAssignableFrom(CLASS)) {
        return _SHORT;
      } else if (byte.class.isAssignableFrom(CLASS)) {
        return _BYTE;
      } else if (boolean.class.isAssignableFrom(CLASS) || Boolean.class.isAssignableFrom(CLASS)) {
        return _BOOLEAN;
      } else if (float.class.isAssignableFrom(CLASS) || Float.class.isAssignableFrom(CLASS)) {
        return _FLOAT;
      } else if (double.class.isAssignableFrom(CLASS) || Double.class.isAssignableFrom(CLASS)) {
        return _DOUBLE;
      } else if (String.class.isAssignableFrom(CLASS)) {
        return _STRING;
      } else if (char.class.isAssignableFrom(CLASS) || Character.class.isAssignableFrom(CLASS)) {
        return _CHAR;
      } else if (Date.class.isAssignableFrom(CLASS)) {
        return _DATE;
      } else {
        return _NOT_VARIABLE;
      }
    }

    /**
     * Binds every map entry as a named parameter, picking the setter from the runtime class of the
     * value, which is always a boxed or reference type here. A value whose code has no case, such
     * as a BigDecimal, is passed over without binding.
     */
    public static void setParams(Map<String, Object> parametrs, SQLQuery query) {
        for (String key : parametrs.keySet()) {

            Object value = parametrs.get(key);
            if (value == null) {
                // A null value is bound through setString so the parameter still receives SQL
                // null.
                query.setString(key, (String) value);
            } else {
                switch (getFieldType(value.getClass())) {
                    case Parser._FLOAT:
                        query.setFloat(key, (Float) value);
                        break;
                    case Parser._INT:
                        query.setInteger(key, (Integer) value);
                        break;
                    case Parser._DOUBLE:
                        query.setDouble(key, (Double) value);
                        break;
                    case Parser._STRING:
                        query.setString(key, (String) value);
                        break;
                    case Parser._CHAR:
                        query.setCharacter(key, (Character) value);
                        break;
                    case Parser._DATE:
                        query.setDate(key, (Date) value);
                        break;
                    case Parser._BOOLEAN:
                        query.setBoolean(key, (Boolean) value);
                        break;
                    case Parser._SHORT:
                        query.setShort(key, (Short) value);
                        break;
                    case Parser._LONG:
                        query.setLong(key, (Long) value);
                        break;
                    case Parser._BYTE:
                        query.setByte(key, (Byte) value);
                        break;
                }
            }
        }
    }

    public static List<DealerClient> getDealerClients(List data) {
        // Jackson converts each element, usually a column-name map, into a DealerClient by
        // matching keys to its properties.
        List<DealerClient> dealerClients = objectMapper.convertValue(data, objectMapper.getTypeFactory().constructCollectionType(List.class, DealerClient.class));
        return dealerClients;
    }

    /**
     * Copies each column that is present and non-null into the matching setter, leaving absent
     * ones at the DealerClient defaults; the casts expect id as BigInteger and money columns as
     * BigDecimal, and a value of another type throws ClassCastException.
     */
    public static DealerClient getDealerClient(Map data) {

        DealerClient client = new DealerClient();

        if (data.containsKey("id") && data.get("id") != null)
            client.setId(((BigInteger) data.get("id")).longValue());

        if (data.containsKey("info") && data.get("info") != null)
            client.setInfo((String) data.get("info"));

        if (data.containsKey("first_name") && data.get("first_name") != null)
            client.setFirstName((String) data.get("first_name"));

        if (data.containsKey("last_name") && data.get("last_name") != null)
            client.setLastName((String) data.get("last_name"));

        if (data.containsKey("patronymic") && data.get("patronymic") != null)
            client.setPatronymic((String) data.get("patronymic"));

        if (data.containsKey("printable_name") && data.get("printable_name") != null)
            client.setPrintableName((String) data.get("printable_name"));

        if (data.containsKey("discount_card") && data.get("discount_card") != null)
            client.setDiscountCard((String) data.get("discount_card"));

        if (data.containsKey("seriesSids") && data.get("seriesSids") != null)
            client.setSeriesSids((String) data.get("seriesSids"));

        if (data.containsKey("phone") && data.get("phone") != null)
            client.setPhone((String) data.get("phone"));

        if (data.containsKey("birthday") && data.get("birthday") != null)
            client.setBirthday((Date) data.get("birthday"));

        if (data.containsKey("balance") && data.get("balance") != null)
            client.setBalance((BigDecimal) data.get("balance"));

        if (data.containsKey("discount_balance") && data.get("discount_balance") != null)
            client.setDiscountBalance((BigDecimal) data.get("discount_balance"));

        // A currency is attached only when currency_code is set; currency_sid is read as a number
        // through MapUtils and defaults to 0, so a row with currency_code "USD" and no sid gives a
        // currency with sid 0.
        if (data.containsKey("currency_code") && data.get("currency_code") != null) {
            CurrencyProperty currency = new CurrencyProperty();
            currency.setSid(MapUtils.getLong(data, "currency_sid", Long.valueOf(0L)));
            currency.setCode((String) data.get("currency_code"));
            client.setCurrency(currency.toEntity());
        }

        return client;

    }

    public static ReportClientProperty getReportClient(Map data) {

        ReportClientProperty client = new ReportClientProperty();

        // Here id is read as Long, not BigInteger as in getDealerClient.
        if (data.containsKey("id") && data.get("id") != null)
            client.setId((Long) data.get("id"));

        if (data.containsKey("info") && data.get("info") != null)
            client.setInfo((String) data.get("info"));

        if (data.containsKey("name") && data.get("name") != null)
            client.setName((String) data.get("name"));

        if (data.containsKey("balance") && data.get("balance") != null)
            client.setDebt((BigDecimal) data.get("balance"));

        // The upper-case BALANCE key is checked after balance, so when both are present its value
        // is the debt that remains.
        if (data.containsKey("BALANCE") && data.get("BALANCE") != null)
            client.setDebt((BigDecimal) data.get("BALANCE"));

        if (data.containsKey("BALANCE") && data.get("BALANCE") != null)
            client.setDebt((BigDecimal) data.get("BALANCE"));

        if (data.containsKey("BALANCE") && data.get("BALANCE") != null)
            client.setDebt((BigDecimal) data.get("BALANCE"));

        return client;

    }

    /**
     * Returns the three counts in the fixed order invoice, to-payment, from-payment, with 0 for a
     * missing or null column; for example a row holding only invoicecount 3 gives [3, 0, 0].
     * Values must be BigInteger.
     */
    public static long[] clientCheckForHasInvoice(Map data) {
        long invoiceCount = 0;
        if (data.containsKey("invoicecount") && data.get("invoicecount") != null)
            invoiceCount = ((BigInteger) data.get("invoicecount")).longValue();

        long toPaymentCount = 0;
        if (data.containsKey("topaymentcount") && data.get("topaymentcount") != null)
            toPaymentCount = ((BigInteger) data.get("topaymentcount")).longValue();

        long fromPaymentCount = 0;
        if (data.containsKey("frompaymentcount") && data.get("frompaymentcount") != null)
            fromPaymentCount = ((BigInteger) data.get("frompaymentcount")).longValue();

        return new long[]{invoiceCount, toPaymentCount, fromPaymentCount};

    }
}
