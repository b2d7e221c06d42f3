// Stand-in for it.beppi.knoblibrary.Knob, a library no registry serves; own code, written from its
// callers in Equalizer. A round knob with a fixed number of states, read from the layout
// attribute "states" (default 11). The states are spread over 270 degrees, from bottom left
// (state 0) to bottom right (last state). A touch turns it to the state nearest the touch angle
// and reports the change to the listener; setState only moves it and redraws.
package it.beppi.knoblibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import power.amp.musicplayer.audioplayer.R;

public class Knob extends View
{
    public interface OnStateChanged
    {
        void onState(int state);
    }

    int numberOfStates;
    int state;
    OnStateChanged listener;
    Paint paint;

    public Knob(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.Knob);
        numberOfStates=a.getInt(R.styleable.Knob_states,11);
        a.recycle();
        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3*getResources().getDisplayMetrics().density);
    }

    public void setOnStateChanged(OnStateChanged l)
    {
        listener=l;
    }

    /**
     * Moves the knob to the state, clamped to 0..states-1, without calling the listener.
     */
    public void setState(int newState)
    {
        state=Math.max(0,Math.min(numberOfStates-1,newState));
        invalidate();
    }

    protected void onDraw(Canvas canvas)
    {
        float cx=getWidth()/2f;
        float cy=getHeight()/2f;
        float radius=Math.min(cx,cy)-paint.getStrokeWidth();
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx,cy,radius,paint);
        // Angle measured clockwise from the top.
        double angle=Math.toRadians(-135+270.0*state/(numberOfStates-1));
        paint.setColor(Color.rgb(0x21,0x96,0xF3));
        canvas.drawLine(cx,cy,cx+(float)(radius*0.8*Math.sin(angle)),cy-(float)(radius*0.8*Math.cos(angle)),paint);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Angle clockwise from the top, -180..180; the gap at the bottom goes to the
                // nearer end.
                double angle=Math.toDegrees(Math.atan2(event.getX()-getWidth()/2f,getHeight()/2f-event.getY()));
                angle=Math.max(-135,Math.min(135,angle));
                int newState=(int)Math.round((angle+135)/270*(numberOfStates-1));
                if(newState!=state)
                {
                    state=newState;
                    invalidate();
                    if(listener!=null)
                    listener.onState(state);
                }
                break;
        }
        return true;
    }
}
