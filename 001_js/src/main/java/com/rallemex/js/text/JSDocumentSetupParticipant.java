package com.rallemex.js.text;

import com.rallemex.js.internal.JSPlugin;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;

/**
 * Partitions script and JSON documents with the script partitioning when their file buffer is
 * created, so editors, compare viewers and actions all see the same partitions.
 */
public class JSDocumentSetupParticipant implements IDocumentSetupParticipant {

	public void setup(IDocument document) {
		if (document instanceof IDocumentExtension3
				&& ((IDocumentExtension3) document).getDocumentPartitioner(JSPartitions.JS_PARTITIONING) != null)
			return;
		JSPlugin.getDefault().getTextTools().setupDocumentPartitioner(document,
				JSPartitions.JS_PARTITIONING);
	}
}
