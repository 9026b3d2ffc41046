/*
 * Wraps a key listener so that each key callback is bracketed by agent startEvent and endEvent
 * calls. Both calls are tagged with the wrapped listener's simple class name, and startEvent also
 * gets the stored line number.
 */
package io.ralvotro.mpm.event;

import android.view.KeyEvent;
import android.view.View;

import io.ralvotro.mpm.IMQAMpmAgent;

public class IMQAOnKeyListener implements View.OnKeyListener{

    private View.OnKeyListener listener;
    private int lineNumber;

    IMQAOnKeyListener(View.OnKeyListener listener,int lineNumber){
        this.listener = listener;
        this.lineNumber = lineNumber;
    }


    public static IMQAOnKeyListener newInstance(View.OnKeyListener listener,int lineNumber){
        return new IMQAOnKeyListener(listener,lineNumber);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        IMQAMpmAgent.getInstance().startEvent(listener.getClass().getSimpleName(),"onKey",lineNumber);
        // The result is held until endEvent has run, so the caller still gets the wrapped
        // listener's consumed flag unchanged.
        boolean result = listener.onKey(view,keyCode,keyEvent);
        IMQAMpmAgent.getInstance().endEvent(listener.getClass().getSimpleName(),"onKey");
        return result;
    }
}
