/*
 * Maps one row of the log_history table as a JPA entity holding a date, a terminal id, a class
 * name and an exception message, with plain getters and setters and no logic of its own.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;

@Entity
@Table(
        name = "log_history",
        schema = ""
)
public class LogHistory extends BaseClientSideEntity {

    private Date date;

    @Column(name = "terminal_sid")
    private Long terminalSid;

    @Column(name = "class_name")
    private String className;

    /**
     * No length is given, so the column takes the provider's default length for a String.
     */
    @Column(name = "exception_msg")
    private String exceptionMsg;

    public Date getDate() {
        return date;
    }

    public Long getTerminalSid() {
        return terminalSid;
    }

    public String getClassName() {
        return className;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTerminalSid(Long terminalSid) {
        this.terminalSid = terminalSid;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }
}
