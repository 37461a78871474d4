/*
 * Contract for a tree root that can switch between a flat and a nested layout.
 */
package com.rallemex.js.internal.views;

public interface IFlatNode {

    public Object[] getFlatNodes();

    public void setFlat(boolean flat);
}
