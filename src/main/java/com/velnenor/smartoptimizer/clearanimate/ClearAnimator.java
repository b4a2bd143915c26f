/*
 * Animates a value from 0 to 1.5 and uses it to fly 256 dots out of a rect along arcs. The
 * constructor copies the rect, fills a 16 by 16 grid with randomly shaped particles, and sets the
 * delay, duration and an accelerating curve. The host view calls draw from onDraw, which moves
 * every particle to the current value, paints the visible ones and invalidates the host for the
 * next frame. start invalidates only the rect, which triggers the first draw.
 */
package com.velnenor.smartoptimizer.clearanimate;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class ClearAnimator extends ValueAnimator {

    private final static float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    private final static long DEFAULT_DURATION = 1800L;
    private final static float END_VALUE = 1.5f;
    private final static int COUNT = 16;

    private final static float DEFAULT_ACCELERATE_PARAM = 0.5f;

    private final static Interpolator DEFAULT_INTERPOLATOR = new AccelerateInterpolator(
            DEFAULT_ACCELERATE_PARAM);

    /**
     * The radii are 5dp and 2dp converted to whole pixels with the system display density.
     */
    private final static float BIG_RADIUS = Math.round(5 * DENSITY);
    private final static float SMALL_RADIUS = Math.round(2 * DENSITY);

    private final static float BASE_WEIGHT_PARAM = 0.2f;

    private final static int DEFAULT_DELAY = 100;

    /**
     * One particle, with launch values set once by generateElement and position, size and
     * visibility rewritten by advance on each frame.
     */
    private class Element {
        int color;

        float cx;
        float cy;
        float alpha;
        float radius;

        float baseCx;
        float baseCy;
        float baseRadius;

        // offset between 0 to 1.
        float life;

        float top;
        float bottom;

        float positive;
        float negative;

        float overflow;

        /**
         * progress rescales the 0..1.5 value to 0..1, and a particle shows only while progress is
         * between life and 1 - overflow; p stretches that window back to 0..1.5. Example: life 0
         * and overflow 0.25 at value 0.75 give progress 0.5 and p = 0.5 / 0.75 * 1.5 = 1.
         */
        public void advance(float ratio) {
            float progress = ratio / END_VALUE;

            float totalProgress = 1f - life - overflow;

            if (progress < life || progress > 1f - overflow) {
                alpha = 0f;

                return;
            }

            float p = (progress - life) / totalProgress * END_VALUE;

            alpha = 1f;
            float deltaX = p * bottom;
            cx = baseCx + deltaX;

            // With positive = 4*top/bottom and negative = -positive/bottom, this equals baseCy +
            // 4*top*d*(d - bottom)/bottom², so the dot rises by top at d = bottom/2, is back at
            // baseCy at d = bottom, and keeps falling until p reaches 1.5.
            cy = (float) (baseCy - negative * Math.pow(deltaX, 2)) - deltaX * positive;

            // The radius is BIG_RADIUS at p 0 and baseRadius at p 1, and the same line extends on
            // to p 1.5.
            radius = BIG_RADIUS + (baseRadius - BIG_RADIUS) * p;
        }
    }

    /**
     * Colors are picked by column index j, so each grid column has one color and the six colors
     * repeat across the 16 columns.
     */
    private int[] colorArray = new int[] {
            0xff000000,
            0xffff0000,
            0xff00ff00,
            0xffffff00,
            0xff0000ff,
            0xff888888
    };

    private Paint mPaint = new Paint();

    private View mContainer;
    private Rect mRect;

    private Element[] mElements;

    public ClearAnimator(View view, Rect rect) {
        // The rect is copied before any particles are made because generateElement reads mRect,
        // and the caller's rect can change later.
        mRect = new Rect(rect);
        mElements = new Element[COUNT * COUNT];

        Random random = new Random(System.currentTimeMillis());

        for (int i = 0; i < COUNT; i++) {
            for (int j = 0; j < COUNT; j++) {
                int color = colorArray[j % colorArray.length];
                mElements[i * COUNT + j] = generateElement(color, random);
            }
        }

        mContainer = view;

        setFloatValues(0f, END_VALUE);
        setInterpolator(DEFAULT_INTERPOLATOR);
        setStartDelay(DEFAULT_DELAY);
        setDuration(DEFAULT_DURATION);

    }

    private Element generateElement(int color, Random random) {
        Element element = new Element();
        element.color = color;

        element.radius = BIG_RADIUS;

        // About one in five particles gets a radius between BIG_RADIUS and twice that; the rest
        // fall between SMALL_RADIUS and twice that.
        if (random.nextFloat() < BASE_WEIGHT_PARAM) {
            element.baseRadius = BIG_RADIUS + BIG_RADIUS * random.nextFloat();
        } else {
            element.baseRadius = SMALL_RADIUS + SMALL_RADIUS * random.nextFloat();
        }

        float weight = random.nextFloat();

        // top, the arc height, is 20% to 40% of the rect height, and it is raised by up to another
        // 20% unless weight is below 0.2.
        element.top =
                mRect.height()
                * (random.nextFloat() * BASE_WEIGHT_PARAM + BASE_WEIGHT_PARAM);

        if (weight < BASE_WEIGHT_PARAM) {
            element.top = element.top;
        } else {
            element.top = element.top + element.top * BASE_WEIGHT_PARAM * random.nextFloat();
        }

        // bottom, the horizontal travel at p 1, ranges from minus to plus the rect height, and its
        // sign picks left or right; it is halved unless weight is below 0.2.
        element.bottom =
                mRect.height() * (random.nextFloat() - 0.5f) * BASE_WEIGHT_PARAM * 10;

        if (weight < BASE_WEIGHT_PARAM) {
            element.bottom = element.bottom;
        } else {
            element.bottom = element.bottom * 0.5f;
        }

        element.positive = 4 * element.top / element.bottom;
        element.negative = -element.positive / element.bottom;

        // Launch points lie within half of centerX and half of centerY around the rect center, so
        // centerX 400 allows x from 200 to 600.
        element.cx = element.baseCx = mRect.centerX()
                + (random.nextFloat() - 0.5f) * mRect.centerX();
        element.cy = element.baseCy = mRect.centerY()
                + (random.nextFloat() - 0.5f) * mRect.centerY();

        // life delays a particle's appearance by under a thousandth of the run, while overflow,
        // below 0.5, hides it once progress passes 1 - overflow, which is never earlier than 0.5.
        element.life = random.nextFloat() * 0.00083333335f;

        element.overflow = random.nextFloat() * 0.5f;
        element.alpha = 1f;

        return element;
    }

    public boolean draw(Canvas canvas) {
        // Returns false before start and after the animation ends, which also ends the redraw loop
        // because the host is no longer invalidated.
        if (!isStarted()) {
            return false;
        }

        for (Element e : mElements) {
            e.advance((float) getAnimatedValue());

            if (e.alpha > 0f) {
                mPaint.setColor(e.color);
                // The paint alpha is the color's own alpha scaled by the particle's alpha, which
                // advance sets to 0 or 1.
                mPaint.setAlpha((int) (Color.alpha(e.color) * e.alpha));
                canvas.drawCircle(e.cx, e.cy, e.radius, mPaint);
            }

        }

        mContainer.invalidate();
        return true;

    }

    @Override
    public void start() {
        super.start();
        mContainer.invalidate(mRect);
    }
}
