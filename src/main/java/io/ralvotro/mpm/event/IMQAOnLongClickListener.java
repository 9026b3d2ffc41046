/*
 * Wraps a long-click listener so that each long click is bracketed by agent startEvent and
 * endEvent calls. Both calls are tagged with the wrapped listener's simple class name, and
 * startEvent also gets the stored line number.
 */
package io.ralvotro.mpm.event;

import android.view.View;

import io.ralvotro.mpm.IMQAMpmAgent;

public class IMQAOnLongClickListener implements View.OnLongClickListener{

    private View.OnLongClickListener listener;
    private int lineNumber;

    IMQAOnLongClickListener(View.OnLongClickListener listener,int lineNumber){
        this.listener = listener;
        this.lineNumber = lineNumber;
    }

    public static IMQAOnLongClickListener newInstance(View.OnLongClickListener listener,int lineNumber){
        return new IMQAOnLongClickListener(listener,lineNumber);
    }

    @Override
    public boolean onLongClick(View view) {
        IMQAMpmAgent.getInstance().startEvent(listener.getClass().getSimpleName(),"onLongClick",lineNumber);
        // The result is kept until the event ends and is then returned as is, so the long click
        // stays consumed or not as the wrapped listener decided.
        boolean result = listener.onLongClick(view);
        IMQAMpmAgent.getInstance().endEvent(listener.getClass().getSimpleName(),"onLongClick");
        return result;
    }
}
