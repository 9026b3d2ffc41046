/*
 * Wraps a touch listener so that each touch callback is bracketed by agent startEvent and endEvent
 * calls. Both calls are tagged with the wrapped listener's simple class name, and startEvent also
 * gets the stored line number.
 */
package io.ralvotro.mpm.event;

import android.view.MotionEvent;
import android.view.View;

import io.ralvotro.mpm.IMQAMpmAgent;

public class IMQAOnTouchListener implements View.OnTouchListener{

    private View.OnTouchListener listener;
    private int lineNumber;

    IMQAOnTouchListener(View.OnTouchListener listener,int lineNumber){
        this.listener = listener;
        this.lineNumber = lineNumber;
    }

    public static IMQAOnTouchListener newInstance(View.OnTouchListener listener,int lineNumber){
        return new IMQAOnTouchListener(listener,lineNumber);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        IMQAMpmAgent.getInstance().startEvent(listener.getClass().getSimpleName(),"onTouch",lineNumber);
        // The result is stored before endEvent and returned afterwards, so the wrapped listener's
        // decision to consume the touch still reaches the view.
        boolean result = listener.onTouch(view,motionEvent);
        IMQAMpmAgent.getInstance().endEvent(listener.getClass().getSimpleName(),"onTouch");
        return result;
    }
}
