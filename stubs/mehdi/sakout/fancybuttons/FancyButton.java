package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the FancyButtons library's FancyButton, which no registry here serves: a Button
 * that shows its word (android:text) and, from setIconResource, that drawable above it.
 */
public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int resourceId) {
        setCompoundDrawablesWithIntrinsicBounds(0, resourceId, 0, 0);
    }
}
