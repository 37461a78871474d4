package com.rallemex.js.internal.text;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitionerExtension2;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TypedPosition;

/**
 * Iterates over the regions of a document that belong to a set of content
 * types of a given partitioning, forward or backward.
 */
public class Partitioner {

	/**
	 * Shared empty result, so getPositions never returns null.
	 */
	private final static Position[] NONE = new Position[0];
	private IDocument fDocument;
	private String fCategory;
	private Position[] fPositions;
	private IDocumentListener fListener = new IDocumentListener() {
		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		public void documentChanged(DocumentEvent event) {
			// Any edit drops the cached positions so that they are read again on next use. The
			// category is kept.
			fPositions = null;
		}
	};

	private String fPartitioning;
	private String[] fContentTypes;
	private boolean fForward;
	private int fOffset;
	private int fLength;
	/**
	 * Integer.MIN_VALUE means no region has been located yet. The next step then finds the start
	 * by binary search instead of moving on from fIndex.
	 */
	private int fIndex = Integer.MIN_VALUE;
	private String[] fStopPartitions;

	/**
	 * Creates a new partitioner over the default content type of the given
	 * partitioning.
	 * 
	 * @param partitioning
	 *            the partitioning to iterate over
	 */
	public Partitioner(String partitioning) {
		this(partitioning, null);
	}

	/**
	 * Creates a new partitioner for the given partitioning. This partitioner
	 * iterates over the given content type partitions of the given partitioning.
	 * 
	 * @param partitioning
	 *            the partitioning to iterate over
	 * @param contentTypes
	 *            the partition content types over which to iterate, or
	 *            <code>null</code> for the default content type
	 */
	public Partitioner(String partitioning, String[] contentTypes) {
		fPartitioning = partitioning;
		fContentTypes = contentTypes;
	}

	/**
	 * Returns the document partitioning this partition is configured to iterate
	 * over.
	 * 
	 * @return the document partitioning of this partitioner
	 */
	public String getPartitioning() {
		return fPartitioning;
	}

	/**
	 * Removes the listener and releases both the document and the listener.
	 */
	public void dispose() {
		if (fDocument != null) {
			if (fListener != null) {
				fDocument.removeDocumentListener(fListener);
			}
			fDocument = null;
		}
		fListener = null;
	}

	/**
	 * Resets the partition iterator's offset length (zero) to start iterating
	 * from the given offset.
	 * 
	 * @param offset
	 *            the offset at which the iteration should start
	 */
	public void reset(int offset) {
		fOffset = offset;
		fLength = 0;
		fIndex = Integer.MIN_VALUE;
	}

	/**
	 * Sets this iterator's iteration direction. <code>true</code> means that
	 * the iterator starts at the set offset and proceeds forward, and
	 * <code>false</code> that the iterator proceeds backward.
	 * 
	 * @param doForward <code>true</code> for a forward iteration
	 */
	public void setForward(boolean doForward) {
		fForward = doForward;
	}

	/**
	 * Configures the partition types which terminate the iteration when they
	 * are reached.
	 * 
	 * @param stopPartitions
	 *            partitions that should terminate iteration
	 */
	public void setStopPartitions(final String[] stopPartitions) {
		fStopPartitions = stopPartitions;
	}

	/**
	 * Returns the currently determined offset
	 * 
	 * @return the currently determined offset
	 */
	public int getOffset() {
		return fOffset;
	}

	/**
	 * Returns the currently determined length.
	 * 
	 * @return the currently determined length
	 */
	public int getLength() {
		return fLength;
	}

	/**
	 * Sets offset and length to the next region in the configured direction.
	 */
	public void next() {
		if (fForward) {
			forward();
		} else {
			backward();
		}
	}

	/**
	 * Returns <code>true</code> if the offset is not inside any partition or
	 * inside a partition of the set content types.
	 * 
	 * @param offset
	 *            the offset to validate
	 * @return <code>true</code> if the offset is valid
	 */
	public boolean valid(int offset) {
		Position[] positions = getPositions();
		// Offsets outside every partition count as valid.
		int index = getIndex(positions, offset);
		if (index >= 0) {
			return accept(positions[index]);
		}
		return true;
	}

	/**
	 * Returns the index of the position in <code>positions</code> whose
	 * non-inclusive end limit is greater than the <code>offset</code>, but with
	 * <code>position.offset &lt;= offset</code>.
	 * 
	 * @param positions
	 *            the positions to search
	 * @param offset
	 *            the offset to lookup
	 * @return the index of the interval if any, -1 otherwise
	 */
	protected int getIndex(Position[] positions, int offset) {
		// Assumes the positions are sorted by offset and do not overlap. An empty array or an
		// offset in a gap gives -1.
		int b = 0;
		int e = positions.length - 1;

		// binary search
		while (b <= e) {
			int mid = (b + e) >> 1;
			Position p = positions[mid];
			if (offset < p.getOffset()) {
				// constraint end is decreasing
				e = mid - 1;
			} else if (offset < p.getOffset() + p.getLength()) {
				// found exact position
				return mid;
			} else {
				// constraint b is increasing
				b = mid + 1;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next region in forward direction.
	 */
	protected void forward() {
		int start, end;
		Position[] positions = getPositions();
		if (positions.length > 0) {
			boolean read = false;
			if (fIndex == Integer.MIN_VALUE) {
				int mid = 0;
				int b = 0;
				// binary search
				int e = positions.length - 1;
				// The search starts where the current region ends, so after reset it starts at the
				// given offset.
				int offset = fOffset + fLength;
				while (b <= e) {
					mid = (b + e) >> 1;
					Position p = positions[mid];
					if (offset < p.getOffset()) {
						// constraint end is decreasing
						e = mid - 1;
					} else if (offset < p.getOffset() + p.getLength()) {
						// found exact position
						fIndex = mid;
						break;
					} else {
						// constraint b is increasing
						b = mid + 1;
					}
				}
				int limit = offset;
				if (fIndex == Integer.MIN_VALUE) {
					// no position contains the offset, continue from the last probed one
					fIndex = mid;
					Position p = positions[mid];
					if (p.getOffset() > offset) {
						// region is in the middle
						--fIndex;
						end = p.getOffset();
					} else {
						// partition touches region
						limit = p.getOffset() + p.getLength();
						if (fIndex + 1 < positions.length) {
							end = positions[fIndex + 1].getOffset();
						} else {
							end = fDocument.getLength();
						}
					}
				} else {
					Position p = positions[fIndex];
					if (accept(p)) {
						end = p.getOffset() + p.getLength();
					} else {
						read = true;
						limit = end = p.getOffset();
						// A stop partition sets fIndex to the array length, so the loop's
						// increment passes it and the region collapses to the document end.
						if (stop(p)) {
							fIndex = positions.length;
						}
					}
				}
				start = Math.max(offset, limit);
			} else {
				read = true;
				start = fOffset;
				end = fOffset + fLength;
			}

			if (read) {
				while (true) {
					++fIndex;
					if (fIndex >= positions.length) {
						// Exactly past the last position, the region is the tail after it. Further
						// past, which only follows a stop, it is empty at the document end.
						if (fIndex == positions.length) {
							// completely behind positions
							Position p = positions[fIndex - 1];
							start = p.getOffset() + p.getLength();
							end = fDocument.getLength();
						} else {
							start = end = fDocument.getLength();
						}
						break;
					}
					start = end;
					Position p = positions[fIndex];
					if (accept(p)) {
						end = p.getOffset() + p.getLength();
						break;
					} else if (end < p.getOffset()) {
						// gap - one partition
						end = p.getOffset();

						Position prev = positions[fIndex - 1];
						if (start <= prev.getOffset()) {
							start = prev.getOffset() + prev.getLength();
						}

						break;
					} else {
						// Partitions that are not accepted are skipped. If this is the last
						// position, the region runs to the document end.
						start = end = p.getOffset() + p.getLength();
						if (fIndex == positions.length - 1) {
							end = fDocument.getLength();
							break;
						} else if (stop(p)) {
							fIndex = positions.length;
						}
					}
				}
			}
			fOffset = start;
			fLength = end - start;
		} else if (fIndex == Integer.MIN_VALUE) {
			fIndex = 0;
			fLength = fDocument.getLength() - fOffset;
		} else {
			fOffset = fDocument.getLength();
			fLength = 0;
		}
	}

	/**
	 * Moves to the previous region in backward direction.
	 */
	protected void backward() {
		int start;
		int end;
		Position[] positions = getPositions();
		if (positions.length > 0) {
			boolean read = false;
			if (fIndex == Integer.MIN_VALUE) {
				int mid = 0;
				int offset = fOffset;
				int b = 0;
				// binary search
				int e = positions.length - 1;
				while (b <= e) {
					mid = (b + e) >> 1;
					Position p = positions[mid];
					if (offset < p.getOffset()) {
						// constraint end is decreasing
						e = mid - 1;
					} else if (offset < p.getOffset() + p.getLength()) {
						// found exact position
						fIndex = mid;
						break;
					} else {
						// constraint b is increasing
						b = mid + 1;
					}
				}
				int limit = offset;
				if (fIndex == Integer.MIN_VALUE) {
					// no position contains the offset, continue from the last probed one
					fIndex = mid;
					Position p = positions[mid];
					if (p.getOffset() > offset) {
						// offset is outside any partition
						if (mid == 0) {
							// offset is in front of first partition
							start = 0;
						} else {
							// offset is in the middle
							Position prev = positions[mid - 1];
							start = prev.getOffset() + prev.getLength();
						}
					} else {
						// partition touches region
						++fIndex;
						start = p.getOffset() + p.getLength();
					}
				} else {
					Position p = positions[fIndex];
					if (accept(p)) {
						start = p.getOffset();
					} else {
						read = true;
						start = limit = p.getOffset();
						if (stop(p)) {
							// Setting fIndex to 0 makes the next decrement leave the positions and
							// end the loop.
							fIndex = 0;
						}
					}
				}
				end = Math.min(offset, limit);
			} else {
				read = true;
				start = fOffset;
				end = fOffset + fLength;
			}
			if (read) {
				while (true) {
					--fIndex;
					if (fIndex < 0) {
						if ((fIndex == -1) && (fOffset > 0)) {
							// one partition
							Position p = positions[0];
							start = 0;
							end = p.getOffset() - 1;
						} else {
							start = 0;
							end = 0;
						}
						break;
					}
					Position p = positions[fIndex];
					if (accept(p)) {
						end = start - 1;
						start = p.getOffset();
						break;
					} else if (start > p.getOffset() + p.getLength()) {
						// partition and gap before the start
						if (fIndex + 1 < positions.length) {
							end = positions[fIndex + 1].offset - 1;
						} else {
							end = start - 1;
						}
						start = p.getOffset() + p.getLength();
						break;
					} else if (fIndex <= 0) {
						// down to the first partition: gap ends here
						start = 0;
						end = p.getOffset() - 1;
						break;
					} else {
						start = p.getOffset();
						if (stop(p)) {
							fIndex = 0;
						}
					}
				}
			}

			fOffset = start;
			fLength = end - start;
		} else if (fIndex == Integer.MIN_VALUE) {
			fIndex = 0;
			fLength = fOffset;
			fOffset = 0;
		} else {
			fOffset = 0;
			fLength = 0;
		}
	}

	public void setDocument(IDocument document) {
		// The same document keeps its single listener registration and its cached positions.
		if (fDocument == document)
			return;

		if (fDocument != null) {
			fDocument.removeDocumentListener(fListener);
		}

		// Cached positions and category belong to the previous document.
		fPositions = null;
		fCategory = null;

		fDocument = document;
		if (fDocument != null) {
			fDocument.addDocumentListener(fListener);
		}
	}

	/**
	 * Checks whether a position is valid, i.e. provides a matching content
	 * type.
	 * 
	 * @param p
	 *            the position to check
	 * @return <code>true</code> if the position is valid
	 */
	protected boolean accept(Position p) {
		// Untyped positions are always accepted. With no content types set, only the default type
		// matches.
		if (p instanceof TypedPosition) {
			String t = ((TypedPosition)p).getType();
			if (fContentTypes == null) {
				return IDocument.DEFAULT_CONTENT_TYPE.equals(t);
			}
			for (int i = 0; i < fContentTypes.length; i++) {
				if (fContentTypes[i].equals(t)) {
					return true;
				}
			}
			return false;
		}
		return true; // non typed positions
	}

	/**
	 * Checks whether a position should terminate iteration.
	 * 
	 * @param p
	 *            the position to check
	 * @return <code>true</code> if this position should terminate iteration
	 */
	protected boolean stop(Position p) {
		// Without stop partitions, nothing ends the iteration early.
		if (fStopPartitions != null && p instanceof TypedPosition) {
			String t = ((TypedPosition)p).getType();
			for (int i = 0; i < fStopPartitions.length; i++) {
				if (fStopPartitions[i].equals(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the positions recorded in the document for this partitioner's
	 * partitioning.
	 * 
	 * @return this partition's document's recorded positions
	 */
	protected Position[] getPositions() {
		// Requires a document to be set. Positions stay cached until an edit or a document change.
		// A missing category or a BadPositionCategoryException gives an empty array.
		if (fPositions == null) {
			String category = getCategory();
			if (category != null) {
				try {
					fPositions = fDocument.getPositions(category);
				} catch (BadPositionCategoryException e) {
					// do nothing
				}
			}
			if (fPositions == null) {
				fPositions = NONE;
			}
		}
		return fPositions;
	}

	protected String getCategory() {
		// Once found, the category is cached. While none is found, the lookup repeats on every
		// call.
		if (fCategory == null) {
			IDocumentPartitioner partitioner = null;
			// Only IDocumentExtension3 can look up a partitioner by partitioning name. Otherwise
			// the default partitioner is used and fPartitioning is ignored.
			if (fDocument instanceof IDocumentExtension3) {
				IDocumentExtension3 extension = (IDocumentExtension3)fDocument;
				partitioner = extension.getDocumentPartitioner(fPartitioning);
			} else {
				partitioner = fDocument.getDocumentPartitioner();
			}
			if (partitioner instanceof IDocumentPartitionerExtension2) {
				IDocumentPartitionerExtension2 extension = (IDocumentPartitionerExtension2)partitioner;
				String[] cats = extension.getManagingPositionCategories();
				if (cats != null) {
					for (int i = 0; i < cats.length; i++) {
						// The first managing category that the document actually holds is chosen.
						if (fDocument.containsPositionCategory(cats[i])) {
							fCategory = cats[i];
							break;
						}
					}
				}
			}
		}
		return fCategory;
	}
}
