/*
 * Contract for a tree node whose members can be listed in a table.
 */
package com.rallemex.js.internal.views;

import com.rallemex.ui.UIItem;

public interface JSNode {

    public boolean hasMembers();

    public UIItem[] getMembers();
}
