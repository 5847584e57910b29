package uz.akfadealer.desktop.app;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * One page of the AuthenticationWizard: a header, the content of the subclass and a button row.
 * getContent() is called from this constructor, so it must not rely on fields of the subclass;
 * authenticationButton is ready by then for it to set up.
 */
abstract class WizardPage extends VBox {

    /**
     * Set at its declaration, which runs before the constructor body, so getContent() can already
     * use it.
     */
    Button authenticationButton = new Button("OK");

    /**
     * @param cancelButton         adds a button that quits the program (the wizard window has no
     *                             title bar)
     * @param showAuthentication   adds authenticationButton
     */
    WizardPage(String title, boolean cancelButton, boolean showAuthentication) {
        // 10 px between the header, the content and the button row.
        super(10);
        setPadding(new Insets(15));
        Label header = new Label(title);
        header.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        if (cancelButton) {
            Button cancel = new Button(StringConfig.getValue("button.cancel"));
            cancel.setOnAction(event -> Launch.exit());
            buttons.getChildren().add(cancel);
        }
        if (showAuthentication) {
            authenticationButton.setDefaultButton(true);
            buttons.getChildren().add(authenticationButton);
        }
        getChildren().addAll(header, getContent(), buttons);
    }

    abstract Parent getContent();

    /**
     * This only works while the page is the wizard's direct child; a page without a parent cannot
     * navigate.
     */
    void navTo(int step) {
        ((AuthenticationWizard) getParent()).navTo(step);
    }
}
