/*
 * Adobe AIR profile: a few runtime classes in their packages, and the "air" aliases that
 * AIRAliases.js gives to scripts.
 */

package flash.events {
	/** The base of all runtime events. */
	class Event {
		/** Creates an event. */
		function Event(type : String, bubbles : Boolean = false, cancelable : Boolean = false);
		/** The event type. */
		var type : String;
		/** The object that dispatched the event. */
		var target : Object;
		/** Type of the complete event. */
		static const COMPLETE : String;
		/** Type of the change event. */
		static const CHANGE : String;
		/** Stops the propagation of the event. */
		function stopPropagation() : void;
		/** Cancels the default behaviour. */
		function preventDefault() : void;
	}

	/** An object that dispatches runtime events. */
	class EventDispatcher {
		/** Registers a listener for an event type. */
		function addEventListener(type : String, listener : Function, useCapture : Boolean = false) : void;
		/** Removes a listener for an event type. */
		function removeEventListener(type : String, listener : Function, useCapture : Boolean = false) : void;
		/** Dispatches an event. */
		function dispatchEvent(event : Event) : Boolean;
	}
}

package flash.filesystem {
	/** A file or directory path. */
	class File extends EventDispatcher {
		/** Creates a file for a native path or URL. */
		function File(path : String = null);
		/** The directory of the application. */
		static var applicationDirectory : File;
		/** The storage directory of the application. */
		static var applicationStorageDirectory : File;
		/** The desktop directory of the user. */
		static var desktopDirectory : File;
		/** The documents directory of the user. */
		static var documentsDirectory : File;
		/** The home directory of the user. */
		static var userDirectory : File;
		/** The path in the notation of the host system. */
		var nativePath : String;
		/** The URL of the file. */
		var url : String;
		/** The file name. */
		var name : String;
		/** Whether the file exists. */
		var exists : Boolean;
		/** Whether the path is a directory. */
		var isDirectory : Boolean;
		/** The size in bytes. */
		var size : Number;
		/** The parent directory. */
		var parent : File;
		/** Returns the file at a path relative to this one. */
		function resolvePath(path : String) : File;
		/** Returns the files of a directory. */
		function getDirectoryListing() : File[];
		/** Creates the directory and its parents. */
		function createDirectory() : void;
		/** Deletes the file. */
		function deleteFile() : void;
		/** Copies the file to another location. */
		function copyTo(newLocation : File, overwrite : Boolean = false) : void;
		/** Moves the file to another location. */
		function moveTo(newLocation : File, overwrite : Boolean = false) : void;
	}

	/** Reading and writing of files. */
	class FileStream extends EventDispatcher {
		/** Creates a file stream. */
		function FileStream();
		/** The number of bytes that can be read. */
		var bytesAvailable : Number;
		/** The position in the file. */
		var position : Number;
		/** Opens a file synchronously. */
		function open(file : File, fileMode : String) : void;
		/** Opens a file asynchronously. */
		function openAsync(file : File, fileMode : String) : void;
		/** Reads text in the given length of UTF-8 bytes. */
		function readUTFBytes(length : Number) : String;
		/** Writes text as UTF-8 bytes. */
		function writeUTFBytes(value : String) : void;
		/** Closes the stream. */
		function close() : void;
	}

	/** Modes of opening a file stream. */
	class FileMode {
		/** Open for reading. */
		static const READ : String;
		/** Open for writing, replacing the content. */
		static const WRITE : String;
		/** Open for appending. */
		static const APPEND : String;
		/** Open for reading and writing. */
		static const UPDATE : String;
	}
}

package flash.net {
	/** An HTTP request. */
	class URLRequest {
		/** Creates a request for a URL. */
		function URLRequest(url : String = null);
		/** The URL. */
		var url : String;
		/** The HTTP method. */
		var method : String;
		/** The data sent with the request. */
		var data : Object;
	}

	/** Loads data from a URL. */
	class URLLoader extends EventDispatcher {
		/** Creates a loader, loading the request when one is given. */
		function URLLoader(request : URLRequest = null);
		/** The loaded data. */
		var data : Object;
		/** Starts loading a request. */
		function load(request : URLRequest) : void;
		/** Stops loading. */
		function close() : void;
	}
}

package flash.desktop {
	/** The running application. */
	class NativeApplication extends EventDispatcher {
		/** The application id. */
		var applicationID : String;
		/** Whether the application exits when its last window closes. */
		var autoExit : Boolean;
		/** The open windows. */
		var openedWindows : Array;
		/** Terminates the application. */
		function exit(errorCode : Number = 0) : void;
	}
}

air = new Object();
air.File = flash.filesystem.File;
air.FileStream = flash.filesystem.FileStream;
air.FileMode = flash.filesystem.FileMode;
air.URLRequest = flash.net.URLRequest;
air.URLLoader = flash.net.URLLoader;
air.Event = flash.events.Event;
air.NativeApplication = flash.desktop.NativeApplication;
