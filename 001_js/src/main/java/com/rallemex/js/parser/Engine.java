/*
 * Base type for the completion engines, plus the factory that picks one. createCompletionEngine
 * reads the "assist.new" preference once and keeps it current through a listener. It returns
 * CompletionEngine2 only when that preference is on and the provider's context is custom,
 * otherwise CompletionEngine. Subclasses receive their scanner through setLexer and implement
 * selection, invocation offset and completion.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.ScannerHelper;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ICompletionRequestor;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.JSObject;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Point;

public abstract class Engine {
    /**
     * Cached preference: 0 means not read yet, 1 on, -1 off. If the plugin has no preference store
     * it stays 0, so the read is tried again on the next call.
     */
    private static int F_ASSIST = 0;
    
    /**
     * Unchecked exception carrying a node, an index and scopes; the constructor leaves thisScope
     * null and offset 0 for the thrower to fill.
     */
    protected static class PositionException extends RuntimeException {
        public ASTNode node;
        public int index;
        public JSObject scope;
        public JSObject thisScope;
        public boolean inherited;
        public int offset;
        
        public PositionException(ASTNode node, int index, JSObject scope, boolean inherited) {
            this.node = node;
            this.index = index;
            this.scope = scope;
            this.inherited = inherited;
        }        
    }
    
    protected BufferedScanner lexer;
    
    protected static boolean isPrefix(int token) {
        // TokenNameIdentifier or any keyword counts as a prefix.
        return TerminalTokens.TokenNameIdentifier == token || ScannerHelper.isKeywrod(token);
    }
    
    public static Engine createCompletionEngine(ILexerProvider provider) {
        if (F_ASSIST == 0) {
            IPreferenceStore store = JSPlugin.getDefault().getPreferenceStore();
            if (store != null) {
                // Only the first successful read registers the listener, since F_ASSIST is nonzero
                // afterwards.
                F_ASSIST = store.getBoolean("assist.new") ? 1 : -1;
                store.addPropertyChangeListener(new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        if ("assist.new".equals(event.getProperty())) {
                            // Any new value other than Boolean.TRUE, including null or a string,
                            // counts as off.
                            F_ASSIST = Boolean.TRUE.equals(event.getNewValue()) ? 1 : -1;
                        }
                    }
                });
            }
        }
        
        if (F_ASSIST > 0) {
            Context context = provider.getContext();
            // A null or non-custom context gets CompletionEngine even when the preference is on.
            if (context != null && context.isCustom()) {
                return new CompletionEngine2(provider);
            }
        }
        
        return new CompletionEngine(provider);
    }
    
    public void setLexer(BufferedScanner lexer) {
        this.lexer = lexer;
    }
    
    public abstract boolean hasLeftHandSideExpression();
    public abstract DocInfo select(int offset);
    public abstract Point getInvocationOffset(int offset);
    public abstract void codeComplete(ICompletionRequestor requester, int offset);
}
