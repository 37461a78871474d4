package com.rallemex.js.debug.model;

import com.rallemex.util.StringUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A local and server path mapper.
 */
public class PathMapper
{
	private static final char[] DELIMITERS = new char[] { ',', ';' };
	
	private String baseURL;
	
	private String protocol;
	private String host;
	private int port;
	
	private String[] defaultPages = StringUtils.EMPTY_STRINGS;
	
	/**
	 * List order matters: it is the serialized order, and among equally long matches the earlier
	 * entry wins.
	 */
	private List maps = new ArrayList();

	/**
	 * Add a path entry which connects the local and server path.
	 * The given path entry is ignored if there is already an 
	 * entry that exists and return <code>false</code>.
	 * 
	 * @param entry the entry to add
	 * @return <code>true</code> if the entry was added.
	 */
	public boolean addEntry(PathEntry entry)
	{
		// Duplicates are judged by PathEntry.equals, so the workspace flag takes part.
		if (maps.contains(entry))
		{
			return false;
		}
		return maps.add(entry);
	}
	
	/**
	 * Removes the given entry and return <code>true</code> if it
	 * existed in the path order. 
	 * 
	 * @param entry the contain entry.
	 * @return <code>true</code> if the entry was removed.
	 */
	public boolean removeEntry(PathEntry entry)
	{
		return maps.remove(entry);
	}
	
	/**
	 * Replace the contain path entry with the new path entry.
	 * 
	 * @param oldEntry the old entry.
	 * @param newEntry the new entry.
	 * @return <code>true</code> if the entry was replaced.
	 */
	public boolean replaceEntry(PathEntry oldEntry, PathEntry newEntry)
	{
		int index = maps.indexOf(oldEntry);
		if (index != -1)
		{
			maps.set(index, newEntry);
			return true;
		}
		return false;
	}
	
	/**
	 * Return whether an entry exists in the path order. 
	 * 
	 * @param entry the compared entry.
	 * @return <code>true</code> if the entry exists.
	 */
	public boolean contains(PathEntry entry)
	{
		return maps.contains(entry);
	}
	
	/**
	 * Returns the current path entrys in the path order as array.
	 * 
	 * @return the path entrys.
	 */
	public PathEntry[] getEntries()
	{
		PathEntry[] array = new PathEntry[maps.size()];
		maps.toArray(array);
		return array;
	}
	
	/**
	 * Converts the given local path to a remote URL.
	 * 
	 * @param path the local path.
	 * @param inWorkspace whether the local path is an Eclipse project path
	 * @return the remote URL.
	 */
	public String toServer(String path, boolean inWorkspace)
	{
		IPath ipath = new Path(path);
		if (inWorkspace)
		{
			if (maps.size() > 0)
			{
				int len = 0;
				String result = null;
				for (int i = 0; i < maps.size(); i++)
				{
					PathEntry entry = (PathEntry)maps.get(i);
					if (entry.isInWorkspace())
					{
						String localPath = entry.getLocalPath();
						// The strict > keeps the first of equally long local paths.
						if (localPath.length() > len)
						{
							// Must be a directory boundary path
							if (path.startsWith(localPath))
							{
								int end = localPath.length();
								// If the local path and the path mounted 
								// on the server are files as opposed to 
								// directories, we have an exact match
								if (path.length() == end)
								{
									len = end;
									result = entry.getServerPath();
									continue;
								}
								
								// The <code>maps</code> may contains local paths that 
								// are different to the end of the path, but leading 
								// matches of a different directory. For example, the entry 
								//
								//     /rallemex/resources/rallemex.js -> /abc.js
								// and
								//     /rallemex/borwser-js-debug/rallemex.js -> /def.js
								// 
								// matches the path
								//
								//     /rallemex/borwser-js-debug/rallemex.js
								//
								// we take the larger matched entry.
								if (path.length() > end &&
									(localPath.charAt(end - 1) == '/' || path.charAt(end) == '/'))
								{
									len = end;
									if (path.length() == end)
									{
										result = entry.getServerPath();
										continue;
									}
									StringBuffer url = new StringBuffer(entry.getServerPath());
									// Append a forward slash
									if (url.charAt(url.length() - 1) != '/')
									{
										url.append('/');
									}
									// The slash at the cut is skipped so the joined URL never gets
									// "//".
									if (path.charAt(end) == '/')
									{
										++end;
									}
									url.append(path.substring(end));
									result = url.toString();
								}
							}
						}
					}
				}
				if (result != null)
				{
					path = result;
				}
			}
		}
		else
		{
			// Make sure the local resource is a file (and exist)
			File file = ipath.toFile();
			// Missing files and directories yield null.
			if (file == null || !file.exists() || !file.isFile())
			{
				return null;
			}
			
			if (maps.size() > 0)
			{
				int len = 0;
				for (int i = 0; i < maps.size(); i++)
				{
					PathEntry entry = (PathEntry)maps.get(i);
					if (!entry.isInWorkspace())
					{
						String localPath = entry.getLocalPath();
						if (localPath.length() > len)
						{
							// The result is 0 when the file is the mapped path itself, 1 when the
							// mapped path is a parent directory of it, and -1 otherwise.
							int result = startsWith(file, localPath);
							if (result == 0)
							{
								len = localPath.length();
								path = entry.getServerPath();
							}
							else if (result > 0)
							{
								int end = localPath.length();
								len = end;
								// end comes from localPath's length and is applied to the absolute
								// path, the same cut startsWith compared.
								path = file.getAbsolutePath();
								// Convert to posix delimiters
								if (File.separatorChar != '/')
								{
									path = path.replace(File.separatorChar, '/');									
								}
								StringBuffer url = new StringBuffer(entry.getServerPath());
								// Append a forward slash
								if (url.charAt(url.length() - 1) != '/')
								{
									url.append('/');
								}
								if (path.charAt(end) == '/')
								{
									++end;
								}
								url.append(path.substring(end));

								path = url.toString();
							}
						}
					}
				}
			}			
		}
		
		if (path != null && baseURL != null)
		{
			StringBuffer url = new StringBuffer(baseURL);
			if (url.charAt(url.length() - 1) == '/')
			{		
				if (path.charAt(0) == '/')
				{
					url.append(path.substring(1));
				}
				else
				{
					url.append(path);
				}
			}
			else
			{
				if (path.charAt(0) != '/')
				{
					url.append('/');
				}
				url.append(path);
			}
			return url.toString();
		}
		
		return null;
	}
	
	/**
	 * Compares with File.equals, so the platform's path comparison rules apply. The prefix case
	 * also requires a separator boundary.
	 */
	private int startsWith(File first, String path)
	{
		File second = new File(path);
		if (first.equals(second))
		{
			return 0;
		}
		
		int len = path.length();
		String firstPath = first.getAbsolutePath();
		if (firstPath.length() > len)
		{
			char c = path.charAt(len - 1);
			if ((c == File.separatorChar || c == '/'|| firstPath.charAt(len) == File.separatorChar))
			{
				first = new File(firstPath.substring(0, len));
				return first.equals(second) ? 1 : -1;
			}
		}
		
		return -1;
	}
	
	private IResource getDefaultPage(IContainer folder)
	{
		if (defaultPages.length > 0)
		{
			for (int i = 0; i < defaultPages.length; i++)
			{
				IResource resource = folder.findMember(defaultPages[i]);
				if (resource != null && resource.exists() &&
					resource.getType() == IResource.FILE)
				{
					return resource;
				}
			}
		}
		return null;
	}
	
	private File getDefaultPage(File folder)
	{
		if (defaultPages.length > 0)
		{
			for (int i = 0; i < defaultPages.length; i++)
			{
				File file = new File(folder, defaultPages[i]);
				if (file.exists() && file.isFile())
				{
					return file;
				}
			}
		}
		return null;
	}
	
	private boolean similarProtocol(String protocol1, String protocol2)
	{
		return StringUtils.equals(protocol1, protocol2);
	}
	
	/**
	 * Converts the given URL to a local file.
	 * 
	 * @param url the URL.
	 * @return the local file.
	 */
	public Object toLocal(String url)
	{
		// Returns null for a malformed URL, or when the scheme, host or port differ from baseURL.
		// A URL without a port is accepted. The result is an IResource for workspace entries and
		// an IFileStore for file-system entries.
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (URISyntaxException e)
		{
			return null;
		}
		
		// Make sure that the URL is from the same host
		boolean matchedHost = false;
		if (similarProtocol(protocol, uri.getScheme()))
		{
			if (StringUtils.equals(host, uri.getHost()))
			{
				int urlPort = uri.getPort();
				matchedHost = (urlPort == port) || (urlPort == -1);
			}
		}
		if (!matchedHost)
		{
			return null;
		}
		
		Object result = null;
		String urlPath = uri.getPath();
		if (maps.size() > 0)
		{
			List found = new ArrayList(2);
			for (int i = 0; i < maps.size(); i++)
			{
				PathEntry entry = (PathEntry)maps.get(i);
				
				// First, find and rank the matching path entry
				String path = entry.getServerPath();
				if (urlPath.startsWith(path))
				{
					int end = path.length();
					// If the url path and the path mounted on the client 
					// are files as opposed to directories, we have an exact 
					// match
					if (end == urlPath.length() || 
						path.charAt(end - 1) == '/' || 
						urlPath.charAt(end) == '/')
					{
						// Add the entry in the found list, which will be in 
						// decrease order of the matched path length
						boolean added = false;
						// The strict > places a new entry after existing ones of equal length, so
						// the list runs longest first and keeps list order among ties.
						for (int j = 0; j < found.size(); j++)
						{
							PathEntry e = (PathEntry)found.get(j);
							if (end > e.getServerPath().length())
							{
								added = true;
								found.add(j, entry);
								break;
							}
						}
						if (!added)
						{
							found.add(entry);
						}
					}
				}
			}
			
			// Resolve the local resource from the matched entries, longest first; the first that resolves wins
			for (int i = 0; i < found.size() && result == null; i++)
			{
				PathEntry entry = (PathEntry)found.get(i);
				IPath ipath;
				int end = entry.getServerPath().length();
				if (entry.isInWorkspace())
				{
					// Converts local path in workspace to a IPath
					// based on the entry
					ipath = new Path(entry.getLocalPath());
				}
				else
				{
					// Converts local path on the fil system to a IPath
					// based on the entry
					ipath = Path.fromOSString(entry.getLocalPath());
				}
				
				// If the request path and the path mounted on the client 
				// are folders, the suffix path must be appended or ignored
				if (urlPath.length() > end)
				{
					ipath = ipath.append(urlPath.substring(end));
				}
				if (entry.isInWorkspace())
				{
					IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(ipath);
					if (resource != null && resource.exists())
					{
						if (resource instanceof IContainer)
						{
							// A folder resolves to its first existing default page. If there is
							// none, this candidate yields nothing.
							resource = getDefaultPage((IContainer)resource);
						}
						if (resource != null && resource.getType() == IResource.FILE)
						{
							result = resource;
						}
					}
				}
				else
				{
					File file = ipath.toFile();
					if (file.exists())
					{
						if (file.isDirectory())
						{
							file = getDefaultPage(file);
						}
						if (file != null)
						{
							result = EFS.getLocalFileSystem().fromLocalFile(file);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Serializes the internal path mapping lists into a string.
	 * 
	 * @return the serialized string.
	 */
	public String serialize()
	{
		// Flat ';'-joined triples "flag;server;local", for example
		// "1;/app;/proj/web;0;/lib;/opt/lib". Returns null when there are no entries.
		if (maps.size() > 0)
		{
			StringBuffer serial = new StringBuffer();
			for (Iterator itor = maps.iterator(); itor.hasNext();)
			{
				PathEntry entry = (PathEntry)itor.next();
				if (serial.length() > 0)
				{
					serial.append(';');
				}
				serial.append(entry.isInWorkspace() ? '1' : '0');
				serial.append(';');
				serial.append(entry.getServerPath());
				serial.append(';');
				serial.append(entry.getLocalPath());
			}
			return serial.toString();
		}
		return null;
	}
	
	/**
	 * Parses the given path mapping string to individual entries.
	 * 
	 * @param value the path mapping string.
	 */
	public void parse(String value)
	{
		// Replaces all entries. Only the flag "1" means workspace. Unlike addEntry, duplicates are
		// kept.
		if (maps.size() > 0)
		{
			maps.clear();
		}

		if (value != null)
		{
			String[] parts = StringUtils.split(value, ';', false);
			if (parts.length > 0)
			{
				// Incomplete trailing groups are dropped: 7 parts give len 6, which is two
				// entries.
				for (int i = 0, len = parts.length / 3 * 3; i < len;)
				{
					boolean inWorkspace = "1".equals(parts[i++]);
					String serverPath = parts[i++];
					String localPath = parts[i++];
					
					PathEntry entry = new PathEntry(serverPath, localPath, inWorkspace);
					maps.add(entry);
				}
			}
		}
	}
	
	/**
	 * Sets the default pages.
	 * 
	 * @param pages a comma or semicolon separated list of default page names.
	 */
	void setDefaultPages(String pages)
	{
		defaultPages = StringUtils.split(pages, DELIMITERS, false);
	}
	
	/**
	 * Sets the mapped base URL path.
	 * 
	 * @param baseURL the mapped base URL path.
	 */
	void setBaseURL(String baseURL)
	{
		this.baseURL = baseURL;
		if (baseURL != null)
		{
			try
			{
				URI uri = new URI(baseURL);
				protocol = uri.getScheme();
				host = uri.getHost();
				port = uri.getPort();
				if (port == -1 && protocol != null)
				{
					if ("http".equals(protocol))
					{
						port = 80;
					}
					else if ("https".equals(protocol))
					{
						port = 443;
					}
					else if ("ftp".equals(protocol))
					{
						port = 21;
					}
					else if ("gopher".equals(protocol))
					{
						port = 70;
					}
				}
			}
			catch (URISyntaxException e)
			{
			}
		}
	}
}
