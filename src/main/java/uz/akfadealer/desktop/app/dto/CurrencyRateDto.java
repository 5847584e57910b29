package uz.akfadealer.desktop.app.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Server view of one t_currency_rate row: 1 unit of fromCurrencySid = rate units of toCurrencySid
 * from date on.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrencyRateDto {
    private Long sid;
    private Long fromCurrencySid;
    private Long toCurrencySid;
    /**
     * For example, rate 12500 means 1 unit of fromCurrencySid equals 12500 units of toCurrencySid.
     */
    private BigDecimal rate;
    private Date date;
}
