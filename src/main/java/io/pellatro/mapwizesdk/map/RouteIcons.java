package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.content.ContextCompat;

import io.pellatro.mapwizesdk.R;

/**
 * Draws the marker where a direction changes floor: a disc in the main colour with an arrow up or
 * down, the floor it leads to, and the connector's initial (E for elevator, S for stairs…).
 */
class RouteIcons {
    private static final int SIZE_DP = 40;

    static Bitmap createConnectorIcon(Context context, boolean toNextFloor, Double floor, boolean goingUp, String connectorType) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(SIZE_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The marker leading back to an earlier floor is paler than the one leading on.
        paint.setColor(ContextCompat.getColor(context, R.color.pellatro_main_color));
        paint.setAlpha(toNextFloor ? 255 : 160);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setColor(Color.WHITE);
        Path arrow = new Path();
        float tip = goingUp ? size * 0.15f : size * 0.45f;
        float base = goingUp ? size * 0.35f : size * 0.25f;
        arrow.moveTo(size * 0.25f, base);
        arrow.lineTo(size * 0.40f, tip);
        arrow.lineTo(size * 0.55f, base);
        arrow.close();
        canvas.drawPath(arrow, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.3f);
        String floorText = floor == null ? "?" : floor % 1 == 0 ? String.valueOf(floor.intValue()) : String.valueOf(floor);
        canvas.drawText(floorText, size * 0.5f, size * 0.85f, paint);
        if (connectorType != null && !connectorType.isEmpty()) {
            paint.setTextSize(size * 0.25f);
            canvas.drawText(connectorType.substring(0, 1).toUpperCase(), size * 0.78f, size * 0.42f, paint);
        }
        return bitmap;
    }
}
