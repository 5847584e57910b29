/*
 * Mapped superclass that gives each server entity its key, timestamps and status columns. It
 * registers a Hibernate type named "json" so subclasses can map JSON columns. isNew and
 * getUniqueId both derive from sid.
 */
package uz.akfadealer.desktop.app.entity.base;

import com.vladmihalcea.hibernate.type.json.JsonType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;

import uz.akfadealer.common.util.BaseObject;
import uz.akfadealer.desktop.common.entity.EntityStatus;

@MappedSuperclass
@TypeDefs({@TypeDef(name = "json", typeClass = JsonType.class)})
public class BaseServerEntity extends BaseObject {
    // There is no generator annotation, so sid must be assigned before persisting; until it is
    // set, isNew reports true.
    @Id
    @Column(unique = true)
    private Long sid;
    private Date created;
    private Date updated;

    // ORDINAL stores each constant's position, so reordering or inserting EntityStatus constants
    // changes the meaning of rows already stored.
    @Enumerated(EnumType.ORDINAL)
    private EntityStatus status;

    public boolean isNew() {
        return getSid() == null;
    }

    @Override
    public Long getUniqueId() {
        return getSid();
    }

    public Long getSid() {
        return sid;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public EntityStatus getStatus() {
        return status;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setStatus(EntityStatus status) {
        this.status = status;
    }
}
