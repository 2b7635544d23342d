/*
 * Small working replacement for the maker's library class z.playw.j2me.util.KeyQueue
 * (the original can't be had), written from the game's callers.
 * press/release run on the MIDP event thread and queue (char, type) events; the game loop
 * drains them with hasEvents/readChar/pendingEvent (0 press, 1 release).
 * Key map (MicroEmulator default device): -6 -> 0 (left soft), -7 -> 1 (right soft),
 * -5 -> 2 (fire), -3 -> 3 (left), -4 -> 4 (right), -1 -> 5 (up), -2 -> 6 (down), -8 -> 9 (clear),
 * '0'..'9', '*', '#' -> themselves. Other codes are ignored.
 */
package z.playw.j2me.util;

import java.util.Vector;

public class KeyQueue {
    public volatile boolean hasEvents;
    public int pendingEvent;
    public StringBuffer textBuffer = new StringBuffer();

    private final Vector events = new Vector();

    /**
     * The table holds the multi-tap letter groups of keys 0-9, '*', '#'; only typing into
     * textBuffer would use them, and no screen of the game types, so they are not kept.
     */
    public KeyQueue(String multiTapTable) {
    }

    public void press(int keyCode) {
        add(keyCode, 0);
    }

    public void release(int keyCode) {
        add(keyCode, 1);
    }

    /** Dequeues one event and sets pendingEvent to its type (-100 if the queue was empty). */
    public synchronized char readChar() {
        if (events.isEmpty()) {
            pendingEvent = -100;
            return 0;
        }
        int e = ((Integer) events.elementAt(0)).intValue();
        events.removeElementAt(0);
        hasEvents = !events.isEmpty();
        pendingEvent = e >> 16;
        return (char) (e & 0xFFFF);
    }

    public synchronized void clear() {
        events.removeAllElements();
        hasEvents = false;
    }

    private synchronized void add(int keyCode, int type) {
        int ch;
        switch (keyCode) {
        case -6: ch = 0; break;
        case -7: ch = 1; break;
        case -5: ch = 2; break;
        case -3: ch = 3; break;
        case -4: ch = 4; break;
        case -1: ch = 5; break;
        case -2: ch = 6; break;
        case -8: ch = 9; break;
        default:
            if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
                ch = keyCode;
            } else {
                return;
            }
        }
        events.addElement(new Integer(type << 16 | ch));
        hasEvents = true;
    }
}
