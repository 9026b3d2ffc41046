/*
 * Wraps one view's focus, click, long-click, touch and key listeners in the agent's wrappers,
 * fires each once, then times save() by hand. The test checks that the real listeners ran in
 * order. It also checks that six event records name the screen, the event and the screen's
 * behavior transaction. Finally, the last six event path entries must name the listener class, the
 * method and the number each wrapper was given.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.eventpath.EventPathManager;
import io.ralvotro.mpm.event.IMQAOnClickListener;
import io.ralvotro.mpm.event.IMQAOnFocusChangeListener;
import io.ralvotro.mpm.event.IMQAOnKeyListener;
import io.ralvotro.mpm.event.IMQAOnLongClickListener;
import io.ralvotro.mpm.event.IMQAOnTouchListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UiEventTest.App.class)
public class UiEventTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAOption option = TestHost.option();
            // No FPS monitor: its callback on every frame would keep Robolectric's main looper busy.
            option.setMonitorThread(false);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    /**
     * A screen whose view has the app's listeners wrapped, as an app's build does, and a method
     * that times itself by hand.
     */
    public static class Form extends Activity {
        /**
         * Tap and save() fill this in call order; the test compares it with its events array to
         * show that each wrapper still reached the real listener.
         */
        final List<String> calls = new ArrayList<>();
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new View(this);
            setContentView(view);
            Tap tap = new Tap();
            // The second argument is the number the event path later reports as line_num: 11 for
            // focus, up to 15 for key.
            view.setOnFocusChangeListener(IMQAOnFocusChangeListener.newInstance(tap, 11));
            view.setOnClickListener(IMQAOnClickListener.newInstance(tap, 12));
            view.setOnLongClickListener(IMQAOnLongClickListener.newInstance(tap, 13));
            view.setOnTouchListener(IMQAOnTouchListener.newInstance(tap, 14));
            view.setOnKeyListener(IMQAOnKeyListener.newInstance(tap, 15));
        }

        /**
         * The body sits between startEvent and endEvent, so this method yields one event record
         * and one path entry named save.
         */
        void save() {
            IMQAMpmAgent.getInstance().startEvent("Form", "save");
            calls.add("save");
            IMQAMpmAgent.getInstance().endEvent("Form", "save");
        }

        /**
         * An inner class so it can write to calls; its simple name, Tap, is what the path records
         * as class_name. The boolean callbacks return true to consume the event, which is why the
         * perform and dispatch calls below return true.
         */
        class Tap implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, View.OnFocusChangeListener {
            public void onClick(View v) {
                calls.add("onClick");
            }

            public boolean onLongClick(View v) {
                calls.add("onLongClick");
                return true;
            }

            public boolean onTouch(View v, MotionEvent event) {
                calls.add("onTouch");
                return true;
            }

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                calls.add("onKey");
                return true;
            }

            public void onFocusChange(View v, boolean hasFocus) {
                calls.add("onFocusChange");
            }
        }
    }

    @Test
    public void wrappedListenersAndStartEventGiveEventRecordsAndEventPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The clickable view takes the focus when the screen shows.
        Form form = Robolectric.buildActivity(Form.class).setup().get();
        View view = form.view;
        view.performClick();
        assertTrue(view.performLongClick());
        // An ACTION_DOWN at (1, 1); because the touch listener returns true, dispatchTouchEvent
        // returns true.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        form.save();

        String[] events = {"onFocusChange", "onClick", "onLongClick", "onTouch", "onKey", "save"};
        assertEquals(List.of(events), form.calls);
        // Polls up to 10 s for exactly six event records: one per listener call plus save().
        assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.dumpRecords(app), "event").size() == 6));
        List<JSONObject> records = TestHost.ofType(TestHost.dumpRecords(app), "event");
        // The first behavior record belongs to the Form screen opened by setup(), and every event
        // must carry its transaction id.
        String formTxId = TestHost.ofType(TestHost.behaviorRecords(app), "behavior").get(0).getString("behavior_tx_id");
        for (int i = 0; i < 6; i++) {
            assertEquals("Form", records.get(i).getString("activity_name"));
            assertEquals(events[i], records.get(i).getString("event_name"));
            assertEquals(formTxId, records.get(i).getString("behavior_tx_id"));
        }

        // The wrappers name the listener and the line; startEvent names the method that called it.
        JSONArray path = EventPathManager.getInstance().getEventPathList();
        for (int i = 0; i < 5; i++) {
            // This test's entries are taken from the end of the path. With ten entries, for
            // example, indices 4 to 8 hold the listeners and index 9 holds save.
            JSONObject item = path.getJSONObject(path.length() - 6 + i);
            assertEquals("Tap", item.getString("class_name"));
            assertEquals(events[i], item.getString("method_name"));
            // For i = 2 this is onLongClick with 13, the number passed to
            // IMQAOnLongClickListener.newInstance.
            assertEquals(11 + i, item.getInt("line_num"));
        }
        JSONObject save = path.getJSONObject(path.length() - 1);
        // This is the binary name, io.ralvotro.mpm.UiEventTest$Form, not a simple name like Tap
        // above.
        assertEquals(Form.class.getName(), save.getString("class_name"));
        assertEquals("save", save.getString("method_name"));
        assertEquals("Form", save.getString("activity_name"));
    }
}
