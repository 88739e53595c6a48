/*
 * Renders one trophy as an image button-like view: the constructor picks the earned or dimmed
 * drawable for the type based on count, and sets up three paints. onDraw then overlays a small
 * rounded badge with the count in the lower right corner for earned trophies of the counting
 * types. The view holds its type and count fixed after construction.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.galvitix.billiards.pool.R;

import java.util.HashMap;
import java.util.Map;

public class TrophyView extends ImageView {

    /**
     * Maps each type to a drawable resource id; every TrophyType has an entry in both maps, so the
     * get calls below never return null.
     */
    private Map<TrophyType, Integer> bitmapCache = new HashMap<TrophyType, Integer>();
    private Map<TrophyType, Integer> bitmapDisabledCache = new HashMap<TrophyType, Integer>();
    private TrophyType trophyType = TrophyType.FIRST_GAME;
    private int count = 0;

    private Paint fgPaint = new Paint();
    private Paint txtPaint = new Paint();
    private Paint bgPaint = new Paint();

    public TrophyView(Context context, TrophyType trophyType, int count) {
        super(context);

        this.trophyType = trophyType;
        this.count = count;

        bitmapCache.put(TrophyType.FIRST_GAME, R.drawable.trophyfirst);
        bitmapCache.put(TrophyType.WINNER_OF_THE_WEEK, R.drawable.trophyweek);
        bitmapCache.put(TrophyType.TOP_TEN_SOCIETY, R.drawable.trophytop10);
        bitmapCache.put(TrophyType.ALL_TIME_WINNER, R.drawable.trophymaster);
        bitmapCache.put(TrophyType.NEXT_LEVEL, R.drawable.trophymilestone);
        bitmapCache.put(TrophyType.DOMINATION, R.drawable.trophydomination);

        bitmapDisabledCache.put(TrophyType.FIRST_GAME, R.drawable.trophyfirsta);
        bitmapDisabledCache.put(TrophyType.WINNER_OF_THE_WEEK, R.drawable.trophyweeka);
        bitmapDisabledCache.put(TrophyType.TOP_TEN_SOCIETY, R.drawable.trophytop10a);
        bitmapDisabledCache.put(TrophyType.ALL_TIME_WINNER, R.drawable.trophymastera);
        bitmapDisabledCache.put(TrophyType.NEXT_LEVEL, R.drawable.trophymilestonea);
        bitmapDisabledCache.put(TrophyType.DOMINATION, R.drawable.trophydominationa);

        // A count of zero or less shows the dimmed image for the type.
        if(count > 0) {
            setImageResource(bitmapCache.get(trophyType));
        } else {
            setImageResource(bitmapDisabledCache.get(trophyType));
        }

        fgPaint.setColor(Color.WHITE);
        fgPaint.setAntiAlias(true);
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeWidth(2f);
        txtPaint.setColor(Color.WHITE);
        txtPaint.setAntiAlias(true);
        txtPaint.setStyle(Paint.Style.STROKE);
        txtPaint.setTextSize(10f);
        bgPaint.setColor(context.getResources().getColor(R.color.MildGreen));
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // FIRST_GAME and TOP_TEN_SOCIETY never show a count badge, even when earned.
        if(count > 0 && trophyType != TrophyType.FIRST_GAME && trophyType != TrophyType.TOP_TEN_SOCIETY) {
            final String msg = ""+count;

            // Width is measured with fgPaint's default text size while the text is drawn with
            // txtPaint at 10 px. Width is text width plus 10 and height is ascent plus 4, each at
            // least 16, so a one-digit count usually gives a 16 by 16 badge.
            final float w = Math.max((fgPaint.measureText(msg) + 10), 16);
            final float h = Math.max((Math.abs(fgPaint.ascent()) + 4), 16);

            // Places the badge 5 px in from the right and bottom edges of the view.
            final float x = getWidth()-w-5;
            final float y = getHeight()-h-5;

            final RectF rect = new RectF(x, y, x+w, y+h);

            // The fill is drawn first so the white outline lies on top of it.
            canvas.drawRoundRect(rect, 5, 5, bgPaint);
            canvas.drawRoundRect(rect, 5, 5, fgPaint);
            // Centres the text horizontally and puts the baseline so the ascent sits in the middle
            // of the badge height.
            canvas.drawText(msg, rect.left + (w-txtPaint.measureText(msg))/2, rect.bottom - (h - Math.abs(txtPaint.ascent()))/2, txtPaint);
        }
    }

}
