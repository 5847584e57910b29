/*
 * Drives the first start end to end. Registration goes through the wizard, then the test checks
 * the dealer, the terminal, the Administrator role and the root user it leaves. A wrong password
 * must keep the login window open with an error, and the right one must open the main window. A
 * second test marks the dealer blocked and lets one login start record it. It then checks that the
 * next start stops at an alert and never creates a login window.
 */
package uz.akfadealer.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.service.BlockingService;
import uz.akfadealer.desktop.app.service.DealerRoleService;
import uz.akfadealer.desktop.app.service.DealerUserService;

/**
 * The first start: registration through the stand-in, the default users, and the login window.
 */
public class StartTest {

    @Test
    void registrationLeavesDealerTerminalRoleAndUsersAndAdminLogsIn() throws Exception {
        TestApp.register();
        assertEquals(TestApp.DEALER_CODE, AuthenticationUtil.getDealer().getDealerCode());
        assertNotNull(AuthenticationUtil.getTerminal());
        assertNotNull(new DealerRoleService().getByName("Administrator"));
        assertNotNull(new DealerUserService().getByLogin("root"));

        // Password "2" is wrong for admin, whose password is "1" as TestApp.login uses it.
        TestApp.loginAs("admin", "2");
        // Waits until the error label has text; the login window must still be showing afterwards.
        TestFx.await(() -> !((Label) Login.stage.getScene().getRoot().lookup("#lbErrorLogin")).getText().isEmpty());
        assertTrue(Login.stage.isShowing());

        // Cleared so the wait below sees only a stage opened by this login.
        App.stage = null;
        TestApp.loginAs("admin", "1");
        TestFx.await(() -> App.stage != null && App.stage.isShowing());
        assertEquals("admin", AppManager.getInstance().getLoggedUser().getLogin());
    }

    @Test
    void aBlockedDealerIsReportedAndTheStartEndsAtTheAlertWhileTheServerSaysBlocked() throws Exception {
        TestApp.register();
        Long sid = AuthenticationUtil.getDealer().getSid();
        // Marks the dealer blocked in the local database only.
        new BlockingService().updateBlocked(sid, true);

        // Cleared so that, after the second start, a null shows that no login window was created.
        Login.stage = null;
        TestFx.run(() -> new Login().start(new Stage()));
        // The first start after blocking is expected to set the dealer's blockedIsSend flag.
        TestFx.await(() -> AuthenticationUtil.getDealer().isBlockedIsSend());
        // Closes every stage so the second start begins with no window open.
        TestFx.run(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close()));

        TestFx.run(() -> new Login().start(new Stage()));
        // The second start must end at a dialog window instead of the login window.
        TestFx.await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        assertNull(Login.stage);
        assertTrue(AuthenticationUtil.getDealer().isBlocked());
    }
}
