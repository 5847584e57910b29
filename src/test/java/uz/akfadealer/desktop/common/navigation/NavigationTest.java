/*
 * Builds a two-section navigation menu on the JavaFX thread for a user who holds only the
 * sales-report permission, then lists which titles end up in the VBox. The AppManager carries the
 * permission list that Navigation consults when update fills the box. The purchases item needs a
 * permission the user lacks, and the users item needs a group the user lacks. collectTitles
 * flattens the nested boxes in menu order so that the result can be compared as a list.
 */
package uz.akfadealer.desktop.common.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.Permission;

class NavigationTest {

    @Test
    void itemsWithoutTheUsersPermissionOrGroupAreHidden() throws Exception {
        AppManager manager = new AppManager.Builder().permissions(new ArrayList<>(List.of(Permission.REPORT_SALES))).build();
        // Platform.startup may run only once per JVM, so a second call's IllegalStateException is
        // tolerated.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        // The nodes are built on the FX application thread, and the FutureTask carries the titles
        // or any exception back to the test thread.
        FutureTask<List<String>> task = new FutureTask<>(() -> {
            VBox menu = new VBox();
            new Navigation(null, manager).singleOpen()
                    .add(Navigation.item().title("reports")
                            .addChild(Navigation.item().title("sales").permission(Permission.REPORT_SALES).action(() -> { }))
                            .addChild(Navigation.item().title("purchases").permission(Permission.REPORT_PURCHASES).action(() -> { })))
                    .add(Navigation.item().title("utility")
                            .addChild(Navigation.item().title("users").group(Permission.Group.DEALER_USER).action(() -> { })))
                    .update(menu);
            List<String> titles = new ArrayList<>();
            collectTitles(menu, titles);
            return titles;
        });
        Platform.runLater(task);
        // the section left without items is hidden too
        assertEquals(List.of("reports", "sales"), task.get(10, TimeUnit.SECONDS));
    }

    /**
     * Depth-first: a section's VBox is visited where it sits, so titles keep menu order, and nodes
     * that are neither buttons nor boxes are skipped.
     */
    private static void collectTitles(VBox box, List<String> titles) {
        for (Node node : box.getChildren()) {
            if (node instanceof ToggleButton) {
                titles.add(((ToggleButton) node).getText());
            } else if (node instanceof VBox) {
                collectTitles((VBox) node, titles);
            }
        }
    }
}
