package uz.akfadealer.desktop.common.util;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public class Resize {

    /** Anchors the node to all four edges of its AnchorPane at the given distance. */
    public static void margin(Node node, double distance) {
        // With all four anchors set, the node stretches with the pane. For example, distance 10
        // leaves a 10-pixel border on every side.
        AnchorPane.setTopAnchor(node, distance);
        AnchorPane.setRightAnchor(node, distance);
        AnchorPane.setBottomAnchor(node, distance);
        AnchorPane.setLeftAnchor(node, distance);
    }
}
