package uz.akfadealer.desktop.app.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Order placed for a dealer client through the smart API; its lines come separately as Items.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {
    /**
     * Unknown JSON properties are skipped, so extra fields from the API do not break reading.
     */
    private Long id;
    /**
     * Local dealer_client id of the buyer.
     */
    private Long dealerClientId;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        /**
         * Product sid.
         */
        private Long productId;
        /**
         * BigDecimal keeps fractional quantities exact.
         */
        private BigDecimal quantity;
    }
}
