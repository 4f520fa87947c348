package com.zalteza.zapr.videosdk.vastplayer.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

/**
 * Zapr circular progress bar
 *
 */
public class ZaprCircularProgressBar extends View {
    /**
     * CLOCKWISE and ANTICLOCKWISE pick the draw routine. LEFT, TOP, RIGHT and BOTTOM pick the arc
     * start angle: 180, 270, 0 and 90 degrees, where Canvas puts 0 at three o'clock and grows
     * clockwise.
     */
    public static final int CLOCKWISE = 0;
    public static final int ANTICLOCKWISE = 1;
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    /**
     * Public and writable directly, but writing them skips calculateProgress, so the drawn sweep
     * stays unchanged until setProgress.
     */
    public float mCurrentProgress;
    public float mMaxProgress;
    //the context used to initiate the view
    private Context mContext;
    //sweep angle defaults to 0 by start
    private float mTraverse = 0;

    //the canvas object
    private Canvas mCanvas;
    /**
     * Stroke width in pixels, applied to the paints only in onMeasure.
     */
    private int mThickness;
    private final RectF mOuterCircleBounds = new RectF();
    private final RectF mUnprogressedBounds = new RectF();
    //color of the progressed arc
    private int mProgressbarColor;
    //color of the unprogressed arc
    private int mProgressbarBackgroundColor;
    //start position, defaults to TOP
    private int mStartAt;
    private int mRotation;
    private Paint mProgressbarPaint;
    private Paint mUnProgressbarPaint;
    private Paint mBackgroundPaint;

    //Progress text view
    private TextView mProgressText;

    public ZaprCircularProgressBar(Context context) {
        this(context, null, 0);
    }

    public ZaprCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZaprCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        this.mMaxProgress = 100f;
        this.mCurrentProgress = 0f;

        // 1 is TOP, so the arc starts at twelve o'clock.
        this.mStartAt = 1;
        this.mRotation = CLOCKWISE;

        this.mProgressbarColor = Color.GRAY;
        this.mThickness = 5;

        init();
        
        // Set after init() because the secondary color is still 0 (fully transparent) when init
        // builds this paint.
        mUnProgressbarPaint.setColor(Color.WHITE);
        
    }

    private void init() {
        //the progress paint
        mProgressbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressbarPaint.setColor(mProgressbarColor);

        //the secondary paint
        mUnProgressbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnProgressbarPaint.setColor(mProgressbarBackgroundColor);

        //progress text
        mProgressText = new TextView(mContext);

        //the background color
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(Color.parseColor("#182226"));

        //calculate the initial sweep angle
        calculateProgress();

    }

    @Override
    protected void onMeasure(int w, int h) {
        int mH = getDefaultSize((getSuggestedMinimumHeight()
                + getPaddingBottom() + getPaddingTop()), h);
        int mW = getDefaultSize((getSuggestedMinimumWidth()
                + getPaddingLeft() + getPaddingRight()), w);
        int mWM = MeasureSpec.getMode(w);
        int mHM = MeasureSpec.getMode(h);

        // getDefaultSize keeps the parent's size for AT_MOST as well. This overrides both AT_MOST
        // and UNSPECIFIED to 75 raw pixels, not dp, so only an exact spec sizes the view.
        if (mWM == MeasureSpec.UNSPECIFIED || mWM == MeasureSpec.AT_MOST) {
            mW = 75;
        }
        if (mHM == MeasureSpec.UNSPECIFIED || mHM == MeasureSpec.AT_MOST) {
            mH = 75;
        }

        //the width and height
        setMeasuredDimension(mW, mH);

        //set the outer bounds
        if (mH < mW) {
            // The circle fits the shorter side, inset 10 pixels on each side. Example: 75x75 gives
            // size 55, radius 27.5, centre 37.5, bounds 10 to 65.
            float centerY = mH / 2.0f;
            float centerX = mW / 2.0f;

            int size = mH - 20;
            float radius = size / 2.0f;

            mOuterCircleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            mUnprogressedBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        } else {
            float centerY = mH / 2.0f;
            float centerX = mW / 2.0f;

            int size = mW - 20;
            float radius = size / 2.0f;

            mOuterCircleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            mUnprogressedBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        }

        // Stroke width is applied here, so setThickness takes effect on the next measure pass.
        mProgressbarPaint.setStrokeWidth(mThickness);
        mProgressbarPaint.setStyle(Paint.Style.STROKE);

        mUnProgressbarPaint.setStrokeWidth(mThickness);
        mUnProgressbarPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //assign canvas
        mCanvas = canvas;
        //decide on whether to print clockwise or anticlockwise
        switch (mRotation) {
            case CLOCKWISE:
                printClockwise(canvas);
                break;
            case ANTICLOCKWISE:
                printAntiClockwise(canvas);
                break;
        }
    }

    //Method used to display test inside circular progress bar
    private void simpleDrawText(Canvas canvas, int slice) {
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        // Text size is half the width less 8. A 75-pixel-wide view gives 37 - 8 = 29, using
        // integer division.
        textPaint.setTextSize((getWidth() / 2) - 8);

        // Shows the remaining amount, not progress. Example: max 30 and progress 12 display 18.
        int displayText = Math.round(mMaxProgress) - slice;

        // Two-digit values start further left (9dp instead of 15dp) to sit roughly centred, on a
        // 25dp baseline. Offsets are fixed dp and do not follow the view size.
        if ((displayText > 9 && displayText < 100) || (displayText < -9 && displayText > -100)) { //check for double digits
            canvas.drawText(displayText + "", convertDpToPixel(mContext, 9), convertDpToPixel(mContext, 25), textPaint);
        } else
            canvas.drawText(displayText + "", convertDpToPixel(mContext, 15), convertDpToPixel(mContext, 25), textPaint);

    }

    //Internal method to convert Dp to pixels
    public int convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the dp scale. At 320 dpi, 9dp is 18px and 15dp is 30px. The result
        // is rounded.
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    //the method to draw the inner background color
    private void drawBackgroundColor(Canvas canvas) {
        if (canvas != null) {
            // The radius reaches 0.6 of a stroke past the arc's centre line, just beyond the
            // stroke's outer edge at half a stroke. With radius 27.5 and thickness 5 this gives
            // 30.5.
            canvas.drawCircle(
                    mUnprogressedBounds.centerX(),
                    mUnprogressedBounds.centerY(),
                    ((mUnprogressedBounds.height() / 2.0f)
                            + mThickness * 0.6f),
                    mBackgroundPaint);
        }
    }

    //printing the progress bar COCKWISE
    private void printClockwise(Canvas canvas) {
        // Background is drawn first, then both arcs, then the text, so each layer paints over the
        // earlier ones. The progress arc sweeps mTraverse clockwise from the start. The
        // unprogressed arc sweeps the rest counter-clockwise from the same start, so together they
        // close the ring. At 90 degrees from TOP, progress covers 270 to 360 and the other arc
        // covers 270 back to 0.
        switch (mStartAt) {
            case LEFT: //start drawing at the left side
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 180, mTraverse, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 180,
                        -(360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
            case TOP: //start drawing at the top
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 270, mTraverse, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 270,
                        -(360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
            case RIGHT: //start drawing at the right side
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 0, mTraverse, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 0,
                        -(360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
            case BOTTOM: //start drawing at the bottom
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 90, mTraverse, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 90,
                        -(360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
        }
    }

    //printing the progress bar ANTICLOCKWISE
    private void printAntiClockwise(Canvas canvas) {
        // The whole ring is painted in the progress color first. The unprogressed color then
        // covers 360 - mTraverse clockwise from the start, leaving the last mTraverse degrees
        // before the start visible, so progress grows anticlockwise.
        switch (mStartAt) {
            case LEFT: //start drawing at the left side
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 180, 360, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 180,
                        (360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
            case TOP: //start drawing at the top
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 270, 360, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 270,
                        (360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
            case RIGHT: //start drawing at the right side
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 0, 360, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 0,
                        (360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
            case BOTTOM: //start drawing at the bottom
                drawBackgroundColor(canvas);
                canvas.drawArc(mOuterCircleBounds, 90, 360, false,
                        mProgressbarPaint);
                canvas.drawArc(mUnprogressedBounds, 90,
                        (360 - mTraverse), false, mUnProgressbarPaint);
                simpleDrawText(canvas, Math.round(mCurrentProgress));
                break;
        }
    }

    /**
     * Sets the current progress to the specified value.
     *
     * @param progress the new progress, between 0 and {@link #mMaxProgress}
     */
    public void setProgress(float progress) {
        //assign the new progress
        this.mCurrentProgress = progress;

        //assign the new progress
        mProgressText.setText(mCurrentProgress + "");

        //re-calculate the progress
        calculateProgress();
        // The sweep is recomputed before invalidate so the next onDraw uses it. Progress past the
        // maximum draws a full ring but a negative countdown.
        invalidate();
    }

    /**
     * Set the maximum progress to the specified value
     *
     * @param maxProgress the maximum progress
     */
    public void setMaxProgress(float maxProgress) {
        // The sweep is not recomputed here. The new maximum changes the countdown text on the next
        // draw, but the arc only after the next setProgress.
        this.mMaxProgress = maxProgress;
    }

    /**
     * Sets the rotation of the progress update
     *
     * @param rotation COCKWISE (default) or ANTICLOCKWISE
     */
    public void setRotation(int rotation) {
        // An int overload, separate from View.setRotation(float); a float argument still rotates
        // the view itself. Any value other than ANTICLOCKWISE falls back to CLOCKWISE.
        switch (rotation) {
            case ANTICLOCKWISE:
                this.mRotation = rotation;
                break;
            default:
                this.mRotation = CLOCKWISE;
                break;
        }
    }

    /**
     * Sets the start point of the progress update
     *
     * @param from LEFT / RIGHT / TOP / BOTTOM
     */
    public void startFrom(int from) {
        // Unknown values fall back to TOP.
        switch (from) {
            case LEFT:
                this.mStartAt = LEFT;
                break;
            case RIGHT:
                this.mStartAt = RIGHT;
                break;
            case BOTTOM:
                this.mStartAt = BOTTOM;
                break;
            default:
                this.mStartAt = TOP;
                break;
        }
    }

    /**
     * Sets the thickness of the view
     *
     * @param thickness
     */
    public void setThickness(int thickness) {
        // Takes effect only at the next onMeasure, where the stroke width is set.
        this.mThickness = thickness;
    }

    /**
     * Sets the color of the progress
     *
     * @param color the Color of the progress
     */
    public void setProgressColor(int color) {
        this.mProgressbarColor = color;
        // The paint is updated at once, but invalidate is not called, so the color shows on the
        // next redraw.
        mProgressbarPaint.setColor(mProgressbarColor);
    }

    /**
     * Sets the color of the un progress
     *
     * @param color the Color of the secondary color
     */
    public void setSecondaryColor(int color) {
        this.mProgressbarBackgroundColor = color;
        mUnProgressbarPaint.setColor(mProgressbarBackgroundColor);
    }

    //calculate the progress first
    private void calculateProgress() {
        //check if were already at the end, if so just maintain 360 degrees
        if (mCurrentProgress >= mMaxProgress) {
            // A full ring at or past the maximum. This branch also avoids 0/0 when both values are
            // 0. Otherwise, progress 25 of 100 gives 90 degrees.
            mTraverse = 360;
        } else {
            //calculate the progress
            mTraverse = (360 * mCurrentProgress) / mMaxProgress;
        }
    }
}
