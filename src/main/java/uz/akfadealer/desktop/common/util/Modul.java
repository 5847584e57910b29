/*
 * Swaps a module view into a host AnchorPane. Each getX method supplies a controller, which is
 * itself an AnchorPane since config accepts it, and config replaces the host's children with it.
 * The first four build a new controller on every call, so their screen starts fresh each time,
 * while sync, blocking, updating and dashboard are created on first use and reused, keeping their
 * state between visits. instanceSync hands other code the same SyncController that getSync shows,
 * and visualization toggles visibility of several nodes at once.
 */
package uz.akfadealer.desktop.common.util;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

import uz.akfadealer.desktop.app.controller.BlockingController;
import uz.akfadealer.desktop.app.controller.DashTestController;
import uz.akfadealer.desktop.app.controller.DealerRoleControllerV2;
import uz.akfadealer.desktop.app.controller.DealerUserController;
import uz.akfadealer.desktop.app.controller.ProductController;
import uz.akfadealer.desktop.app.controller.ProductGroupController;
import uz.akfadealer.desktop.app.controller.SyncController;
import uz.akfadealer.desktop.app.controller.UpdatingController;

public class Modul {

    /**
     * For user, role, product and product group the field is overwritten on each call and only
     * keeps the latest instance.
     */
    private static DealerUserController dealerUser;
    private static DealerRoleControllerV2 dealerRole;
    private static ProductController product;
    private static ProductGroupController productGroup;
    private static SyncController sync;
    private static BlockingController blocking;
    private static UpdatingController updating;

    private static DashTestController dashboard;

    public static void getDealerUser(AnchorPane box) {
        dealerUser = new DealerUserController();
        config(box, dealerUser);
    }

    public static void getDealerRole(AnchorPane box) {
        dealerRole = new DealerRoleControllerV2();
        config(box, dealerRole);
    }

    public static void getProduct(AnchorPane box) {
        product = new ProductController();
        config(box, product);
    }

    public static void getProductGroup(AnchorPane box) {
        productGroup = new ProductGroupController();
        config(box, productGroup);
    }

    public static void getSync(AnchorPane box) {
        // Created on first use and shared with instanceSync, so both return the same controller.
        sync = sync == null ? new SyncController() : sync;
        config(box, sync);
    }

    public static void getBlocking(AnchorPane box) {
        blocking = blocking == null ? new BlockingController() : blocking;
        config(box, blocking);
    }

    public static void getUpdating(AnchorPane box) {
        updating = updating == null ? new UpdatingController() : updating;
        config(box, updating);
    }

    public static void getDashboard(AnchorPane box) {
        dashboard = dashboard == null ? new DashTestController() : dashboard;
        config(box, dashboard);
    }

    /**
     * Clearing first also removes a cached controller shown earlier, so adding it again does not
     * hit JavaFX's duplicate-child check; Resize.margin is then applied to the content with 0.
     */
    public static void config(AnchorPane box, AnchorPane content) {
        box.getChildren().clear();
        box.getChildren().add(content);
        Resize.margin(content, 0d);
    }

    /**
     * Only visibility changes; the managed flag is untouched, so hidden nodes still take layout
     * space.
     */
    public static void visualization(boolean value, Node... nodes) {
        for (Node element : nodes) {
            element.setVisible(value);
        }
    }

    /**
     * Gives code outside the view the shared SyncController, creating it if getSync has not run
     * yet.
     */
    public static SyncController instanceSync() {
        sync = sync == null ? new SyncController() : sync;
        return sync;
    }

}
