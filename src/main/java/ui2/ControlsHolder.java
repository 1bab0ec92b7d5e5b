package ui2;

import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * The top control row of the note grid: option, action and mode controls, a value with its down
 * and up buttons, and the extra toggle with its area and the locked button. The screen fills the
 * fields and hands the holder to the editor.
 */
public class ControlsHolder {
	public CustomButton optionButton;
	public CustomButton actionButton;
	public CustomToggleButton modeToggle;
	public CustomButton valueDownButton;
	public CustomButton valueUpButton;
	public DynamicTextView valueText;
	public View extraToggleArea;
	public CustomToggleButton extraToggle;
	public CustomButton lockedButton;
}
