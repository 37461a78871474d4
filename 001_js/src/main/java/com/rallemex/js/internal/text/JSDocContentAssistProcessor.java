/*
 * Proposes JSDoc tags after '@'. extractPrefix scans back from the caret over identifier
 * characters to an '@'. computeCompletionProposals keeps the JSDoc.TAGS entries that
 * StringUtils.startsWith matches against that prefix. Each proposal replaces the typed prefix plus
 * any selected text. Auto-activation characters are whatever setActivationCharacters last stored,
 * and context information is never offered.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.model.JSDoc;
import com.rallemex.util.StringUtils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Point;

/**
 * Content assist processor for JSDoc content.
 */
public class JSDocContentAssistProcessor implements IContentAssistProcessor {

    
    private char[] autoActivationCharacters;

    protected String extractPrefix(ITextViewer viewer, int offset) {
        int i = offset;
        IDocument document = viewer.getDocument();
        if (i > document.getLength()) {
            return null; 
        }

        try {
            
            while (i > 0)
            {
            	char c = document.getChar(i - 1);
            	if(c == '@') {
            		return i == offset ? "" : document.get(i, offset - i);
            	} else if(Character.isJavaIdentifierPart(c) == false) {
            		break;
            	}
            	i--;
            }
        } catch (BadLocationException e) {
            return null;   
        }

        return null;
    }    


    public ICompletionProposal[] computeCompletionProposals(ITextViewer textViewer,int offset) {
    	
        String prefix = extractPrefix(textViewer, offset);
        if (prefix == null) {
            return null; 
        }
        
        int length = 0;
        int hasSelection = 0;
        if (prefix != null) {
            length = prefix.length();
        }
        Point selection = textViewer.getSelectedRange();
        // A non-empty selection is added to the replaced length, so choosing a tag also overwrites
        // the selected text.
        if (selection != null && selection.x != -1 && selection.y > 0) {
            hasSelection = selection.y;
        }
        
        // The replacement starts just after the '@', covering only the typed prefix.
        int start = offset - length;
        length += hasSelection;
        int idx = 0;

        String[] completions = JSDoc.TAGS;
        ICompletionProposal[] proposals = new ICompletionProposal[completions.length];

        for (int i = 0; i < completions.length; i++){
            String tag = completions[i];

            boolean isValid = (prefix.length() == 0) ? true : StringUtils.startsWith(tag,prefix,false);
            
            if (isValid){
                proposals[idx++] = new JSCompletionProposal(tag,start,length,null,null,0);
            }
        }
        
        // Shrinks the array to the number of matching tags; an empty prefix keeps them all.
        if (idx < proposals.length) {
            ICompletionProposal[] temp = proposals;
            proposals = new ICompletionProposal[idx];
            System.arraycopy(temp, 0, proposals, 0, idx);
        }

        return proposals;
    }
    
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) {
        return null;
    }

    public char[] getCompletionProposalAutoActivationCharacters() {
        return autoActivationCharacters;
    }

    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

    public void setActivationCharacters(char[] autoActivationCharacters) {
        this.autoActivationCharacters = autoActivationCharacters;
    }

}
