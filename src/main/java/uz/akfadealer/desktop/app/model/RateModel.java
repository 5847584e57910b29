/*
 * Plain mutable holder of five BigDecimal values. No method here computes one value from another,
 * so keeping them consistent is up to callers, and the no-arg constructor leaves every field null.
 */
package uz.akfadealer.desktop.app.model;

import java.math.BigDecimal;

public class RateModel {
    private BigDecimal percent;
    private BigDecimal percentMinus;
    private BigDecimal publicRate;
    private BigDecimal rate;
    private BigDecimal income;

    public BigDecimal getPercent() {
        return percent;
    }

    public BigDecimal getPercentMinus() {
        return percentMinus;
    }

    public BigDecimal getPublicRate() {
        return publicRate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getIncome() {
        return income;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }

    public void setPercentMinus(BigDecimal percentMinus) {
        this.percentMinus = percentMinus;
    }

    public void setPublicRate(BigDecimal publicRate) {
        this.publicRate = publicRate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setIncome(BigDecimal income) {
        this.income = income;
    }

    public RateModel() {
    }

    /**
     * All five parameters share the BigDecimal type, so arguments passed in the wrong order still
     * compile. The order is percent, percentMinus, publicRate, rate, income.
     */
    public RateModel(BigDecimal percent, BigDecimal percentMinus, BigDecimal publicRate, BigDecimal rate, BigDecimal income) {
        this.percent = percent;
        this.percentMinus = percentMinus;
        this.publicRate = publicRate;
        this.rate = rate;
        this.income = income;
    }
}
