/*
 * Persists an application user in dealer_user, where the login column has a unique constraint so
 * no two users can share a login. Roles come from the dealer_user_role join table, and createdUser
 * and updatedUser point to other rows of the same table.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;

@Entity
@Table(name = "dealer_user",
        uniqueConstraints = {@UniqueConstraint(columnNames = {"login"})})
public class DealerUser extends BaseClientSideEntity {
    private String name;
    private String login;
    // Kept and returned exactly as set; this class does not transform it.
    private String pass;
    private String info;

    // This side owns the many-to-many link: dealer_user_id holds this user and dealer_role_id the
    // role. The list loads lazily and is null on a new object until setRoles is called.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "dealer_user_role",
            joinColumns = @JoinColumn(name = "dealer_user_id"),
            inverseJoinColumns = @JoinColumn(name = "dealer_role_id"))
    private List<DealerRole> roles;

    // A self-reference to another DealerUser, fetched lazily like updatedUser.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_user_id")
    private DealerUser createdUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_user_id")
    private DealerUser updatedUser;

    public DealerUser() {
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    public String getInfo() {
        return info;
    }

    public List<DealerRole> getRoles() {
        return roles;
    }

    public DealerUser getCreatedUser() {
        return createdUser;
    }

    public DealerUser getUpdatedUser() {
        return updatedUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    // Replaces the whole list reference; because this side owns the mapping, the join table
    // follows the new list when a managed entity is flushed.
    public void setRoles(List<DealerRole> roles) {
        this.roles = roles;
    }

    public void setCreatedUser(DealerUser createdUser) {
        this.createdUser = createdUser;
    }

    public void setUpdatedUser(DealerUser updatedUser) {
        this.updatedUser = updatedUser;
    }
}
