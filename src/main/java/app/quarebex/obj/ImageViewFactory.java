/*
 * Clips an ImageView to a rounded rectangle by giving it a ViewOutlineProvider. getOutline reads
 * the view's width and height each time it is called, so the shape follows later layout changes.
 */
package app.quarebex.obj;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

public class ImageViewFactory {
    public static void makeRound(ImageView view,float radius){
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without clipping to the outline, the outline would shape only the shadow and not the
        // drawn image.
        view.setClipToOutline(true);
    }

    public static void makeRound(ImageView view){
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int curveRadius = view.getHeight();
                // The radius is half the height; for example, a view 80 px tall gets a radius of
                // 40, which gives a pill shape, or a circle when the view is square.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), curveRadius/2);
            }
        });
        view.setClipToOutline(true);
    }

}
