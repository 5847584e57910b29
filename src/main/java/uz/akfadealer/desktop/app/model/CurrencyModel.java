/*
 * Mutable pair of a currency sid and code; toString labels it "InvoiceModel" and prints sid as id,
 * for example InvoiceModel{id=1, code='USD'}.
 */
package uz.akfadealer.desktop.app.model;

public class CurrencyModel {
    Long sid;
    String code;

    @Override
    public String toString() {
        return "InvoiceModel{" +
                "id=" + sid +
                ", code='" + code + '\'' +
                '}';
    }

    public Long getSid() {
        return sid;
    }

    public String getCode() {
        return code;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CurrencyModel(Long sid, String code) {
        this.sid = sid;
        this.code = code;
    }

    public CurrencyModel() {
    }
}
