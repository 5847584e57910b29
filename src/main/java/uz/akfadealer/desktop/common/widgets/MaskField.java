package uz.akfadealer.desktop.common.widgets;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that only takes text fitting its mask (set e.g. from FXML: mask="AA"). In the
 * mask '9' stands for a digit, 'A' for a letter and any other character for itself; the text may
 * be shorter than the mask. Without a mask any text is taken.
 */
public class MaskField extends TextField {

    private String mask;

    public MaskField() {
        setTextFormatter(new TextFormatter<String>(change -> fits(change.getControlNewText()) ? change : null));
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    private boolean fits(String text) {
        if (mask == null || mask.isEmpty()) {
            return true;
        }
        if (text.length() > mask.length()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char m = mask.charAt(i);
            boolean ok = m == '9' ? Character.isDigit(c) : m == 'A' ? Character.isLetter(c) : c == m;
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
