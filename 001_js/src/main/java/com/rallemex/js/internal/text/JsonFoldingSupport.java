/*
 * Computes code folds for JSON text from the editor's token scanner and keeps the viewer's
 * projection annotations in step with them. install must come first: it registers the listener on
 * the ProjectionViewer, whose enable and disable callbacks toggle folding, and enabling runs a
 * reconcile at once. reconcile attaches the listener to the document on first use and scans
 * brackets into line-spanning positions. It then diffs these against the existing
 * ProjectionAnnotation objects and applies them in one modifyAnnotations call. A document change
 * sets fChanged, which ends the scan early and makes reconcile return before it touches the model.
 */
package com.rallemex.js.internal.text;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.js.editors.JsonEditor;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;

/**
 * Support to folding json.
 *
 */
public class JsonFoldingSupport implements IFoldingSupport {

    private final static Annotation[] EMTPY_ANN  = new Annotation[0];

    private JsonEditor fEditor;
    private IDocument fDocument;
    private ProjectionViewer fViewer;
    /**
     * Registered on the viewer in install and on the document in getDocument; uninstall removes it
     * from both and sets it to null.
     */
    private FoldingListener fListener;
     // Set when the document is about to change, so a running
     // reconcile stops early.
    private boolean fChanged;

    /**
     * Starts false; while false, initialize and reconcile do nothing.
     */
    private boolean fProjectionEnabled;

    public JsonFoldingSupport(JsonEditor editor) {
        fListener = new FoldingListener();
        fEditor = editor;
    }

    public int affects(String key) {
        if ("json_folding".equals(key)) {
            return 1;
        }
        return 0;
    }

    public void configure(IPreferenceStore preferenceStore, boolean atStartup) {
    }

    public void initialize() {
        if (fProjectionEnabled) {
            reconcile();
        }
    }

    private final class FoldingListener
    implements IProjectionListener, IDocumentListener {

        public void projectionDisabled() {
            fProjectionEnabled = false;
        }

        public void projectionEnabled() {
            fProjectionEnabled = true;
            initialize();
        }

        public void documentAboutToBeChanged(DocumentEvent event) {
            // Uses the same monitor that reconcile takes to clear the flag.
            synchronized (JsonFoldingSupport.this) {
                fChanged = true;
            }
        }

        public void documentChanged(DocumentEvent event) {
        }
    }

    public void install(ProjectionViewer viewer) {
        fViewer = viewer;
        fViewer.addProjectionListener(fListener);
    }

    public void uninstall() {
        fProjectionEnabled = false;
        if (fDocument != null) {
            if (fListener != null) {
                fDocument.removeDocumentListener(fListener);
            }
            fDocument = null;
        }
        if (fViewer != null) {
            if (fListener != null) {
                fViewer.removeProjectionListener(fListener);
            }
            fViewer = null;
        }
        fListener = null;
    }

    /**
     * Fetches the document once it exists and adds the listener a single time; if the viewer has
     * no document yet, the next reconcile tries again. Needs fViewer to have been set by install.
     */
    private void getDocument() {
        if (fDocument == null) {
            fDocument = fViewer.getDocument();
            if (fDocument != null) {
                fDocument.addDocumentListener(fListener);
            }
        }
    }

    public void reconcile () {
        getDocument();
        if(!fProjectionEnabled || fDocument == null || fEditor == null) {
            return;
        }

        // The flag is cleared before the work starts, so any change reported from here on aborts
        // this pass at one of the later checks.
        synchronized (this) {
            fChanged = false;
        }

        ProjectionAnnotationModel model = fViewer.getProjectionAnnotationModel();
        if (fChanged || model == null) {
            return;
        }

        BufferedScanner lexer = fEditor.getLexer();
        if(lexer != null) {
            // An empty token buffer, or no scanner at all, clears every fold.
            if( lexer.getSize() == 0 ) {
                model.removeAllAnnotations();
                return;
            }
        } else {
            model.removeAllAnnotations();
            return;
        }

        Set<Position> positions = Collections.emptySet();
        try {
            // The lexer's monitor covers both the rewind to the full buffer and the complete token
            // scan.
            synchronized (lexer) {

                lexer.setRange(0, lexer.getSize());

                positions = folding(lexer);
            }
        } catch (BadLocationException e) {
            Debug.debug(e);
            return;
        }

        List<Annotation> deletions = Collections.emptyList();
        if (fChanged) {
            return;
        }
        {
            deletions = new ArrayList<Annotation>();

            // Afterwards positions holds only ranges with no annotation yet, and deletions holds
            // the annotations whose range was not found again.
            match(model, positions, deletions);
        }

        if (!fChanged) {
            // Only need reconciling if new positions or stale annotations exist.
            if (positions.size() > 0 || deletions.size() > 0) {
                Annotation[] deletedAnn = EMTPY_ANN;
                Map<Annotation, Position> addedMap = Collections.emptyMap();
                if (positions.size() > 0) {
                    addedMap = new HashMap<Annotation, Position>(positions.size());
                    for (Position position : positions) {
                        addedMap.put(new ProjectionAnnotation(), position);
                    }
                }

                if (!fChanged) {
                    if (deletions.size() > 0) {
                        deletedAnn = new Annotation[deletions.size()];
                        deletions.toArray(deletedAnn);
                    }

                    if (!fChanged) {
                        // Deletions and additions go in one call; the empty third array means no
                        // existing annotation is changed.
                        model.modifyAnnotations(deletedAnn, addedMap, EMTPY_ANN);
                    }
                }
            }
        }
    }

    private Position createPosition(IDocument document,int lastLine, int parentOffset, int offSet) throws BadLocationException {
        int start = document.getLineOffset(parentOffset);
        int end;
        if(offSet == lastLine) {
            end = document.getLength();
        } else {
            end = document.getLineOffset(offSet + 1);
        }
        return new Position(start,end - start);
    }

    /**
     * Matches opening and closing braces and brackets with a stack. For each opener it records the
     * kind and the line where it can start a fold, or -1 when it cannot. An opener gets a line
     * only when it is on a line later than lastParentOffset, the line of the last recorded fold
     * start or end, so at most one fold starts per line.
     */
    protected Set folding(BufferedScanner lexer) throws BadLocationException {
        int curOffset = 0;
        int lastParentOffset = -1;
        int curTokenSize = 0;
        // parentOffsets
        int[] parentOffsets = new int[64];
        // parentTokens
        int[] parentTokens = new int[64];
        // endOffsets
        Set endOffsets = new HashSet();

        IDocument document = fViewer.getDocument();

        // Index of the last line; a fold that closes there runs to the document end.
        int lastLine = document.getNumberOfLines() - 1;
        // The loop ends at EOF, or early when the document changes; the switch skips all other
        // tokens.
        scan:
        while (!fChanged) {
            int curToken = lexer.getNextToken();

            // curOffset is recomputed for every bracket: a line break before a key or value
            // (lexer.crPos > 0) is not seen here, so the previous bracket's line cannot be reused.
            boolean curRose = true;

            switch (curToken) {
            // opening tokens
            case TerminalTokens.TokenNameLBRACKET:
            case TerminalTokens.TokenNameLBRACE:
                // ensure size
                if (curTokenSize >= parentOffsets.length) {
                    // location
                    int[] newOffsets = new int[curTokenSize * 2];
                    // Both stacks double together, so a kind and its line stay at the same index;
                    // they start with 64 slots.
                    System.arraycopy(parentOffsets, 0, newOffsets, 0, curTokenSize);
                    parentOffsets = newOffsets;
                    // token type
                    int[] newOffsetsCode = new int[curTokenSize * 2];
                    System.arraycopy(parentTokens, 0, newOffsetsCode, 0, curTokenSize);
                    parentTokens = newOffsetsCode;
                }
                // current location
                if(curRose) {
                    curOffset = document.getLineOfOffset(lexer.getCurrentTokenStartPosition());
                }
                // check tokens
                if (curOffset > lastParentOffset) {
                    lastParentOffset = curOffset;
                    parentOffsets[curTokenSize] = lastParentOffset;
                } else {
                    parentOffsets[curTokenSize] = -1;
                }
                // put token
                parentTokens[curTokenSize++] = curToken;
                break;
            // closing tokens: RBRACE closes LBRACE, RBRACKET closes LBRACKET
            case TerminalTokens.TokenNameRBRACE:
            case TerminalTokens.TokenNameRBRACKET:
                // A closer with nothing open is ignored.
                if(curTokenSize > 0) {
                    int tokenType = TerminalTokens.TokenNameLBRACE;
                    if(TerminalTokens.TokenNameRBRACKET == curToken) {
                        tokenType = TerminalTokens.TokenNameLBRACKET;
                    }
                    int parentOffset = -1;
                    // If the top opener matches, it is popped; if the one beneath matches, both
                    // are popped, dropping the unmatched top; otherwise the closer is ignored and
                    // the stack stays. Example: with stack {, [ a } pops both and uses the line of
                    // {.
                    if (parentTokens[curTokenSize - 1] == tokenType) {
                        parentOffset = parentOffsets[--curTokenSize];
                    } else if (curTokenSize > 1 && parentTokens[curTokenSize - 2] == tokenType) {
                        curTokenSize -= 2;
                        parentOffset = parentOffsets[curTokenSize];
                    }
                    if (parentOffset != -1) {
                        if (curRose) {
                            curOffset = document.getLineOfOffset(lexer.getCurrentTokenStartPosition());
                        }
                        // Only pairs on different lines fold, and only those move
                        // lastParentOffset.
                        if (curOffset > parentOffset) {
                            lastParentOffset = curOffset;
                            Position position = createPosition(document,lastLine,parentOffset, curOffset);
                            endOffsets.add(position);
                        }
                    }
                }
                break;
            // end of input
            case TerminalTokens.TokenNameEOF:
                break scan;
            }
        }
        // fold still open tokens up to the last line
        while (curTokenSize > 0) {
            // Openers still open at the end fold to the document end when their line comes before
            // the last line.
            curTokenSize--;
            int parentOffset = parentOffsets[curTokenSize];
            if(parentOffset != -1 && lastLine > parentOffset) {
                Position position = createPosition(document,lastLine,parentOffset, lastLine);
                endOffsets.add(position);
            }
        }
        // A HashSet of Position values; Position equality compares offset and length, so equal
        // ranges collapse to one.
        return endOffsets;
    }

    /**
     * Removes from the given set the positions that already have a projection
     * annotation and collects the annotations whose positions are not in the set.
     */
    protected void match(ProjectionAnnotationModel model, Set position, List deletions) {
        Iterator iter = model.getAnnotationIterator();
        while (iter.hasNext()) {
            Object ann    = iter.next();
            // Only ProjectionAnnotation entries are compared; because Position equality is by
            // offset and length, a fold whose range is unchanged keeps its existing annotation.
            if (ann instanceof ProjectionAnnotation) {
                Position savedPosition = model.getPosition((ProjectionAnnotation)ann);
                if (!position.remove(savedPosition)) {
                    // Remove projection annotations if not in the reconciled set
                    deletions.add(ann);
                }
            }
        }
    }

}
