package uz.akfadealer.desktop.common.entity;

import java.util.Date;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Locally created record: the id comes from the table's bigserial column on insert.
 */
@Getter
@Setter
@MappedSuperclass
public class BaseEntity {

    /**
     * IDENTITY means the database assigns the id. Hibernate inserts on save() to read it back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Date created;
    private Date updated;

    /**
     * Stored as an ordinal, so reordering EntityStatus constants changes what stored rows and the
     * "status not in (2, 3)" filters mean.
     */
    @Enumerated(EnumType.ORDINAL)
    private EntityStatus status;

    // A record is new until the database has given it an id.
    public boolean isNew() {
        return id == null;
    }
}
