/*
 * Builds hover text for JS source. A problem annotation overlapping the hovered word takes
 * priority and is shown as a formatted message. Otherwise a completion Engine selects the symbol
 * at the word's offset, and its slot is rendered as an HTML header followed by its doc comment.
 * getHeader writes a signature for functions or a type and name for other values, and toHTML turns
 * comment text into paragraphs. The instance also creates controls for the hover and its
 * presenter, with the hover's status text naming the key bound to the show-info command.
 */
package com.rallemex.js.internal.text.hover;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.internal.JSMessages;
import com.rallemex.js.internal.text.IInformationControlExtension4;
import com.rallemex.js.internal.text.JSDoc2HTMLTextReader;
import com.rallemex.js.internal.text.JSDocCommentReader;
import com.rallemex.js.internal.text.JSWordDetector;
import com.rallemex.js.model.ILexerContext;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.Param;
import com.rallemex.js.parser.DocInfo;
import com.rallemex.js.parser.Engine;
import com.rallemex.ui.text.AbstractReusableInformationControlCreator;
import com.rallemex.ui.text.DefaultInformationControlCreator;
import com.rallemex.ui.text.ProblemAnnotation;
import com.rallemex.ui.text.html.HTMLPrinter;
import com.rallemex.ui.text.html.HTMLTextPresenter;
import com.rallemex.util.StringUtils;

import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public class JSTextHover implements ITextHover, ITextHoverExtension, IInformationProviderExtension2 {

	/**
	 * Returns null when nothing was written. A function gets its value when that is a String, then
	 * a name, then a parenthesised parameter list; any other value gets its class name, else the
	 * slot's type data, followed by the name.
	 */
	public static String getHeader(String name, ISlot slot) {
		String className = null;
		StringBuffer sb = new StringBuffer();
		JSObject obj = slot.getObject();
		if (obj instanceof JSFunction) {
			JSFunction fun = (JSFunction) obj;
			Object tp = fun.getValue();
			if (tp instanceof String) {
				sb.append((String) tp).append(' ');
			}
			String funName=fun.getFunctionName();
			// Name fallback order: the function's own name, then the passed name, then the literal
			// Function.
			if (funName==null) funName=name;
			if (funName==null) sb.append("Function");
			else sb.append(funName);
			sb.append('(');
			// Parameters are listed only when prototype() returns 2; otherwise the header ends
			// with empty parentheses.
			if (fun.prototype()==2) {
				int n = fun.getNumberOfParameters();
				if (n > 0) {
					boolean isOptional = false;
					Param[] params = fun.getParameters();
					// parameter flags: 0x400 optional, 0x40 modifier, 0x80 out, 0x200 rest, 0x100 array
					for (int i=0; i<n; i++) {
						Param p = params[i];
						int flags=p.getFlags();
						// The first optional parameter opens one bracket that closes after the
						// last parameter, so all later ones fall inside it. Example: a plain a
						// followed by b with 0x400 gives (a[, b]).
						if (!isOptional && (flags & 0x400)!=0) {
							isOptional = true;
							sb.append('[');
						}
						if (i>0) sb.append(", ");
						// 0x40 alone writes in and 0x40 with 0x80 writes inout; 0x80 alone writes
						// out.
						if ((flags & 0x40)!=0) {
							if ((flags & 0x80)==0) 
								sb.append("in ");
							else 
								sb.append("inout ");
						}
						else if ((flags & 0x80)!=0) {
							sb.append("out ");
						}
						// Rest parameters get ... instead of types. Others list their types joined
						// by slashes, so types String and Number for x give String/Number x.
						if ((flags & 0x200)==0) {
							String[] ptp = p.getTypes();
							if (ptp != null && ptp.length > 0) {
								for (int j=0; j<ptp.length; j++) {
									if (j > 0) sb.append('/');
									sb.append(ptp[j]);
								}
								sb.append(' ');
							}
						}
						else {
							sb.append("...");
						}						
						sb.append(p.getName());
						if ((flags & 0x100)!=0) sb.append("[]");
					}
					if (isOptional) sb.append(']');
				}
			}
			sb.append(')');
		}
		else {
			// A null object still gets a header built from the slot's type data and the name.
			className = obj==null ? null : obj.getClassName();
			if (className == null) {
				Object tp = slot.getData(ISlot.P_TYPE);
				if (tp instanceof String) {
					sb.append((String) tp).append(' ');
				}
				else if (tp instanceof String[]) {
					String[] types = (String[]) tp;
					for (int i=0; i<types.length; i++) {
						if (i > 0) sb.append('/');
						sb.append(types[i]);
					}
					sb.append(' ');
				}
			}
			else {
				sb.append(className).append(' ');
			}
			if (name!=null) sb.append(name);
		}
		if (sb.length()==0) return null;
		return sb.toString();
	}

	/**
	 * Comment text comes from the slot's P_COMMENT when it is a String. Otherwise the DocInfo's
	 * own doc comes first, then a JSDoc stored under P_COMMENT. The slot must be non-null because
	 * getHeader reads it.
	 */
	public static String getHoverInfo(DocInfo info) {
		String name = info.getName();
		ISlot slot = info.getSlot();
		StringBuffer sb = new StringBuffer();
		String header = getHeader(name, slot);				
		if (header != null) {
			HTMLPrinter.addSmallHeader(sb, header);
		}
		String cc = null;
		Object com=slot.getData(ISlot.P_COMMENT);
		if (com instanceof String) {
			cc = (String) com;
		}
		else {
			JSDoc doc = info.getDoc();
			if (doc == null) {
				if (com instanceof JSDoc) {
					doc = (JSDoc) com;
					cc = doc.getComment();
				}
			}
			else cc = doc.getComment();
		}
		toHTML(sb, cc);
		return sb.toString();
	}

	/**
	 * Same as the DocInfo variant, but the slot's P_COMMENT is the only comment source.
	 */
	public static String getHoverInfo(String name, ISlot slot) {
		StringBuffer sb = new StringBuffer();
		String header = getHeader(name, slot);				
		if (header != null) {
			HTMLPrinter.addSmallHeader(sb, header);
		}
		String cc = null;
		Object com = slot.getData(ISlot.P_COMMENT);
		if (com instanceof String) cc = (String) com;
		else if (com instanceof JSDoc) {
			JSDoc doc = (JSDoc) com;
			cc = doc.getComment();
		}
		toHTML(sb, cc);
		return sb.toString();
	}

	public static void toHTML(StringBuffer sb, String com) {
		if (com != null && com.length() > 2) {
			int i0 = com.indexOf("/*", 0);
			if (i0 != -1) {
				for (int i1;;) {
					i1 = com.indexOf("*/", i0);
					if (i1 == -1) break;
					// Moves past the closing marker so the reader's range includes it and the next
					// search starts after it.
					i1 += 2;
					HTMLPrinter.addParagraph(sb, new JSDoc2HTMLTextReader(new JSDocCommentReader(com, i0, i1)));
					i0 = com.indexOf("/*", i1);
					if (i0 ==-1) break;
				}
			}
			else {
				HTMLPrinter.addParagraph(sb, com);
			}
		}
	}
	
	/**
	 * Word bounds come from JSWordDetector alone, the same lookup getHoverRegion uses.
	 */
	static IRegion getRegion(IDocument doc, String partitioning, int offset) {
		return JSWordDetector.findWord(doc, offset);
	}
	
	/**
	 * Escapes the plain message as HTML content and wraps it in a full page prolog and epilog.
	 */
	private String formatMessage(String message) {
		StringBuffer buf = new StringBuffer();
		HTMLPrinter.addPageProlog(buf);
		HTMLPrinter.addParagraph(buf, HTMLPrinter.convertToHTMLContent(message));
		HTMLPrinter.addPageEpilog(buf);
		return buf.toString();
	}
	
    /**
     * Source of lexer providers; when null only annotation text can be shown.
     */
    private ILexerContext fContext;
 
    /**
     * Creates a new JS text hover.
   */
    public JSTextHover(ILexerContext c, String partitioning) {
        fContext = c;
        // The binding service class object is cached statically; a null service removes the key
        // hint from the status text.
        fBindingService= (IBindingService) PlatformUI.getWorkbench().getAdapter(bindingServiceClass == null ?
                (bindingServiceClass = loadClass("org.eclipse.ui.keys.IBindingService")) : bindingServiceClass);
    }
    
	/*
	 * @see ITextHover#getHoverRegion(ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		IDocument doc = textViewer.getDocument();
		return JSWordDetector.findWord(doc, offset);
	}
	
	/*
	 * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
        // Only source viewers carry an annotation model. The first ProblemAnnotation with
        // non-empty text whose position overlaps the region is returned.
        if (textViewer instanceof ISourceViewer) {
        	
        	// annotation info has priority
			IAnnotationModel model = ((ISourceViewer) textViewer).getAnnotationModel();
			if (model != null) {
				for (Iterator it = model.getAnnotationIterator(); it.hasNext();) {
					Annotation annot = (Annotation) it.next();
					if (annot instanceof ProblemAnnotation) {
						Position pos = model.getPosition(annot);
						if (pos.overlapsWith(hoverRegion.getOffset(), hoverRegion.getLength())) {
							String txt = annot.getText();
							if (!StringUtils.isEmpty(txt)) {
								return formatMessage(txt);
							}
						}
					}
				}
			}
		}
		
		// fall back to actual docInfo
        String info = null;
		// An empty region or a missing context skips the doc lookup, and the result is null.
		if (hoverRegion.getLength() != 0 && fContext != null) {
			int offset = hoverRegion.getOffset();
			ILexerProvider lp = fContext.getLexerProvider(offset);
			// No provider for this offset means no hover text.
			if (lp == null) return null;
			BufferedScanner lex = lp.getLexer();
			if (lex != null) {
				Engine engine = Engine.createCompletionEngine(lp);
				engine.setLexer(lex);
				DocInfo docInfo = engine.select(offset);
				if (docInfo != null) {
					info = getHoverInfo(docInfo);
				}
			}
		}
		return info;
	}

	/*
     * @see ITextHoverExtension#getHoverControlCreator()
     */
    public IInformationControlCreator getHoverControlCreator() {
        if (fHoverControlCreator == null) {
            // Built once. Each new control uses an HTML presenter with the affordance string as
            // its status text, and a reused control has that status text set again.
            fHoverControlCreator= new AbstractReusableInformationControlCreator() {
                public IInformationControl doCreateInformationControl(Shell parent) {
					return new DefaultInformationControl(parent, SWT.NONE, new HTMLTextPresenter(true), getTooltipAffordanceString());
                }
                /*
                 * @see com.rallemex.ui.text.AbstractReusableInformationControlCreator#canReuse(org.eclipse.jface.text.IInformationControl)
                 */
                public boolean canReuse(IInformationControl control) {
                    boolean canReuse= super.canReuse(control);
                    // The status text is only refreshed when the base class allows reuse and the
                    // control supports the extension.
                    if (canReuse && control instanceof IInformationControlExtension4)
                        ((IInformationControlExtension4)control).setStatusText(getTooltipAffordanceString());
                    return canReuse;
                }
            };
        }

        return fHoverControlCreator;
    }

    /*
     * @see org.eclipse.jface.text.information.IInformationProviderExtension2#getInformationPresenterControlCreator()
     */
    public IInformationControlCreator getInformationPresenterControlCreator() {
        if (fPresenterControlCreator == null)
            fPresenterControlCreator= new DefaultInformationControlCreator();
        return fPresenterControlCreator;
    }
    
    /**
     * @return <code>null</code> or the affordance string
     */
    protected String getTooltipAffordanceString() {
		// Returns null when there is no binding service or nothing is bound to the show-info
		// command; otherwise the formatted key sequence is placed into the sticky-hint message.
		if (fBindingService == null) return null;

		String keySequence= fBindingService.getBestActiveBindingFormattedFor("com.rallemex.ui.edit.show_info");
		if (keySequence == null) return null;

		return MessageFormat.format(JSMessages.TextHover_makeStickyHint, 
		        new Object[] {keySequence == null ? "" : keySequence});
    }

    private IBindingService fBindingService;
    private IInformationControlCreator fHoverControlCreator;
    private IInformationControlCreator fPresenterControlCreator;
    static Class bindingServiceClass;
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// A missing class is rethrown as an error with the original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
