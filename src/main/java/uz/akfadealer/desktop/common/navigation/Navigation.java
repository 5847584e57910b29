package uz.akfadealer.desktop.common.navigation;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.controller.AppController;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;

/**
 * The side menu. Each item becomes a ToggleButton: an item with children is a section whose
 * children (in a VBox placed right after it) show while it is selected; an item without children
 * opens its screen through AppController or runs its action. Items the logged-in user may not
 * see (missing permission or group, or visible(false)) are left out, and so is a section left
 * without children.
 * <p>
 * Style classes: sections "menu-section", their child boxes "menu-children", leaf items
 * "menu-sub-item", icons "menu-icon" plus the item's iconStyleClass.
 */
public class Navigation {

    private final AppController app;
    private final AppManager manager;
    private final List<Item> items = new ArrayList<>();
    /**
     * Stays null unless singleOpen() is called. A button given a null ToggleGroup belongs to no
     * group, so sections then open and close independently, and several can be open at once.
     */
    private ToggleGroup sections;
    /**
     * One group for the leaves of every section, so selecting any leaf clears the leaf selected
     * before it, even in another section.
     */
    private final ToggleGroup leaves = new ToggleGroup();

    public Navigation(AppController app, AppManager manager) {
        this.app = app;
        this.manager = manager;
    }

    public static Item item() {
        return new Item();
    }

    public Navigation add(Item item) {
        items.add(item);
        return this;
    }

    /** Opening one section closes the other open one. */
    public Navigation singleOpen() {
        sections = new ToggleGroup();
        return this;
    }

    /** Replaces the children of box with the menu. */
    public void update(VBox box) {
        // Buttons are rebuilt from scratch, so the initial selection comes only from each item's
        // select(), not from earlier clicks.
        box.getChildren().clear();
        for (Item item : items) {
            addNodes(item, box);
        }
    }

    private boolean isAllowed(Item item) {
        return item.visible
                && (item.permission == null || manager.hasPermission(item.permission))
                && (item.group == null || manager.hasGroup(item.group));
    }

    private void addNodes(Item item, VBox box) {
        if (!isAllowed(item)) {
            return;
        }
        ToggleButton button = new ToggleButton(item.title);
        button.setMaxWidth(Double.MAX_VALUE);
        if (item.iconStyleClass != null) {
            Region icon = new Region();
            icon.getStyleClass().addAll("menu-icon", item.iconStyleClass);
            button.setGraphic(icon);
        }
        if (item.children.isEmpty()) {
            button.getStyleClass().add("menu-sub-item");
            button.setToggleGroup(leaves);
            button.setOnAction(event -> {
                // Clicking a selected ToggleButton in a group would deselect it. Selecting it
                // again keeps the current entry highlighted when it is clicked twice.
                button.setSelected(true);
                open(item);
            });
            box.getChildren().add(button);
        } else {
            VBox childBox = new VBox();
            childBox.getStyleClass().add("menu-children");
            for (Item child : item.children) {
                addNodes(child, childBox);
            }
            // A section whose children were all left out is dropped with its button, so the user
            // never sees an empty section.
            if (childBox.getChildren().isEmpty()) {
                return;
            }
            button.getStyleClass().add("menu-section");
            button.setToggleGroup(sections);
            childBox.visibleProperty().bind(button.selectedProperty());
            // Managed is bound as well as visible, so a closed section's box takes no space in the
            // menu.
            childBox.managedProperty().bind(button.selectedProperty());
            box.getChildren().addAll(button, childBox);
        }
        // This runs after the button has joined its group. Within one group, the last item marked
        // select() wins. For a section, selecting it opens its children through the bindings.
        button.setSelected(item.selected);
    }

    private void open(Item item) {
        // Called before anything else, even for an item with neither a screen nor an action.
        app.itemOnAction();
        // An item with both a screen and an action opens the screen and never runs the action.
        if (item.screen != null) {
            app.startScreen(new NavigateScreen.Intent(item.screen, item.bundle));
        } else if (item.action != null) {
            item.action.run();
        }
    }

    /** One menu entry, built fluently. */
    public static class Item {

        private String title;
        private String iconStyleClass;
        private Permission permission;
        private Permission.Group group;
        private boolean visible = true;
        private boolean selected;
        private Class<? extends NavigateScreen.Screen> screen;
        private Bundle bundle;
        private Runnable action;
        private final List<Item> children = new ArrayList<>();

        public Item title(String title) {
            this.title = title;
            return this;
        }

        public Item iconStyleClass(String iconStyleClass) {
            this.iconStyleClass = iconStyleClass;
            return this;
        }

        /** Shown only to a user with this permission. */
        public Item permission(Permission permission) {
            this.permission = permission;
            return this;
        }

        /** Shown only to a user with a permission of this group. */
        public Item group(Permission.Group group) {
            this.group = group;
            return this;
        }

        public Item visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /** Selected (a section: open) when the menu is built. */
        public Item select() {
            this.selected = true;
            return this;
        }

        /** Opens this screen with the bundle (null gives an empty one). */
        public Item screen(Class<? extends NavigateScreen.Screen> screen, Bundle bundle) {
            this.screen = screen;
            this.bundle = bundle;
            return this;
        }

        /** Runs this instead of opening a screen. */
        public Item action(Runnable action) {
            this.action = action;
            return this;
        }

        public Item addChild(Item child) {
            children.add(child);
            return this;
        }
    }
}
