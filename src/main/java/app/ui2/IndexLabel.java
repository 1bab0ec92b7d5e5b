/*
 * Shows a zero-based index as one-based text, for example 0 as "1", by posting the text update to
 * indexView.
 */
package app.ui2;

import com.jalvilix.android.common.view.DynamicTextView;

public class IndexLabel extends BasePanel {

    public DynamicTextView indexView;
    String indexText;

    public void setIndex(int index) {
        indexText = String.valueOf(index + 1);
        indexView.post(updater);
    }

	private Runnable updater = new Runnable() {

		@Override
		public void run() {
			indexView.setText(indexText);
		}
	};
}
