/*
 * JPA entity for the t_terminal table. It inherits the sid key, created and updated timestamps and
 * status from BaseServerEntity, and adds a lazily loaded dealer reference plus device, version,
 * printer and code columns. GlobalExceptionHandler reads getCode() from the current terminal and
 * sends it with its error reports.
 */
package uz.akfadealer.desktop.app.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_terminal", schema = "")
public class Tterminal extends BaseServerEntity {

    private String code;

    /**
     * LAZY means the dealer row is fetched on first access through the Hibernate proxy, so reading
     * it after the session closes can throw a lazy initialization exception.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dealer_sid")
    private Tdealer dealer;

    @Column(name = "device_name")
    private String deviceName;

    @Column(name = "version_code")
    private String versionCode;

    /**
     * A Boolean wrapper, so a NULL column stays null here rather than becoming false; callers must
     * handle null before unboxing.
     */
    @Column(name = "server_computer")
    private Boolean serverComputer;

    @Column(name = "thermal_printer")
    private String thermalPrinter;

    @Column(name = "standard_printer")
    private String standardPrinter;

    @Column(name = "code_v2")
    private String codeV2;

    public String getCode() {
        return code;
    }

    public Tdealer getDealer() {
        return dealer;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public Boolean getServerComputer() {
        return serverComputer;
    }

    public String getThermalPrinter() {
        return thermalPrinter;
    }

    public String getStandardPrinter() {
        return standardPrinter;
    }

    public String getCodeV2() {
        return codeV2;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDealer(Tdealer dealer) {
        this.dealer = dealer;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setServerComputer(Boolean serverComputer) {
        this.serverComputer = serverComputer;
    }

    public void setThermalPrinter(String thermalPrinter) {
        this.thermalPrinter = thermalPrinter;
    }

    public void setStandardPrinter(String standardPrinter) {
        this.standardPrinter = standardPrinter;
    }

    public void setCodeV2(String codeV2) {
        this.codeV2 = codeV2;
    }
}
