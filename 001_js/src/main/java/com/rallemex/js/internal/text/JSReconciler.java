/*
 * Runs a MonoReconciler whose one strategy is a LexerProvider, and calls setDirty on that same
 * provider before every reconcile pass and whenever the reconciler is reset.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.parser.LexerProvider;

import org.eclipse.jface.text.reconciler.MonoReconciler;

public class JSReconciler extends MonoReconciler {
    private LexerProvider provider;

    public JSReconciler(LexerProvider p, boolean isIncr) {
        super(p, isIncr);
        provider = p;
    }

    /**
     * @see org.eclipse.jface.text.reconciler.AbstractReconciler#aboutToBeReconciled()
     */
    @Override
    protected void aboutToBeReconciled() {
        // The same object is the superclass's strategy, so this check only skips the call when the
        // constructor was given null.
        if (provider != null) {
            provider.setDirty();
        }
    }

    /**
     * @see org.eclipse.jface.text.reconciler.AbstractReconciler#reconcilerReset()
     */
    @Override
    protected void reconcilerReset() {
        if (provider != null) {
            provider.setDirty();
        }
    }

}
