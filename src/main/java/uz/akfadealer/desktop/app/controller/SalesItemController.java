/*
 * Navigation screen declaring an ObjectProperty field for an InvoiceItemProperty; its create and
 * dispose hooks do nothing.
 */
package uz.akfadealer.desktop.app.controller;

import javafx.beans.property.ObjectProperty;

import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.common.screen.NavigateScreen;

public class SalesItemController extends NavigateScreen.Screen {

    private ObjectProperty<InvoiceItemProperty> invoiceItem;

    @Override
    public void onCreate() {

    }

    @Override
    public void onDispose() {

    }


}
