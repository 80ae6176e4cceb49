package game.level;

import java.util.Vector;

/**
 * Growable list of byte[] entries. get returns the stored array itself, and remove shifts the
 * later entries down.
 */
public class ActorList {
    private Vector items;

    public ActorList(int capacity) {
        // capacity only sizes the initial storage; the list grows past it as entries are added.
        items = new Vector(capacity);
    }

    public int size() {
        return items.size();
    }

    public byte[] get(int i) {
        return (byte[]) items.elementAt(i);
    }

    /**
     * Throws on an empty list, so callers check size first.
     */
    public byte[] first() {
        return (byte[]) items.elementAt(0);
    }

    public void add(byte[] a) {
        items.addElement(a);
    }

    public void remove(int i) {
        items.removeElementAt(i);
    }
}
