/*
 * Makes an editable ComboBox filter its list as the user types. Each key release that edits the
 * text records the query and restarts a 500 ms timer. When the timer fires, the shown list is
 * refilled either from the listener's load(query, limit) or by a substring match over the combo's
 * original items, and the popup opens if anything matched. The combo's items are swapped for a
 * private list, and caret handling keeps the cursor at the end of the text or where Backspace left
 * it.
 */
package uz.akfadealer.desktop.common.widgets;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

public class ComboBoxAutoComplete<T> implements EventHandler<KeyEvent> {

	public static final int MAX = 100;

	private ComboBox<T> comboBox;

	private ObservableList<T> items;

	private boolean moveCaretToPos = false;
	private int caretPos;
	private ComboBoxAutoCompleteListener<T> listener;
	private int limit = MAX;
	private ObservableList<T> completeItems = FXCollections.observableArrayList();
	private Timeline timer;
	private String query = null;

	public ComboBoxAutoComplete(ComboBox<T> comboBox) {
		this(comboBox, null, MAX);
	}

	public ComboBoxAutoComplete(ComboBox<T> comboBox, ComboBoxAutoCompleteListener<T> listener, int limit) {
		this.comboBox = comboBox;
		// The original list is captured before setItems replaces it, so local filtering always
		// searches the full set. Items added to the combo afterwards land in the completion list
		// instead.
		items = comboBox.getItems();
		this.listener = listener;
		this.limit = limit;

		this.comboBox.setEditable(true);
		// Pressing any key closes the popup. The popup reopens only after the timer finds matches.
		this.comboBox.setOnKeyPressed(event -> comboBox.hide());
		this.comboBox.setOnKeyReleased(this);
		this.comboBox.setItems(completeItems);
		// This is a debounce: typing "ab" within 500 ms runs a single search for "ab".
		timer = new Timeline(new KeyFrame(Duration.millis(500), event -> {
			completeItems.clear();
			if (this.listener != null) {
				completeItems.addAll(this.listener.load(query, limit));
			} else {
				for (T item : items) {
					// The match ignores case and trims only the query. The limit is not applied on
					// this path.
					if (item.toString().toLowerCase().contains(query.toLowerCase().trim())) {
						completeItems.add(item);
					}
				}
			}
			if (!completeItems.isEmpty())
				comboBox.show();
		}));
		timer.setCycleCount(1);
	}

	public ComboBoxAutoComplete(ComboBox<T> comboBox, ComboBoxAutoCompleteListener<T> listener) {
		this(comboBox, listener, MAX);
	}

	@Override
	public void handle(KeyEvent event) {

		// Function keys are re-fired at the parent and consumed, so shortcuts still work while the
		// combo has focus.
		if (event.getCode().isFunctionKey() && comboBox.getParent() != null) {
			Event.fireEvent(comboBox.getParent(), event);
			event.consume();
			return;
		}

		if (event.getCode() == KeyCode.ESCAPE) {
			comboBox.getParent().requestFocus();
			return;
		}

		if (event.getCode() == KeyCode.ENTER) {
			if (listener != null) {
				listener.selected(comboBox.getSelectionModel().getSelectedItem());
			}
			return;
		}

		if (event.getCode() == KeyCode.UP) {
			caretPos = -1;
			moveCaret(comboBox.getEditor().getText().length());
			return;
		} else if (event.getCode() == KeyCode.DOWN) {
			if (!comboBox.isShowing())
				comboBox.show();
			caretPos = -1;
			moveCaret(comboBox.getEditor().getText().length());
			return;
		}

		// The caret position is saved so that moveCaret puts it back where Backspace left it
		// rather than at the end.
		if (event.getCode() == KeyCode.BACK_SPACE) {
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		}

		if (event.getCode().isModifierKey() || event.getCode().isNavigationKey()) {
			return;
		}
		query = comboBox.getEditor().getText();
		comboBox.hide();

		// Stopping first makes play restart the full 500 ms from zero.
		if (timer.getStatus() == Animation.Status.RUNNING || timer.getStatus() == Animation.Status.PAUSED) {
			timer.stop();
		}
		timer.play();
		if (!moveCaretToPos) {
			caretPos = -1;
		}
		moveCaret(query.length());
	}

	public void setListener(ComboBoxAutoCompleteListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * A caretPos of -1 means the end of the text. The caret moves only when it sits before that
	 * length, so a caret already at the end is left alone.
	 */
	private void moveCaret(int textLength) {
		if (textLength > comboBox.getEditor().getCaretPosition()) {
			if (caretPos == -1) {
				comboBox.getEditor().positionCaret(textLength);
			} else {
				comboBox.getEditor().positionCaret(caretPos);
			}
		}
		moveCaretToPos = false;
	}
}
