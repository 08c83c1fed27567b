package robot.kidsmind.com.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageUtil {
    /**
     * Draws a radius-12 circle at (15, 15) on a 30x30 bitmap, leaving 3 px of room for the 1 px
     * shadow offset.
     */
    private static void drawCircle(ImageView iv, int color) {
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setShadowLayer(1, 1, 1, 0xFF555555);
        canvas.drawCircle(15, 15, 12, paint);
        iv.setImageBitmap(bitmap);
    }

    /**
     * Draws pageCount dots (capped at 10), each preceded by a 5x1 spacer. The dot at index pageIndex
     * (capped at 9) gets selectedColor. For example, pageCount 4 and pageIndex 2 highlight the third
     * dot. If pageCount <= 0, the current views are left unchanged.
     */
    public static void DrawPageIndicator(ViewGroup ll, int pageIndex, int pageCount, int selectedColor, int color) {
        if (pageCount > 0) {
            if (pageCount > 10)
                pageCount = 10;
            if (pageIndex > 9)
                pageIndex = 9;
            ll.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                ImageView iv = new ImageView(ll.getContext());
                if (i == pageIndex) {
                    drawCircle(iv, selectedColor);
                } else {
                    drawCircle(iv, color);
                }
                View view = new View(ll.getContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(5, 1));
                ll.addView(view);
                ll.addView(iv);
            }
        }
    }
}
