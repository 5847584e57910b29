/*
 * Drives NavigateScreen on the JavaFX thread through a start-for-result round trip between two
 * screens. Caller stores whatever onScreenResult receives, and Editor does nothing on its own. The
 * test starts Caller, opens Editor from it with a bundle and request code 13, and then sets a
 * result and finishes Editor. It checks that the content pane shows the same Caller again, which
 * has received the request code, result code and data.
 */
package uz.akfadealer.desktop.common.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.Test;

public class NavigateScreenTest {

    /**
     * The result arguments are kept in fields so the test can read them after finish returns.
     */
    public static class Caller extends NavigateScreen.Screen {
        int requestCode;
        int resultCode;
        Bundle data;

        @Override
        public void onCreate() {
        }

        @Override
        public void onDispose() {
        }

        @Override
        public void onScreenResult(int requestCode, int resultCode, Bundle data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public static class Editor extends NavigateScreen.Screen {
        @Override
        public void onCreate() {
        }

        @Override
        public void onDispose() {
        }
    }

    @Test
    void startedScreenGetsItsBundleAndReturnsAResultToItsCaller() throws Exception {
        try {
            // Platform.startup may run only once per JVM, so a second call's exception is
            // swallowed.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            AnchorPane content = new AnchorPane();
            NavigateScreen navigateScreen = new NavigateScreen.Builder().content(content).task(13).welcomeScreen(new Caller()).build();
            navigateScreen.startScreen(new NavigateScreen.Intent(Caller.class, Bundle.create()));
            // The current screen is the first child of the content pane, so the cast tells which
            // screen is showing.
            Caller caller = (Caller) content.getChildren().get(0);

            // The intent names the caller so that the result goes back to it, and 13 is expected
            // back as requestCode.
            caller.startScreenForResult(new NavigateScreen.Intent(caller, Editor.class, Bundle.create().put("account", 7L)), 13);
            Editor editor = (Editor) content.getChildren().get(0);
            assertEquals(7L, editor.getIntent().getBundle().getLong("account"));
            assertTrue(editor.isForResult());

            // Set before finish so that finish has a result bundle to hand back along with
            // resultCode 0.
            editor.setResult(Bundle.create().put("saved", true));
            editor.finish(0);
            // assertSame shows that the original Caller instance is shown again, not a new one.
            assertSame(caller, content.getChildren().get(0));
            assertEquals(13, caller.requestCode);
            assertEquals(0, caller.resultCode);
            assertTrue(caller.data.getBoolean("saved"));
            return null;
        });
        Platform.runLater(task);
        // Waits up to 10 seconds, and an assertion failure inside the task surfaces here as an
        // ExecutionException that fails the test.
        task.get(10, TimeUnit.SECONDS);
    }
}
