/*
 * Mirrors a LogHistory entity as JavaFX properties and converts it back. The factory copies the
 * base fields, date, class name and exception message, but leaves terminal unset. toEntity writes
 * the terminal back only as its sid, and only when one has been set.
 */
package uz.akfadealer.desktop.app.property;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.LogHistory;

public class LogHistoryProperty extends BaseClientSideProperty {

    /**
     * Returns null for a null entity. The terminal property is not filled here, so it stays null
     * until setTerminal is called.
     */
    public static LogHistoryProperty newInstance(LogHistory logHistory) {
        if (logHistory == null) {
            return null;
        }
        var p = new LogHistoryProperty();
        p.populateBase(logHistory);
        p.setDate(logHistory.getDate());
        p.setClassName(logHistory.getClassName());
        p.setExceptionMsg(logHistory.getExceptionMsg());
        return p;
    }

    /**
     * Converts into a newly created LogHistory.
     */
    public LogHistory toEntity() {
        return toEntity(new LogHistory());
    }

    /**
     * Writes into the given entity and returns the same instance. If no terminal is set, the
     * entity's existing terminal sid is left as it was, not cleared.
     */
    public LogHistory toEntity(LogHistory logHistory) {
        baseEntity(logHistory);
        logHistory.setDate(getDate());
        if (getTerminal() != null) {
            logHistory.setTerminalSid(getTerminal().getSid());
        }
        logHistory.setClassName(getClassName());
        logHistory.setExceptionMsg(getExceptionMsg());
        return logHistory;
    }

    //Properties
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    /**
     * Holds a full TerminalProperty, but only its sid reaches the entity.
     */
    private ObjectProperty<TerminalProperty> terminal = new SimpleObjectProperty<>();
    private StringProperty className = new SimpleStringProperty();
    private StringProperty exceptionMsg = new SimpleStringProperty();

    public Date getDate() {
        return date.get();
    }

    public ObjectProperty<Date> dateProperty() {
        return date;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    public TerminalProperty getTerminal() {
        return terminal.get();
    }

    public ObjectProperty<TerminalProperty> terminalProperty() {
        return terminal;
    }

    public void setTerminal(TerminalProperty terminal) {
        this.terminal.set(terminal);
    }

    public String getClassName() {
        return className.get();
    }

    public StringProperty classNameProperty() {
        return className;
    }

    public void setClassName(String className) {
        this.className.set(className);
    }

    public String getExceptionMsg() {
        return exceptionMsg.get();
    }

    public StringProperty exceptionMsgProperty() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg.set(exceptionMsg);
    }
}
