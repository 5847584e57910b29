package uz.akfadealer.desktop.common.screen;

import java.util.LinkedList;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

import uz.akfadealer.desktop.common.util.Resize;

/**
 * A stack of screens shown one at a time in a content pane. A screen is started by class with an
 * Intent (the screen class, its Bundle and, for a result, the caller and request code); finishing
 * it shows the one below, or the welcome screen when the stack is empty.
 * <p>
 * Lifecycle: a started screen gets onCreate and onStart, then onResume when it is shown. It gets
 * onPaused when it stops being shown (another screen on top, or the content pane taken over by
 * other code) and onResume when shown again. Finishing gives onPaused (if shown), onDispose, then
 * the caller's onScreenResult when it was started for a result, before the caller is resumed.
 * The stack keeps at most task screens; the oldest is disposed when a new one exceeds it.
 */
public class NavigateScreen {

    /** Result code of finish() without a code. */
    public static final int RESULT_CANCELED = -1;

    private final AnchorPane content;
    /**
     * The maximum number of screens the stack holds. The welcome screen never counts, since it is
     * never on the stack.
     */
    private final int task;
    private final Screen welcome;
    private final LinkedList<Screen> stack = new LinkedList<>();
    // the screen that has been resumed and not paused since
    private Screen current;

    private NavigateScreen(Builder builder) {
        this.content = builder.content;
        this.task = builder.task;
        this.welcome = builder.welcome;
        // Other code (Modul) may replace the pane's children: the screen it removes is paused.
        content.getChildren().addListener((ListChangeListener<Node>) change -> {
            if (current != null && !content.getChildren().contains(current)) {
                Screen paused = current;
                current = null;
                paused.onPaused();
            }
        });
        welcome.navigate = this;
        // The welcome screen gets an empty Bundle. Because it is never on the stack, finish() on
        // it has no effect.
        welcome.intent = new Intent(welcome.getClass(), null);
        welcome.onCreate();
        welcome.onStart();
        show();
    }

    public void startScreen(Intent intent) {
        Screen screen;
        try {
            // Requires a public no-arg constructor. Any reflection failure, including an exception
            // thrown by the constructor, becomes an IllegalStateException.
            screen = intent.screen.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create screen " + intent.screen.getName(), e);
        }
        screen.navigate = this;
        screen.intent = intent;
        stack.addLast(screen);
        // Eviction comes before the new screen's onCreate. With task 3, the fourth start disposes
        // the first screen, and no result is ever sent for it.
        if (stack.size() > task) {
            dispose(stack.removeFirst());
        }
        screen.onCreate();
        screen.onStart();
        show();
    }

    private void finish(Screen screen, int resultCode) {
        // Finishing a screen that is no longer on the stack (already finished or evicted) has no
        // effect, so a second finish() is harmless.
        if (!stack.remove(screen)) {
            return;
        }
        // The finished screen is paused and disposed before its caller gets the result, and the
        // caller is resumed only after that, in show().
        dispose(screen);
        Intent intent = screen.intent;
        // Only a startScreenForResult start sends a result. A caller passed to the Intent
        // constructor alone gets nothing. The caller is called even if it has meanwhile left the
        // stack.
        if (intent.forResult && intent.caller != null) {
            intent.caller.onScreenResult(intent.requestCode, resultCode, screen.result);
        }
        show();
    }

    private void dispose(Screen screen) {
        if (current == screen) {
            current = null;
            screen.onPaused();
        }
        screen.onDispose();
    }

    private void show() {
        Screen top = stack.isEmpty() ? welcome : stack.getLast();
        // Children are replaced only when the pane does not already hold just top. Setting them
        // anyway would fire the listener and pause the shown screen.
        if (content.getChildren().size() != 1 || content.getChildren().get(0) != top) {
            content.getChildren().setAll(top);
            Resize.margin(top, 0d);
        }
        // onResume fires only when the shown screen changes, or after the listener cleared
        // current, so showing the same top twice resumes it once.
        if (current != top) {
            current = top;
            top.onResume();
        }
    }

    /**
     * Base of every screen. Subclasses need a public no-arg constructor (screens are created by
     * class); they usually load their FXML there with themselves as root and controller.
     */
    public abstract static class Screen extends AnchorPane {

        private NavigateScreen navigate;
        private Intent intent;
        /**
         * An empty Bundle by default, so onScreenResult never receives null unless setResult(null)
         * is called.
         */
        private Bundle result = new Bundle();

        public abstract void onCreate();

        public abstract void onDispose();

        public void onStart() {
        }

        public void onResume() {
        }

        public void onPaused() {
        }

        public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        }

        public Intent getIntent() {
            return intent;
        }

        public boolean isForResult() {
            return intent.forResult;
        }

        /** The data the caller gets in onScreenResult (an empty Bundle unless set). */
        public void setResult(Bundle result) {
            this.result = result;
        }

        public void finish() {
            finish(RESULT_CANCELED);
        }

        public void finish(int resultCode) {
            navigate.finish(this, resultCode);
        }

        public void startScreen(Intent intent) {
            navigate.startScreen(intent);
        }

        /** Starts the screen; this screen gets onScreenResult(requestCode, ...) when it finishes. */
        public void startScreenForResult(Intent intent, int requestCode) {
            // Mutates the given Intent. Reusing the same Intent later for a plain start still
            // delivers a result to this caller.
            intent.caller = this;
            intent.requestCode = requestCode;
            intent.forResult = true;
            navigate.startScreen(intent);
        }
    }

    /**
     * What to start: the screen class and its Bundle (never null), plus the caller and request
     * code once started for a result.
     */
    public static class Intent {

        private final Class<? extends Screen> screen;
        private final Bundle bundle;
        private Screen caller;
        private int requestCode = -1;
        private boolean forResult;

        public Intent(Screen caller, Class<? extends Screen> screen, Bundle bundle) {
            this.caller = caller;
            this.screen = screen;
            this.bundle = bundle != null ? bundle : new Bundle();
        }

        public Intent(Screen caller, Class<? extends Screen> screen) {
            this(caller, screen, null);
        }

        public Intent(Class<? extends Screen> screen, Bundle bundle) {
            this(null, screen, bundle);
        }

        public Object get(String key) {
            return bundle.get(key);
        }

        public Bundle getBundle() {
            return bundle;
        }

        /** The code given to startScreenForResult, -1 otherwise. */
        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class Builder {

        private AnchorPane content;
        /**
         * Unbounded unless task(...) is called.
         */
        private int task = Integer.MAX_VALUE;
        private Screen welcome;

        public Builder content(AnchorPane content) {
            this.content = content;
            return this;
        }

        /** The most screens the stack keeps. */
        public Builder task(int task) {
            this.task = task;
            return this;
        }

        /** Shown when no screen is on the stack. */
        public Builder welcomeScreen(Screen welcome) {
            this.welcome = welcome;
            return this;
        }

        /**
         * content and welcome must be set. The constructor dereferences both at once.
         */
        public NavigateScreen build() {
            return new NavigateScreen(this);
        }
    }
}
