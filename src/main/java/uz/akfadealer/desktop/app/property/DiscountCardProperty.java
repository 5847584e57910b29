/*
 * Holds a discount card's number together with the dealer and client it belongs to as observable
 * JavaFX properties for binding. Unlike the user wrapper, the dealer and client are stored
 * directly as entity objects, with no conversion to or from property types.
 */
package uz.akfadealer.desktop.app.property;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Tdealer;

public class DiscountCardProperty extends BaseProperty {

    /**
     * Each property object is created once and only its value changes, so bindings made through
     * the property accessors stay valid after the setters run.
     */
    private StringProperty numberCard = new SimpleStringProperty();
    private ObjectProperty<Tdealer> dealer = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClient> dealerClient = new SimpleObjectProperty<>();

    public String getNumberCard() {
        return numberCard.get();
    }

    public StringProperty numberCardProperty() {
        return numberCard;
    }

    public void setNumberCard(String numberCard) {
        this.numberCard.set(numberCard);
    }

    public Tdealer getDealer() {
        return dealer.get();
    }

    public ObjectProperty<Tdealer> dealerProperty() {
        return dealer;
    }

    public void setDealer(Tdealer dealer) {
        this.dealer.set(dealer);
    }

    public DealerClient getDealerClient() {
        return dealerClient.get();
    }

    public ObjectProperty<DealerClient> dealerClientProperty() {
        return dealerClient;
    }

    public void setDealerClient(DealerClient dealerClient) {
        this.dealerClient.set(dealerClient);
    }

}
