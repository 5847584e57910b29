package uz.akfadealer.desktop.common.widgets;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that only takes text fitting its mask (set e.g. from FXML: mask="AA"). In the
 * mask '9' stands for a digit, 'A' for a letter and any other character for itself; the text may
 * be shorter than the mask. Text that does not fit is laid into the mask, so typing 998901234567
 * into "+999(99)999-9999" gives "+998(90)123-4567". Without a mask any text is taken.
 */
public class MaskField extends TextField {

    private String mask;

    public MaskField() {
        setTextFormatter(new TextFormatter<String>(change -> {
            // Text that already fits is taken as typed.
            if (fits(change.getControlNewText())) {
                return change;
            }
            String text = conform(change.getControlNewText());
            // Otherwise the whole text is replaced by its conformed form, with the caret at the
            // end.
            change.setRange(0, change.getControlText().length());
            change.setText(text);
            change.selectRange(text.length(), text.length());
            return change;
        }));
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
        // Text longer than the mask never fits, so the excess is dropped by conform.
        if (text.length() > mask.length()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char m = mask.charAt(i);
            if (!(m == '9' || m == 'A' ? takes(m, c) : c == m)) {
                return false;
            }
        }
        return true;
    }

    private String conform(String text) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        // Stops once the text is used up, so a literal after the last typed character is not
        // added: "998" gives "+998".
        for (int m = 0; m < mask.length() && i < text.length(); m++) {
            char k = mask.charAt(m);
            if (k != '9' && k != 'A') {
                result.append(k);
                // A typed literal is consumed only when it matches the mask's literal.
                if (text.charAt(i) == k) {
                    i++;
                }
                continue;
            }
            // Characters that do not suit the slot are skipped.
            while (i < text.length() && !takes(k, text.charAt(i))) {
                i++;
            }
            if (i < text.length()) {
                result.append(text.charAt(i++));
            }
        }
        return result.toString();
    }

    private static boolean takes(char m, char c) {
        return m == '9' ? Character.isDigit(c) : Character.isLetter(c);
    }
}
