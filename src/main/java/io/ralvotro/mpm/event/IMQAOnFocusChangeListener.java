/*
 * Wraps a focus-change listener so that each focus change is bracketed by agent startEvent and
 * endEvent calls. Both calls are tagged with the wrapped listener's simple class name, and
 * startEvent also gets the stored line number.
 */
package io.ralvotro.mpm.event;

import android.view.View;

import io.ralvotro.mpm.IMQAMpmAgent;

public class IMQAOnFocusChangeListener implements View.OnFocusChangeListener{
    private View.OnFocusChangeListener listener;
    private int lineNumber;

    IMQAOnFocusChangeListener(View.OnFocusChangeListener listener,int lineNumber){
        this.listener = listener;
        this.lineNumber = lineNumber;
    }

    public static IMQAOnFocusChangeListener newInstance(View.OnFocusChangeListener listener,int lineNumber){
        return new IMQAOnFocusChangeListener(listener,lineNumber);
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        IMQAMpmAgent.getInstance().startEvent(listener.getClass().getSimpleName(),"onFocusChange",lineNumber);
        // The focus flag is passed through unchanged, and the wrapped call runs between the start
        // and end of the event.
        listener.onFocusChange(view,focus);
        IMQAMpmAgent.getInstance().endEvent(listener.getClass().getSimpleName(),"onFocusChange");
    }
}
