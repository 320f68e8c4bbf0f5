/* Stand-in for ja.burhanrashid52:photoeditor (not served by Maven Central): only the members this app calls. */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/** The canvas: the source image, a brush layer over it, and the texts and images added on top. */
public class PhotoEditorView extends RelativeLayout {
    private final ImageView source;
    final BrushDrawingView brush;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        source = new ImageView(context);
        source.setId(View.generateViewId());
        source.setAdjustViewBounds(true);
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams sourceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sourceParams.addRule(CENTER_IN_PARENT);
        addView(source, sourceParams);

        brush = new BrushDrawingView(context);
        LayoutParams brushParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        brushParams.addRule(ALIGN_TOP, source.getId());
        brushParams.addRule(ALIGN_BOTTOM, source.getId());
        addView(brush, brushParams);
    }

    public ImageView getSource() {
        return source;
    }
}
