/*
 * A dashboard screen that only loads dash-test.fxml with itself as root and controller; its
 * lifecycle hooks do nothing.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Message;

public class DashTestController extends NavigateScreen.Screen {

    /**
     * No resource bundle is passed to this loader. A load failure shows a message and prints the
     * stack trace.
     */
    public DashTestController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/dash-test.fxml"));
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error("Erro ao carregar tela dashboard! \n" + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDispose() {

    }
}
