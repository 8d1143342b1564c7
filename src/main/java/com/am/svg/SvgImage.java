/*
 * Holds a drawing's size and its top-level elements in order. The elements are kept in a
 * CopyOnWriteArrayList, so iterating them while elements are added works on a snapshot instead of
 * failing.
 */
package com.am.svg;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SvgImage implements Serializable {
    
    private List<SvgElement> elements;
    private float width;
    private float height;
    public float getWidth() {
        return width;
    }
    public void setWidth(float width) {
        this.width = width;
    }
    public float getHeight() {
        return height;
    }
    public void setHeight(float height) {
        this.height = height;
    }
    
    public SvgImage() {
        elements = new CopyOnWriteArrayList<SvgElement>();
    }
    
    public void addElement(SvgElement element) {
        elements.add(element);
    }
    
    public List<SvgElement> getElements() {
        return elements;
    }

    /**
     * Only top-level elements are told directly; each element decides what the flag means for its
     * own cached resources.
     */
    public void setCacheLargeResourceForRedraw(boolean freeResources) {
        for(SvgElement element : elements) {
            element.setCacheLargeResourceForRedraw(freeResources);
        }
    }
}
