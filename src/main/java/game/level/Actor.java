package game.level;

import java.util.Vector;

/**
 * Growable list of int[] entries. get returns the stored array itself, and remove shifts the
 * later entries down.
 */
public class Actor {
    private Vector items;

    public Actor(int capacity) {
        items = new Vector(capacity);
    }

    public int size() {
        return items.size();
    }

    public int[] get(int i) {
        return (int[]) items.elementAt(i);
    }

    public void add(int[] a) {
        items.addElement(a);
    }

    /**
     * Later entries shift down one index, so a loop removing while counting up must recheck index
     * i.
     */
    public void remove(int i) {
        items.removeElementAt(i);
    }
}
