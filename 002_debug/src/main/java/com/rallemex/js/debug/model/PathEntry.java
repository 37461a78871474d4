package com.rallemex.js.debug.model;

/**
 * A mapping path entry. The <code>serverPath</code>
 * and <code>localPath</code> fields are required and cannot
 * be <code>null</code>.
 */
public class PathEntry
{
	/**
	 * The URL path pattern.
	 */
	private String serverPath;
	
	/**
	 * The local path pattern that maps to the <code>serverPath</code>.
	 */
	private String localPath;
	
	/**
	 * Whether the <code>localPath</code> is an eclipse project path.
	 */
	private boolean inWorkspace;
	
	/**
	 * The cached hashcode.
	 */
	private int hashCode;
	
	/**
	 * Constructs a new mapping path entry. The given
	 * path strings cannot be <code>null</code>.
	 * 
	 * @param serverPath the URL path.
	 * @param localPath the local path.
	 * @param inWorkspace whether the local path is an Eclipse project path.
	 */
	public PathEntry(String serverPath, String localPath, boolean inWorkspace)
	{
		this.serverPath = serverPath;
		this.localPath = localPath;
		this.inWorkspace = inWorkspace;
	}

	/**
	 * Returns the URL path.
	 * 
	 * @return the URL path.
	 */
	public String getServerPath()
	{
		return serverPath;
	}
	
	/**
	 * Returns the local path.
	 * 
	 * @return the local path.
	 */
	public String getLocalPath()
	{
		return localPath;
	}
	
	/**
	 * Return whether the local path is an Eclipse project path. 
	 * 
	 * @return whether the local path is an Eclipse project path.
	 */
	public boolean isInWorkspace()
	{
		return inWorkspace;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Zero means "not computed yet", so an entry whose hash really is zero recomputes it on
		// every call. Example: server hash 1 and local hash 2 give (1 << 16) + 2 = 65538, or
		// -65538 outside the workspace. Overflow wraps silently. Entries that are equal share all
		// three fields, so their hashes match.
		if (hashCode == 0)
		{
			hashCode = serverPath.hashCode() << 16;
			hashCode += localPath.hashCode();
			if (!inWorkspace)
			{
				hashCode = -hashCode;
			}
		}
		return hashCode;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj instanceof PathEntry)
		{
			PathEntry other = (PathEntry)obj;
			// Identical paths with a different workspace flag are distinct entries.
			if (inWorkspace == other.inWorkspace)
			{
				return serverPath.equals(other.serverPath) &&
					localPath.equals(other.localPath);
			}
		}
		return false;
	}
}
