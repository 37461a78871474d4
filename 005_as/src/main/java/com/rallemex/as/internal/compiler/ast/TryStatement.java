/*
 * Node for a try statement. Traversal order is the try block, then each catch parameter followed
 * by its block, and finally the finally block.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * try tryBlock catch (catchArguments[i]) catchBlocks[i] ... finally finallyBlock
 */
public class TryStatement extends Statement {

	public Block tryBlock;

	public Parameter[] catchArguments;

	public Block[] catchBlocks;

	public Block finallyBlock;

	public TryStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (tryBlock != null)
				tryBlock.traverse(visitor, frame);
			if (catchBlocks != null) {
				// The loop is driven by catchBlocks: catch parameter i pairs with block i. If
				// catchArguments is null or shorter, the missing parameters are skipped, and each
				// block is still visited.
				for (int i = 0, length = catchBlocks.length; i < length; i++) {
					if (catchArguments != null && i < catchArguments.length && catchArguments[i] != null)
						catchArguments[i].traverse(visitor, frame);
					if (catchBlocks[i] != null)
						catchBlocks[i].traverse(visitor, frame);
				}
			}
			if (finallyBlock != null)
				finallyBlock.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
