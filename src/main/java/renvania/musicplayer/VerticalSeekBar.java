/*
 * Shows a SeekBar standing upright. The base class measures, sizes and draws a horizontal bar
 * whose width is this view's height, and the canvas is then rotated. Touches are turned into
 * progress here instead of reaching the base class.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn rotated by -90 degrees, so 0 is at the bottom and max at the top. Width and height
 * are swapped for the base class, and a drag along the height sets the progress. Drags reach the
 * listener with fromUser true; setProgress from code reaches it with fromUser false.
 */
public class VerticalSeekBar extends SeekBar
{
    OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context,AttributeSet attrs)
    {
        super(context,attrs);
    }

    protected void onSizeChanged(int w,int h,int oldw,int oldh)
    {
        // Handing the base class the swapped sizes makes its track run along the view's height.
        super.onSizeChanged(h,w,oldh,oldw);
    }

    protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
    {
        super.onMeasure(heightMeasureSpec,widthMeasureSpec);
        // The base class measured with the specs swapped, so its result is swapped back to this
        // view's orientation.
        setMeasuredDimension(getMeasuredHeight(),getMeasuredWidth());
    }

    protected synchronized void onDraw(Canvas c)
    {
        c.rotate(-90);
        // After the -90 rotation the bar would lie outside the view. Shifting it by the height
        // puts its start at the bottom edge and its end at the top.
        c.translate(-getHeight(),0);
        super.onDraw(c);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
    {
        changeListener=l;
        super.setOnSeekBarChangeListener(l);
    }

    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        // The base class places the thumb along its own width, so it is placed again with the
        // sizes swapped.
        onSizeChanged(getWidth(),getHeight(),0,0);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The bottom edge is 0 and the top edge is max; setProgress clamps the rest.
                setProgress(getMax()-(int)(getMax()*event.getY()/getHeight()));
                if(changeListener!=null)
                changeListener.onProgressChanged(this,getProgress(),true);
                break;
        }
        return true;
    }
}
