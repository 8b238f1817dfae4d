/*
 * Holds one mutable value of any type, with null meaning empty: isFull checks for non-null and
 * clear sets it back to null.
 */
package de.selmerix.bahnlib.util;

public class Box<Content> {
    private Content mContent;

    public Box(Content content) {
        this.mContent = content;
    }

    public Box() {
        this(null);
    }

    public Content getContent() {
        return mContent;
    }

    public void setContent(Content mContent) {
        this.mContent = mContent;
    }

    public boolean isFull() {
        return mContent != null;
    }

    public void clear() {
        setContent(null);
    }
}
