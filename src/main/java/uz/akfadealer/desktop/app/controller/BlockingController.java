/*
 * Panel that lets the user mark the current dealer as blocked after confirming. It stores the
 * blocked flag through BlockingService, closes the main window and opens a fresh login window.
 * blockingAction is exposed to the FXML file through @FXML. Nothing happens if the user declines
 * or no dealer is loaded.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.service.BlockingService;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;

public class BlockingController extends AnchorPane {

    private BlockingService blockingService = new BlockingService();

    @FXML
    private Label lbTitle;

    @FXML
    private Button btBlocking;

    public BlockingController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/blocking.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    public void initialize() {
    }

    @FXML
    void blockingAction(ActionEvent event) {
        // Steps run in order: the flag is saved before App.stage closes, and Login is started on a
        // new Stage because the main one is closed.
        if (Message.confirm(StringConfig.getValue("text.doYouWantToBlock")) == Dialog.Answer.YES) {
            DealerProperty dealer = AppManager.getInstance().getDealer();
            if (dealer != null) {
                blockingService.updateBlocked(dealer.getSid(), true);
                App.stage.close();
                new Login().start(new Stage());
            }
        }
    }
}
