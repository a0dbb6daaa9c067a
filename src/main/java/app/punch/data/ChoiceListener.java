package app.punch.data;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Puts the chosen item's text into the target EditText and dismisses the dialog.
 */
public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final EditText target;
    public final String[] choices;

    public ChoiceListener(EditText target, String[] choices) {
        this.target = target;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's index, so choices must be in the same order as the list shown
        // in the dialog.
        target.setText(choices[which]);
        dialog.dismiss();
    }
}
