package com.rallemex.ui.text;

/**
 * An object whose per-session state can be reset.
 */
public interface IResetable {

	void reset();
}
