/*
 * Browser profile: the core library plus the window, document and the common DOM interfaces.
 * The global object inherits the members of Window.
 */
include "library.js";

/** An object that dispatches events. */
interface EventTarget {
	/** Registers a listener for an event type. */
	function addEventListener(type : String, listener : Function, useCapture : Boolean = false) : void;
	/** Removes a listener for an event type. */
	function removeEventListener(type : String, listener : Function, useCapture : Boolean = false) : void;
	/** Dispatches an event to this target. */
	function dispatchEvent(event : Event) : Boolean;
}

/** A node of the document tree. */
interface Node extends EventTarget {
	/** Node type of an element. */
	static var ELEMENT_NODE : Number;
	/** Node type of a text node. */
	static var TEXT_NODE : Number;
	/** Node type of a document. */
	static var DOCUMENT_NODE : Number;
	/** The name of the node. */
	var nodeName : String;
	/** The value of a text or attribute node. */
	var nodeValue : String;
	/** The type of the node. */
	var nodeType : Number;
	/** The parent node. */
	var parentNode : Node;
	/** The child nodes. */
	var childNodes : NodeList;
	/** The first child node. */
	var firstChild : Node;
	/** The last child node. */
	var lastChild : Node;
	/** The previous sibling node. */
	var previousSibling : Node;
	/** The next sibling node. */
	var nextSibling : Node;
	/** The document that owns the node. */
	var ownerDocument : Document;
	/** The text of the node and its descendants. */
	var textContent : String;
	/** Appends a child node. */
	function appendChild(newChild : Node) : Node;
	/** Inserts a child node before another. */
	function insertBefore(newChild : Node, refChild : Node) : Node;
	/** Removes a child node. */
	function removeChild(oldChild : Node) : Node;
	/** Replaces a child node. */
	function replaceChild(newChild : Node, oldChild : Node) : Node;
	/** Returns a copy of the node. */
	function cloneNode(deep : Boolean = false) : Node;
	/** Tells whether the node has child nodes. */
	function hasChildNodes() : Boolean;
}

/** A list of nodes. */
interface NodeList {
	/** The number of nodes. */
	var length : Number;
	/** Returns the node at the given index. */
	function item(index : Number) : Node;
}

/** A list of elements that can also be read by name. */
interface HTMLCollection {
	/** The number of elements. */
	var length : Number;
	/** Returns the element at the given index. */
	function item(index : Number) : HTMLElement;
	/** Returns the element with the given name or id. */
	function namedItem(name : String) : HTMLElement;
}

/** The inline style of an element. */
interface CSSStyleDeclaration {
	/** The style as CSS text. */
	var cssText : String;
	/** The display mode. */
	var display : String;
	/** The visibility. */
	var visibility : String;
	/** The text colour. */
	var color : String;
	/** The background colour. */
	var backgroundColor : String;
	/** The width. */
	var width : String;
	/** The height. */
	var height : String;
	/** The left position. */
	var left : String;
	/** The top position. */
	var top : String;
	/** The positioning scheme. */
	var position : String;
	/** Returns the value of a property. */
	function getPropertyValue(name : String) : String;
	/** Sets the value of a property. */
	function setProperty(name : String, value : String, priority : String = null) : void;
}

/** An element of a document. */
interface Element extends Node {
	/** The tag name. */
	var tagName : String;
	/** The id attribute. */
	var id : String;
	/** The class attribute. */
	var className : String;
	/** The markup of the element's content. */
	var innerHTML : String;
	/** The child elements. */
	var children : HTMLCollection;
	/** Returns the value of an attribute. */
	function getAttribute(name : String) : String;
	/** Sets the value of an attribute. */
	function setAttribute(name : String, value : String) : void;
	/** Removes an attribute. */
	function removeAttribute(name : String) : void;
	/** Tells whether the attribute is set. */
	function hasAttribute(name : String) : Boolean;
	/** Returns the descendant elements with the given tag name. */
	function getElementsByTagName(name : String) : NodeList;
	/** Returns the descendant elements with the given class names. */
	function getElementsByClassName(names : String) : NodeList;
	/** Returns the first descendant element matching a selector. */
	function querySelector(selectors : String) : Element;
	/** Returns the descendant elements matching a selector. */
	function querySelectorAll(selectors : String) : NodeList;
}

/** An HTML element. */
interface HTMLElement extends Element {
	/** The title attribute. */
	var title : String;
	/** The language of the content. */
	var lang : String;
	/** The inline style. */
	var style : CSSStyleDeclaration;
	/** The text of the element. */
	var innerText : String;
	/** The offset parent element. */
	var offsetParent : HTMLElement;
	/** The left position relative to the offset parent. */
	var offsetLeft : Number;
	/** The top position relative to the offset parent. */
	var offsetTop : Number;
	/** The rendered width. */
	var offsetWidth : Number;
	/** The rendered height. */
	var offsetHeight : Number;
	/** The scrolled distance from the left. */
	var scrollLeft : Number;
	/** The scrolled distance from the top. */
	var scrollTop : Number;
	/** The tab order. */
	var tabIndex : Number;
	/** Handler of click events. */
	var onclick : Function;
	/** Handler of mouse-over events. */
	var onmouseover : Function;
	/** Handler of mouse-out events. */
	var onmouseout : Function;
	/** Handler of key-down events. */
	var onkeydown : Function;
	/** Handler of key-up events. */
	var onkeyup : Function;
	/** Simulates a mouse click. */
	function click() : void;
	/** Gives the focus to the element. */
	function focus() : void;
	/** Takes the focus from the element. */
	function blur() : void;
	/** Scrolls the element into view. */
	function scrollIntoView(alignToTop : Boolean = true) : void;
}

/** A hyperlink element. */
interface HTMLAnchorElement extends HTMLElement {
	/** The link target URL. */
	var href : String;
	/** The frame the link opens in. */
	var target : String;
	/** The anchor name. */
	var name : String;
}

/** An image element. */
interface HTMLImageElement extends HTMLElement {
	/** The image URL. */
	var src : String;
	/** The alternate text. */
	var alt : String;
	/** The width. */
	var width : Number;
	/** The height. */
	var height : Number;
	/** Whether the image is loaded. */
	var complete : Boolean;
}

/** A form element. */
interface HTMLFormElement extends HTMLElement {
	/** The controls of the form. */
	var elements : HTMLCollection;
	/** The URL the form is submitted to. */
	var action : String;
	/** The HTTP method of submission. */
	var method : String;
	/** The form name. */
	var name : String;
	/** Submits the form. */
	function submit() : void;
	/** Resets the controls of the form. */
	function reset() : void;
}

/** An input control. */
interface HTMLInputElement extends HTMLElement {
	/** The current value. */
	var value : String;
	/** The control name. */
	var name : String;
	/** The control type. */
	var type : String;
	/** Whether a check box or radio button is checked. */
	var checked : Boolean;
	/** Whether the control is disabled. */
	var disabled : Boolean;
	/** The form of the control. */
	var form : HTMLFormElement;
	/** Selects the text of the control. */
	function select() : void;
}

/** A multi-line text control. */
interface HTMLTextAreaElement extends HTMLElement {
	/** The current text. */
	var value : String;
	/** The control name. */
	var name : String;
	/** The number of visible rows. */
	var rows : Number;
	/** The number of visible columns. */
	var cols : Number;
	/** Selects the text. */
	function select() : void;
}

/** A selection list control. */
interface HTMLSelectElement extends HTMLElement {
	/** The value of the selected option. */
	var value : String;
	/** The index of the selected option. */
	var selectedIndex : Number;
	/** The options. */
	var options : HTMLCollection;
	/** Adds an option. */
	function add(element : HTMLElement, before : HTMLElement = null) : void;
	/** Removes the option at the given index. */
	function remove(index : Number) : void;
}

/** A document. */
interface Document extends Node {
	/** The root element. */
	var documentElement : Element;
	/** Returns the element with the given id. */
	function getElementById(elementId : String) : HTMLElement;
	/** Returns the elements with the given tag name. */
	function getElementsByTagName(name : String) : NodeList;
	/** Returns the elements with the given class names. */
	function getElementsByClassName(names : String) : NodeList;
	/** Returns the first element matching a selector. */
	function querySelector(selectors : String) : Element;
	/** Returns the elements matching a selector. */
	function querySelectorAll(selectors : String) : NodeList;
	/** Creates an element with the given tag name. */
	function createElement(tagName : String) : HTMLElement;
	/** Creates a text node. */
	function createTextNode(data : String) : Node;
	/** Creates an empty document fragment. */
	function createDocumentFragment() : Node;
	/** Creates an event of the given interface. */
	function createEvent(eventInterface : String) : Event;
}

/** An HTML document. */
interface HTMLDocument extends Document {
	/** The document title. */
	var title : String;
	/** The body element. */
	var body : HTMLElement;
	/** The head element. */
	var head : HTMLElement;
	/** The cookies of the document. */
	var cookie : String;
	/** The domain of the document. */
	var domain : String;
	/** The URL of the page that linked here. */
	var referrer : String;
	/** The URL of the document. */
	var URL : String;
	/** The loading state. */
	var readyState : String;
	/** The forms of the document. */
	var forms : HTMLCollection;
	/** The images of the document. */
	var images : HTMLCollection;
	/** The links of the document. */
	var links : HTMLCollection;
	/** The elements with the given name. */
	function getElementsByName(elementName : String) : NodeList;
	/** Writes text into the document stream. */
	function write(text : String) : void;
	/** Writes a line into the document stream. */
	function writeln(text : String) : void;
	/** Opens the document stream. */
	function open() : void;
	/** Closes the document stream. */
	function close() : void;
}

/** An event. */
interface Event {
	/** The event type. */
	var type : String;
	/** The target of the event. */
	var target : EventTarget;
	/** The target whose listener is running. */
	var currentTarget : EventTarget;
	/** The phase of the event flow. */
	var eventPhase : Number;
	/** Whether the event bubbles. */
	var bubbles : Boolean;
	/** Whether the default action can be prevented. */
	var cancelable : Boolean;
	/** The creation time. */
	var timeStamp : Number;
	/** Stops the propagation of the event. */
	function stopPropagation() : void;
	/** Cancels the default action. */
	function preventDefault() : void;
	/** Initializes a created event. */
	function initEvent(type : String, bubbles : Boolean, cancelable : Boolean) : void;
}

/** A mouse event. */
interface MouseEvent extends Event {
	/** The horizontal position in the window. */
	var clientX : Number;
	/** The vertical position in the window. */
	var clientY : Number;
	/** The horizontal position on the screen. */
	var screenX : Number;
	/** The vertical position on the screen. */
	var screenY : Number;
	/** The button that changed. */
	var button : Number;
	/** Whether the Alt key was down. */
	var altKey : Boolean;
	/** Whether the Ctrl key was down. */
	var ctrlKey : Boolean;
	/** Whether the Shift key was down. */
	var shiftKey : Boolean;
	/** The secondary target. */
	var relatedTarget : EventTarget;
}

/** A keyboard event. */
interface KeyboardEvent extends Event {
	/** The key value. */
	var key : String;
	/** The key code. */
	var keyCode : Number;
	/** The character code. */
	var charCode : Number;
	/** Whether the Alt key was down. */
	var altKey : Boolean;
	/** Whether the Ctrl key was down. */
	var ctrlKey : Boolean;
	/** Whether the Shift key was down. */
	var shiftKey : Boolean;
}

/** The browser. */
interface Navigator {
	/** The name of the browser. */
	var appName : String;
	/** The version of the browser. */
	var appVersion : String;
	/** The user agent string. */
	var userAgent : String;
	/** The platform. */
	var platform : String;
	/** The preferred language. */
	var language : String;
	/** Whether cookies are enabled. */
	var cookieEnabled : Boolean;
	/** Whether the browser is online. */
	var onLine : Boolean;
}

/** The URL of the window. */
interface Location {
	/** The whole URL. */
	var href : String;
	/** The protocol with its colon. */
	var protocol : String;
	/** The host name and port. */
	var host : String;
	/** The host name. */
	var hostname : String;
	/** The port. */
	var port : String;
	/** The path. */
	var pathname : String;
	/** The query string with its question mark. */
	var search : String;
	/** The fragment with its hash mark. */
	var hash : String;
	/** Loads the given URL. */
	function assign(url : String) : void;
	/** Replaces the current page with the given URL. */
	function replace(url : String) : void;
	/** Reloads the page. */
	function reload(forceGet : Boolean = false) : void;
}

/** The session history of the window. */
interface History {
	/** The number of entries. */
	var length : Number;
	/** Goes back one page. */
	function back() : void;
	/** Goes forward one page. */
	function forward() : void;
	/** Goes the given number of pages back or forward. */
	function go(delta : Number) : void;
}

/** The screen the window is on. */
interface Screen {
	/** The screen width. */
	var width : Number;
	/** The screen height. */
	var height : Number;
	/** The usable width. */
	var availWidth : Number;
	/** The usable height. */
	var availHeight : Number;
	/** The colour depth in bits. */
	var colorDepth : Number;
}

/** Key/value storage of a page. */
interface Storage {
	/** The number of entries. */
	var length : Number;
	/** Returns the value of a key. */
	function getItem(key : String) : String;
	/** Sets the value of a key. */
	function setItem(key : String, value : String) : void;
	/** Removes a key. */
	function removeItem(key : String) : void;
	/** Removes all keys. */
	function clear() : void;
}

/** A request to a server from script. */
class XMLHttpRequest extends Object {
	/** Creates a request. */
	static function XMLHttpRequest();
	/** The state of the request (0-4). */
	var readyState : Number;
	/** The HTTP status code. */
	var status : Number;
	/** The HTTP status text. */
	var statusText : String;
	/** The response as text. */
	var responseText : String;
	/** The response as a document. */
	var responseXML : Document;
	/** Handler called when the state changes. */
	var onreadystatechange : Function;
	/** Sets the method and URL of the request. */
	function open(method : String, url : String, async : Boolean = true, user : String = null, password : String = null) : void;
	/** Sets a request header. */
	function setRequestHeader(header : String, value : String) : void;
	/** Sends the request. */
	function send(data : Object = null) : void;
	/** Cancels the request. */
	function abort() : void;
	/** Returns a response header. */
	function getResponseHeader(header : String) : String;
	/** Returns all response headers. */
	function getAllResponseHeaders() : String;
}

/** A browser window; the global object of a page. */
interface Window extends EventTarget {
	/** The document of the window. */
	var document : HTMLDocument;
	/** The browser. */
	var navigator : Navigator;
	/** The URL of the window. */
	var location : Location;
	/** The session history. */
	var history : History;
	/** The screen. */
	var screen : Screen;
	/** The storage kept across sessions. */
	var localStorage : Storage;
	/** The storage of the session. */
	var sessionStorage : Storage;
	/** The parent window. */
	var parent : Window;
	/** The topmost window. */
	var top : Window;
	/** The window itself. */
	var self : Window;
	/** The window that opened this one. */
	var opener : Window;
	/** The name of the window. */
	var name : String;
	/** The text of the status bar. */
	var status : String;
	/** The width of the content area. */
	var innerWidth : Number;
	/** The height of the content area. */
	var innerHeight : Number;
	/** The current event (Internet Explorer). */
	var event : Event;
	/** Handler called when the page is loaded. */
	var onload : Function;
	/** Shows a message box. */
	function alert(message : String) : void;
	/** Asks to confirm a message. */
	function confirm(message : String) : Boolean;
	/** Asks for a line of text. */
	function prompt(message : String, defaultValue : String = null) : String;
	/** Calls a function once after a delay in milliseconds. */
	function setTimeout(handler : Function, timeout : Number) : Number;
	/** Calls a function repeatedly at an interval in milliseconds. */
	function setInterval(handler : Function, timeout : Number) : Number;
	/** Cancels a timeout. */
	function clearTimeout(handle : Number) : void;
	/** Cancels an interval. */
	function clearInterval(handle : Number) : void;
	/** Opens a new window. */
	function open(url : String = null, target : String = null, features : String = null) : Window;
	/** Closes the window. */
	function close() : void;
	/** Gives the focus to the window. */
	function focus() : void;
	/** Takes the focus from the window. */
	function blur() : void;
	/** Scrolls the document to the given position. */
	function scrollTo(x : Number, y : Number) : void;
	/** Returns the computed style of an element. */
	function getComputedStyle(element : Element, pseudoElement : String = null) : CSSStyleDeclaration;
}
