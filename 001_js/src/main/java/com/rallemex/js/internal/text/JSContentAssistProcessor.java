/*
 * Provides content assist for a JavaScript editor: completion proposals, keyword and template
 * proposals, and parameter hints for function calls. computeCompletionProposals first resets
 * per-request state from the viewer's offset and selection. It then asks a completion Engine,
 * driven by the lexer the context supplies for that offset, for code proposals. Unless the parser
 * reports a left-hand-side expression, it appends keywords and templates that match the identifier
 * prefix. Context information parses back to the call being made, selects its function and turns
 * it into a JSContextInformation. Positions that template proposals register on a document are
 * tracked in fPositions until reset() removes them.
 */
package com.rallemex.js.internal.text;

import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.ILexerContext;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.parser.DocInfo;
import com.rallemex.js.parser.Engine;
import com.rallemex.ui.internal.UIImages;
import com.rallemex.ui.text.CompletionProposalComparator;
import com.rallemex.ui.text.EncodedTemplateContext;
import com.rallemex.ui.text.IResetable;
import com.rallemex.ui.text.TemplateInformationControlCreator;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class JSContentAssistProcessor implements IContentAssistProcessor, IResetable {

    /**
     * Built with the flag true and used only to sort template proposals; code proposals are sorted
     * with a default-constructed comparator instead.
     */
    private static final Comparator fgProposalComparator = new CompletionProposalComparator(true);

    /**
     * Offered only when computeTemplate is still true after parsing. An empty prefix matches every
     * entry.
     */
    private static final String[] KEYWORDS = { "break", "case", "catch", "const", "continue", //$NON-NLS-1$ //$NON-NLS-2$
            "default", "delete", "do", "else", "false", "finally", //$NON-NLS-1$ //$NON-NLS-2$
            "for", "function", "if", "in", "instanceof", "new", "null", //$NON-NLS-1$ //$NON-NLS-2$
            "return", "switch", "this", "throw", "try", "true", //$NON-NLS-1$ //$NON-NLS-2$
            "typeof", "undefined", "var", "void", "while", "with" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Yields the first segment of an absolute path that has no device, e.g. "/web/src/a.js" gives
     * "web". Returns null for a null path, a relative path, a path with a device, or an absolute
     * path with no segments.
     */
    public static String getProject(IPath path) {
        String prj = null;
        if (path != null && path.getDevice() == null) {
            if (path.isAbsolute()) {
                int n = path.segmentCount();
                if (n > 0) {
                    prj = path.segment(0);
                }
            }
        }
        return prj;
    }

    /**
     * Returns null unless the selected slot holds a JSFunction and either the function or its
     * JSDoc declares at least one parameter, so calls to parameterless functions get no hint.
     */
    public static JSContextInformation createContextInformation(DocInfo ret) {
        JSContextInformation info = null;
        // the function is the slot's value; the DocInfo object is its owner
        JSObject var = ret.getSlot().getObject();
        if (var instanceof JSFunction) {
            JSDoc doc = ret.getDoc();
            JSFunction func = (JSFunction) var;
            if (func.getNumberOfParameters() > 0
                    || doc != null && doc.getNumberOfParameters() > 0) {
                info = new JSContextInformation(doc, func);
            }
        }
        return info;
    }

    /**
     * fOffset, fSelLength, fViewer, escaping and computeTemplate are per-request state;
     * reset(viewer, offset) sets them and later steps of the same request read them.
     */
    protected int fOffset;
    protected int fSelLength;
    protected ITextViewer fViewer;
    /**
     * Copied from the scanner flags during parsing and handed to the template context in
     * createContext.
     */
    protected boolean escaping;
    /**
     * Starts true on each request; determineProposals clears it when the parser finds a
     * left-hand-side expression, which suppresses keywords and templates.
     */
    protected boolean computeTemplate;

    protected ILexerContext fContext;
    private Partitioner fPartitioner;

    /**
     * Stays null until setActivationCharacters is called and is returned as given.
     */
    private char[] autoActivationCharacters = null;

    private IContextInformationValidator fValidator;

    /**
     * Maps a document to the Position registered on it for a template over a selection, so reset()
     * can remove it again.
     */
    private final Map fPositions = new HashMap();

    public JSContentAssistProcessor(final ILexerContext context,
            Partitioner partitioner) {
        fContext = context;
        fPartitioner = partitioner;
    }

    public void setActivationCharacters(char[] chars) {
        autoActivationCharacters = chars;
    }

    /**
     * Walks a snapshot of the map entries, removes each tracked position from its document, then
     * empties the map. Does nothing when no position is tracked.
     */
    public void reset() {
        if (fPositions.size() > 0) {
            Map.Entry[] positions = (Map.Entry[]) fPositions.entrySet()
                    .toArray(new Map.Entry[fPositions.size()]);
            for (int i = 0; i < positions.length; i++) {
                Map.Entry me = positions[i];
                IDocument doc = (IDocument) me.getKey();
                Position p = (Position) me.getValue();
                doc.removePosition(p);
            }
            fPositions.clear();
        }
    }

    /**
     * The order matters: reset must run first, and determineProposals must run before the keyword
     * and template steps, because it may clear computeTemplate.
     */
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
            int offset) {
        ICompletionProposal[] result = null;

        reset(viewer, offset);

        result = determineProposals();

        if (computeTemplate) {
            final String prefix = extractPrefix(fViewer, fOffset);
            String[] keywords = KEYWORDS;
            List list = new ArrayList(keywords.length);
            int preLen = prefix == null ? 0 : prefix.length();
            for (int i = 0; i < keywords.length; i++) {
                String ele = keywords[i];
                boolean match = preLen == 0
                        || StringUtils.startsWith(ele, prefix, false);
                if (match) {
                    // Replaces the typed prefix plus any selection. E.g. with "ret" typed before
                    // offset 10 and no selection, "return" replaces offset 7, length 3.
                    ICompletionProposal prop = new JSCompletionProposal(ele,
                            fOffset - preLen, fSelLength + preLen, null, null,
                            0);
                    list.add(prop);
                }
            }
            // Merges only when some keyword matched, so a null code result is not replaced by an
            // empty array.
            if (list.size() > 0) {
                ICompletionProposal[] temp = new ICompletionProposal[list
                        .size()];
                list.toArray(temp);
                result = mergeProposals(result, temp);
            }

            ICompletionProposal[] temp = determineTemplateProposals();
            result = mergeProposals(result, temp);
        }

        return result;
    }

    /**
     * Returns null when no lexer is available, no invocation is found, nothing is selected, or the
     * function has no parameters.
     */
    public IContextInformation[] computeContextInformation(ITextViewer viewer,
            int offset) {
        BufferedScanner bs = null;
        ILexerProvider lp = fContext.getLexerProvider(offset);
        if (lp != null) {
            bs = lp.getLexer();
        }
        if (bs != null) {
            // bit 4 of the scanner flags marks escaped content
            escaping = (bs.flags & 4) != 0;
            Engine parser = Engine.createCompletionEngine(lp);
            parser.setLexer(bs);

            // The x value of the point is the offset handed to select; y plus one becomes the
            // position stored on the hint.
            Point p = parser.getInvocationOffset(offset);
            if (p != null) {
                DocInfo ret = parser.select(p.x);
                if (ret != null) {
                    JSContextInformation info = createContextInformation(ret);
                    if (info != null) {
                        info.setContextInformationPosition(p.y + 1);
                        return new IContextInformation[] { info };
                    }
                }
            }
        }
        return null;
    }

    public char[] getCompletionProposalAutoActivationCharacters() {
        return autoActivationCharacters;
    }

    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    /**
     * Created lazily on first request, and only when a partitioner was supplied; without one this
     * returns null each time.
     */
    public IContextInformationValidator getContextInformationValidator() {
        if (fValidator == null) {
            if (fPartitioner != null) {
                fValidator = new JSParameterListValidator(fPartitioner);
            }
        }
        return fValidator;
    }

    public String getErrorMessage() {
        return null;
    }

    /**
     * A selection length is kept only when a selection exists (x not -1) and is longer than zero;
     * otherwise fSelLength stays 0. A null viewer leaves the remaining fields at their defaults.
     */
    protected void reset(ITextViewer viewer, int offset) {
        fSelLength = 0;
        fOffset = offset;
        escaping = false;
        computeTemplate = true;
        fViewer = viewer;
        if (viewer == null) {
            return;
        }
        Point p = viewer.getSelectedRange();
        if (p != null) {
            if (p.x != -1) {
                if (p.y > 0) {
                    fSelLength = p.y;
                }
            }
        }
    }

    protected CompilerOptions getCompilerOptions() {
        CompilerOptions opt = new CompilerOptions();
        opt.sourceLevel = 6;
        return opt;
    }

    protected List getIncludes() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns null when the context has no lexer provider or lexer for fOffset, or when the
     * collector produces nothing. Otherwise the collected proposals are sorted.
     */
    protected ICompletionProposal[] determineProposals() {
        ICompletionProposal[] result = null;

        BufferedScanner bs = null;

        ILexerProvider lp = fContext.getLexerProvider(fOffset);
        if (lp != null) {
            bs = lp.getLexer();
        }

        if (bs != null) {
            // bit 4 of the scanner flags marks escaped content
            escaping = (bs.flags & 4) != 0;
            JSCompletionCollector collector = new JSCompletionCollector(
                    fOffset, fSelLength);
            Engine parser = Engine.createCompletionEngine(lp);
            parser.setLexer(bs);
            parser.codeComplete(collector, fOffset);
            computeTemplate = !parser.hasLeftHandSideExpression();
            result = collector.getCompletionProposals();
            if (result != null) {
                Arrays.sort(result, new CompletionProposalComparator());
            }
        }

        return result;
    }

    /**
     * The replacement region spans the prefix plus the selection. E.g. with prefix "fo" before
     * offset 20 and a 5-character selection, it starts at 18 with length 7. Returns null when no
     * template context exists or no template qualifies.
     */
    protected ICompletionProposal[] determineTemplateProposals() {
        final String prefix = extractPrefix(fViewer, fOffset);
        Position position = new Position(fOffset - prefix.length(), fSelLength
                + prefix.length());
        Region region = new Region(fOffset - prefix.length(), fSelLength
                + prefix.length());
        TemplateContext context = createContext(fViewer, position);
        if (context == null) {
            return null;
        }

        List result = new ArrayList();

        String contextTypeId = context.getContextType().getId();
        Image img = UIImages.getImage("template_obj.gif"); //$NON-NLS-1$
        Template[] templates = JSPlugin.getDefault().getTemplateStore()
                .getTemplates();

        // The selection is exposed to templates as the "selection" variable, and its position is
        // registered on the document and tracked for reset(). If reading fails, the variable is
        // still set, to null.
        if (fSelLength > 0) {
            String selectedText = null;
            IDocument doc = fViewer.getDocument();
            try {
                selectedText = doc.get(fOffset, fSelLength);
                doc.addPosition(position);
                fPositions.put(doc, position);
            } catch (BadLocationException e) {
                Debug.debug(e);
            }
            context.setVariable("selection", selectedText); //$NON-NLS-1$
        }

        // Null when the context path does not yield a project name, as described for getProject.
        String prj = getProject(fContext.getPath());
        context.setVariable("project", prj); //$NON-NLS-1$

        for (int i = 0; i < templates.length; i++) {
            Template template = templates[i];
            // A template must match the prefix and context type, its name must start with the
            // prefix, and the context must be able to evaluate it.
            if (template.matches(prefix, contextTypeId)
                    && StringUtils.startsWith(template.getName(), prefix, false) 
                    && context.canEvaluate(template)) {
                ICompletionProposal proposal = createProposal(template,
                        context, region, img);
                result.add(proposal);
            }
        }

        if (result.size() > 0) {
            ICompletionProposal[] proposals = new ICompletionProposal[result
                    .size()];
            result.toArray(proposals);
            Arrays.sort(proposals, fgProposalComparator);
            return proposals;
        }
        return null;
    }

    /**
     * Returns null when no "JavaScript" context type is registered, which makes
     * determineTemplateProposals return null.
     */
    protected TemplateContext createContext(ITextViewer viewer, Position region) {
        TemplateContextType contextType = JSPlugin.getDefault().getTemplateContextRegistry()
                .getContextType("JavaScript"); //$NON-NLS-1$
        if (contextType != null) {
            IDocument doc = viewer.getDocument();
            EncodedTemplateContext context = new EncodedTemplateContext(
                    contextType, doc, region);
            context.setEscaping(escaping);
            return context;
        }
        return null;
    }

    /**
     * Walks backward over characters accepted by Character.isJavaIdentifierPart, so "x.foo" with
     * the offset after "foo" gives "foo". An offset past the document end, or a
     * BadLocationException, yields "".
     */
    protected String extractPrefix(ITextViewer viewer, int offset) {
        int i = offset;
        IDocument doc = viewer.getDocument();
        if (i > doc.getLength()) {
            return ""; //$NON-NLS-1$
        }

        try {
            while (i > 0
                    && (Character.isJavaIdentifierPart(doc.getChar(i - 1)))) {
                i--;
            }
            return doc.get(i, offset - i);
        } catch (BadLocationException e) {
        }

        return ""; //$NON-NLS-1$
    }

    /**
     * Each template proposal has relevance 0 and gets an information control creator built from
     * the plugin's text tools.
     */
    protected ICompletionProposal createProposal(Template template,
            TemplateContext context, IRegion region, Image image) {
        TemplateProposal prop = new TemplateProposal(template, context,
                region, image, 0);
        TemplateInformationControlCreator creator = new TemplateInformationControlCreator(
                JSPlugin.getDefault().getTextTools());
        prop.setInformationControlCreator(creator);
        return prop;
    }

    /**
     * Returns one input unchanged when the other is null or empty, so the result is null if both
     * are null. Otherwise source entries come first, then other.
     */
    protected ICompletionProposal[] mergeProposals(
            ICompletionProposal[] source, ICompletionProposal[] other) {
        if (source == null || source.length == 0) {
            return other;
        }

        if (other == null || other.length == 0) {
            return source;
        }

        ICompletionProposal[] temp = new ICompletionProposal[source.length
                + other.length];
        System.arraycopy(source, 0, temp, 0, source.length);
        System.arraycopy(other, 0, temp, source.length, other.length);
        return temp;
    }
}
