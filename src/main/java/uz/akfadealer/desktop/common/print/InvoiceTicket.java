/*
 * Holds one invoice's header fields as strings, ready for display, together with its item rows,
 * for the ticket report. JRBeanCollectionDataSource reads these fields through their getters. The
 * constructor fills the header, and the item list is attached afterwards through its setter.
 */
package uz.akfadealer.desktop.common.print;

import java.util.List;

/**
 * Each instance becomes one record in the main receipt report.
 */
public class InvoiceTicket {
    private long id;
    private String date;
    private String clientName;
    /**
     * The balance arrives already formatted as text from the client service.
     */
    private String clientBalance;
    private String info;
    /**
     * Stays null until setInvoiceItemTickets is called; the sub-report reads the rows from here.
     */
    private List<InvoiceItemTicket> invoiceItemTickets;
    private String created;
    /**
     * Null when the invoice has no creating user.
     */
    private String createdUserLogin;

    public InvoiceTicket(long id, String date, String clientName, String clientBalance, String info, String created, String createdUserLogin) {
        this.id = id;
        this.date = date;
        this.clientName = clientName;
        this.clientBalance = clientBalance;
        this.info = info;
        this.created = created;
        this.createdUserLogin = createdUserLogin;
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientBalance() {
        return clientBalance;
    }

    public String getInfo() {
        return info;
    }

    public List<InvoiceItemTicket> getInvoiceItemTickets() {
        return invoiceItemTickets;
    }

    public String getCreated() {
        return created;
    }

    public String getCreatedUserLogin() {
        return createdUserLogin;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientBalance(String clientBalance) {
        this.clientBalance = clientBalance;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setInvoiceItemTickets(List<InvoiceItemTicket> invoiceItemTickets) {
        this.invoiceItemTickets = invoiceItemTickets;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCreatedUserLogin(String createdUserLogin) {
        this.createdUserLogin = createdUserLogin;
    }
}
