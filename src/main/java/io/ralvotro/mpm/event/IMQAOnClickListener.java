/*
 * Wraps an app click listener so that each click is bracketed by agent startEvent and endEvent
 * calls. Both calls are tagged with the wrapped listener's simple class name, and startEvent also
 * gets the stored line number.
 */
package io.ralvotro.mpm.event;

import android.view.View;

import io.ralvotro.mpm.IMQAMpmAgent;

public class IMQAOnClickListener implements View.OnClickListener{

    private View.OnClickListener listener;
    private int lineNumber;

    IMQAOnClickListener(View.OnClickListener listener,int lineNumber){
        this.listener = listener;
        this.lineNumber = lineNumber;
    }

    public static IMQAOnClickListener newInstance(View.OnClickListener listener,int lineNumber){
        return new IMQAOnClickListener(listener,lineNumber);
    }

    @Override
    public void onClick(View view) {
        // The wrapped listener's onClick runs between the two agent calls, so the event spans its
        // work.
        IMQAMpmAgent.getInstance().startEvent(listener.getClass().getSimpleName(),"onClick",lineNumber);
        listener.onClick(view);
        IMQAMpmAgent.getInstance().endEvent(listener.getClass().getSimpleName(),"onClick");
    }
}
