/*
 * Shows one of three labels for the values 24, 12 and 6 and enables a second button only when
 * EmulatorCore.pageSize is larger than the value. Both are applied in a runnable posted to the
 * value button.
 */
package app.ui2;

import app.sequencer.EmulatorCore;
import com.jalvilix.android.common.view.CustomButton;

public class ValueLabelButton extends BasePanel {

    public CustomButton valueButton;
	public CustomButton stateButton;
	int value;
	public CharSequence labelFor24;
	public CharSequence labelFor12;
	public CharSequence labelFor6;

	public void setValue(int value) {
		this.value = value;
		valueButton.post(updater);
	}

	private Runnable updater = new Runnable() {
	
		@Override
		public void run() {
			// Other values leave the button's text unchanged.
			switch(value) {
			case 24:
				valueButton.setText(labelFor24);
				break;
			case 12:
				valueButton.setText(labelFor12);
				break;
			case 6:
				valueButton.setText(labelFor6);
				break;
			}
			// The check uses pageSize when the runnable runs. For example, with pageSize 16, value
			// 12 enables the state button and value 24 disables it.
			stateButton.setEnabled(EmulatorCore.pageSize > value);
		}
	};
}
