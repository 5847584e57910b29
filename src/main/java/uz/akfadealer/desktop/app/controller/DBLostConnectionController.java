/*
 * Handles the dialog shown when the database connection is lost, which has a reconnect button and
 * a cancel button. Both actions close Dialog.dbConnectionStage when it is showing, and hover
 * listeners dim each button slightly.
 */
package uz.akfadealer.desktop.app.controller;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Note;

public class DBLostConnectionController {
    @FXML
    private Button btnCancel;

    @FXML
    private Button btnReconnect;

    @FXML
    public void initialize() {
        // Hovering lowers opacity to 0.9, and leaving the button restores it to 1.
        btnCancel.hoverProperty().addListener(o -> {
            if (btnCancel.isHover()) {
                btnCancel.setOpacity(0.9);
            } else {
                btnCancel.setOpacity(1);
            }
        });
        btnReconnect.hoverProperty().addListener(o -> {
            if (btnReconnect.isHover()) {
                btnReconnect.setOpacity(0.9);
            } else {
                btnReconnect.setOpacity(1);
            }
        });
    }

    @FXML
    public void reconnectDB(ActionEvent event) {
        System.out.println("Reconnecting to the Database");
        // The session factory is rebuilt from the db-host setting only when the database is
        // reported unavailable, and only then does the dialog close. The alert after this block is
        // shown on every call.
        if (!HibernateUtil.isDatabaseAvailable()) {
            HibernateUtil.buildSessionFactory(Launch.properties.getStr("db-host"));
            if (Dialog.dbConnectionStage.isShowing()) {
                Dialog.dbConnectionStage.close();
            }
        }
        Note.alert("Database connection tiklandi");
    }

    @FXML
    public void closeDialog(ActionEvent event) {
        if (Dialog.dbConnectionStage.isShowing()) {
            Dialog.dbConnectionStage.close();
        }
    }
}
