/*
 * Core library profile: the ECMAScript built-in objects, in the declaration syntax of the
 * profile parser. Instance members are declared in the class body, static ones with "static",
 * a static function named like its class is the constructor, and the members of Global are globals.
 */

/** The global object of every script. */
class Global {
	/** Not-a-Number value. */
	var NaN : Number;
	/** Positive infinity. */
	var Infinity : Number;
	/** The undefined value. */
	var undefined : Object;
	/** Parses a string and returns an integer of the given radix. */
	function parseInt(string : String, radix : Number = 10) : Number;
	/** Parses a string and returns a floating point number. */
	function parseFloat(string : String) : Number;
	/** Tells whether a value is NaN. */
	function isNaN(number : Number) : Boolean;
	/** Tells whether a value is a finite number. */
	function isFinite(number : Number) : Boolean;
	/** Evaluates a string as script code. */
	function eval(x : String) : Object;
	/** Encodes a URI, leaving the reserved characters. */
	function encodeURI(uri : String) : String;
	/** Decodes a URI made by encodeURI. */
	function decodeURI(encodedURI : String) : String;
	/** Encodes a URI component, including the reserved characters. */
	function encodeURIComponent(uriComponent : String) : String;
	/** Decodes a URI component made by encodeURIComponent. */
	function decodeURIComponent(encodedURIComponent : String) : String;
	/** Escapes a string (deprecated, use encodeURIComponent). */
	function escape(string : String) : String;
	/** Unescapes a string made by escape. */
	function unescape(string : String) : String;
}

/** The base of all objects. */
class Object {
	/** Creates an object wrapping the given value. */
	static function Object(value : Object = null);
	/** The function that created the object's prototype. */
	var constructor : Function;
	/** Returns a string representing the object. */
	function toString() : String;
	/** Returns a localized string representing the object. */
	function toLocaleString() : String;
	/** Returns the primitive value of the object. */
	function valueOf() : Object;
	/** Tells whether the object has an own property of the given name. */
	function hasOwnProperty(name : String) : Boolean;
	/** Tells whether the object is in the prototype chain of another. */
	function isPrototypeOf(object : Object) : Boolean;
	/** Tells whether the own property is enumerable. */
	function propertyIsEnumerable(name : String) : Boolean;
	/** Returns the prototype of an object. */
	static function getPrototypeOf(object : Object) : Object;
	/** Creates an object with the given prototype and properties. */
	static function create(proto : Object, properties : Object = null) : Object;
	/** Returns the names of the own enumerable properties. */
	static function keys(object : Object) : Array;
	/** Defines a property with a descriptor. */
	static function defineProperty(object : Object, name : String, descriptor : Object) : Object;
	/** Freezes an object. */
	static function freeze(object : Object) : Object;
}

/** A function. */
class Function extends Object {
	/** Creates a function from parameter names and a body. */
	static function Function(...args);
	/** The number of declared parameters. */
	var length : Number;
	/** Calls the function with a this object and an array of arguments. */
	function apply(thisArg : Object, args : Array = null) : Object;
	/** Calls the function with a this object and the arguments. */
	function call(thisArg : Object, ...args) : Object;
	/** Returns a function bound to a this object and leading arguments. */
	function bind(thisArg : Object, ...args) : Function;
}

/** The arguments of a function call. */
class Arguments extends Object {
	/** The number of arguments passed. */
	var length : Number;
	/** The function being called. */
	var callee : Function;
}

/** An ordered list of values. */
class Array extends Object {
	/** Creates an array of the given length or of the given items. */
	static function Array(...items);
	/** The number of elements. */
	var length : Number;
	/** Returns a new array joined with the given arrays or values. */
	function concat(...items) : Array;
	/** Joins the elements into a string. */
	function join(separator : String = ",") : String;
	/** Removes and returns the last element. */
	function pop() : Object;
	/** Appends elements and returns the new length. */
	function push(...items) : Number;
	/** Reverses the elements in place. */
	function reverse() : Array;
	/** Removes and returns the first element. */
	function shift() : Object;
	/** Returns a section of the array. */
	function slice(start : Number, end : Number = null) : Array;
	/** Sorts the elements in place. */
	function sort(compareFn : Function = null) : Array;
	/** Removes elements and inserts new ones in their place. */
	function splice(start : Number, deleteCount : Number, ...items) : Array;
	/** Inserts elements at the start and returns the new length. */
	function unshift(...items) : Number;
	/** Returns the first index of a value, or -1. */
	function indexOf(searchElement : Object, fromIndex : Number = 0) : Number;
	/** Returns the last index of a value, or -1. */
	function lastIndexOf(searchElement : Object, fromIndex : Number = null) : Number;
	/** Tells whether the callback is true for every element. */
	function every(callback : Function, thisArg : Object = null) : Boolean;
	/** Tells whether the callback is true for some element. */
	function some(callback : Function, thisArg : Object = null) : Boolean;
	/** Calls the callback for each element. */
	function forEach(callback : Function, thisArg : Object = null) : void;
	/** Returns the results of the callback for each element. */
	function map(callback : Function, thisArg : Object = null) : Array;
	/** Returns the elements for which the callback is true. */
	function filter(callback : Function, thisArg : Object = null) : Array;
	/** Reduces the elements from left to right to one value. */
	function reduce(callback : Function, initialValue : Object = null) : Object;
	/** Tells whether a value is an array. */
	static function isArray(value : Object) : Boolean;
}

/** A sequence of characters. */
class String extends Object {
	/** Converts a value to a string. */
	static function String(value : Object = "");
	/** The number of characters. */
	var length : Number;
	/** Returns the character at the given index. */
	function charAt(pos : Number) : String;
	/** Returns the UTF-16 code unit at the given index. */
	function charCodeAt(index : Number) : Number;
	/** Returns the string joined with the given strings. */
	function concat(...strings) : String;
	/** Returns the first index of a substring, or -1. */
	function indexOf(searchString : String, position : Number = 0) : Number;
	/** Returns the last index of a substring, or -1. */
	function lastIndexOf(searchString : String, position : Number = null) : Number;
	/** Compares the string with another in the current locale. */
	function localeCompare(that : String) : Number;
	/** Returns the matches of a regular expression. */
	function match(regexp : RegExp) : Array;
	/** Returns the string with matches replaced. */
	function replace(searchValue : RegExp, replaceValue : String) : String;
	/** Returns the index of the first match of a regular expression. */
	function search(regexp : RegExp) : Number;
	/** Returns a section of the string. */
	function slice(start : Number, end : Number = null) : String;
	/** Splits the string into an array of substrings. */
	function split(separator : String, limit : Number = null) : Array;
	/** Returns the characters from start, of the given length. */
	function substr(start : Number, length : Number = null) : String;
	/** Returns the characters between two indexes. */
	function substring(start : Number, end : Number = null) : String;
	/** Returns the string in lower case. */
	function toLowerCase() : String;
	/** Returns the string in upper case. */
	function toUpperCase() : String;
	/** Returns the string in lower case for the current locale. */
	function toLocaleLowerCase() : String;
	/** Returns the string in upper case for the current locale. */
	function toLocaleUpperCase() : String;
	/** Returns the string without leading and trailing white space. */
	function trim() : String;
	/** Returns a string made of the given UTF-16 code units. */
	static function fromCharCode(...codes) : String;
}

/** A number. */
class Number extends Object {
	/** Converts a value to a number. */
	static function Number(value : Object = 0);
	/** The largest representable number. */
	static var MAX_VALUE : Number;
	/** The smallest positive representable number. */
	static var MIN_VALUE : Number;
	/** Not-a-Number value. */
	static var NaN : Number;
	/** Negative infinity. */
	static var NEGATIVE_INFINITY : Number;
	/** Positive infinity. */
	static var POSITIVE_INFINITY : Number;
	/** Returns the number in fixed-point notation. */
	function toFixed(fractionDigits : Number = 0) : String;
	/** Returns the number in exponential notation. */
	function toExponential(fractionDigits : Number = null) : String;
	/** Returns the number with the given precision. */
	function toPrecision(precision : Number = null) : String;
}

/** A logical value, true or false. */
class Boolean extends Object {
	/** Converts a value to a boolean. */
	static function Boolean(value : Object = false);
}

/** A date and time. */
class Date extends Object {
	/** Creates a date from a time value, a string or its parts. */
	static function Date(...values);
	/** Returns the current time in milliseconds. */
	static function now() : Number;
	/** Parses a date string into a time value. */
	static function parse(string : String) : Number;
	/** Returns the time value of a UTC date. */
	static function UTC(year : Number, month : Number, ...rest) : Number;
	/** Returns the day of the month (1-31). */
	function getDate() : Number;
	/** Returns the day of the week (0-6). */
	function getDay() : Number;
	/** Returns the four-digit year. */
	function getFullYear() : Number;
	/** Returns the hour (0-23). */
	function getHours() : Number;
	/** Returns the milliseconds (0-999). */
	function getMilliseconds() : Number;
	/** Returns the minutes (0-59). */
	function getMinutes() : Number;
	/** Returns the month (0-11). */
	function getMonth() : Number;
	/** Returns the seconds (0-59). */
	function getSeconds() : Number;
	/** Returns the time value in milliseconds. */
	function getTime() : Number;
	/** Returns the difference to UTC in minutes. */
	function getTimezoneOffset() : Number;
	/** Sets the day of the month. */
	function setDate(date : Number) : Number;
	/** Sets the year. */
	function setFullYear(year : Number, month : Number = null, date : Number = null) : Number;
	/** Sets the hour. */
	function setHours(hours : Number, min : Number = null, sec : Number = null, ms : Number = null) : Number;
	/** Sets the minutes. */
	function setMinutes(min : Number, sec : Number = null, ms : Number = null) : Number;
	/** Sets the month. */
	function setMonth(month : Number, date : Number = null) : Number;
	/** Sets the seconds. */
	function setSeconds(sec : Number, ms : Number = null) : Number;
	/** Sets the time value in milliseconds. */
	function setTime(time : Number) : Number;
	/** Returns the date as a string. */
	function toDateString() : String;
	/** Returns the date in ISO format. */
	function toISOString() : String;
	/** Returns the date as a UTC string. */
	function toUTCString() : String;
}

/** The mathematical constants and functions. */
class Math extends Object {
	/** Euler's number. */
	static var E : Number;
	/** The ratio of a circle's circumference to its diameter. */
	static var PI : Number;
	/** The square root of 2. */
	static var SQRT2 : Number;
	/** The natural logarithm of 10. */
	static var LN10 : Number;
	/** Returns the absolute value. */
	static function abs(x : Number) : Number;
	/** Returns the arc cosine. */
	static function acos(x : Number) : Number;
	/** Returns the arc sine. */
	static function asin(x : Number) : Number;
	/** Returns the arc tangent. */
	static function atan(x : Number) : Number;
	/** Returns the angle of the point (x, y). */
	static function atan2(y : Number, x : Number) : Number;
	/** Returns the smallest integer not less than x. */
	static function ceil(x : Number) : Number;
	/** Returns the cosine. */
	static function cos(x : Number) : Number;
	/** Returns e to the power of x. */
	static function exp(x : Number) : Number;
	/** Returns the largest integer not greater than x. */
	static function floor(x : Number) : Number;
	/** Returns the natural logarithm. */
	static function log(x : Number) : Number;
	/** Returns the largest of the values. */
	static function max(...values) : Number;
	/** Returns the smallest of the values. */
	static function min(...values) : Number;
	/** Returns x to the power of y. */
	static function pow(x : Number, y : Number) : Number;
	/** Returns a random number from 0 up to 1. */
	static function random() : Number;
	/** Returns x rounded to the nearest integer. */
	static function round(x : Number) : Number;
	/** Returns the sine. */
	static function sin(x : Number) : Number;
	/** Returns the square root. */
	static function sqrt(x : Number) : Number;
	/** Returns the tangent. */
	static function tan(x : Number) : Number;
}

/** A regular expression. */
class RegExp extends Object {
	/** Creates a regular expression from a pattern and flags. */
	static function RegExp(pattern : String, flags : String = null);
	/** The pattern text. */
	var source : String;
	/** Whether the g flag is set. */
	var global : Boolean;
	/** Whether the i flag is set. */
	var ignoreCase : Boolean;
	/** Whether the m flag is set. */
	var multiline : Boolean;
	/** The index at which the next match starts. */
	var lastIndex : Number;
	/** Returns the next match, or null. */
	function exec(string : String) : Array;
	/** Tells whether the string matches. */
	function test(string : String) : Boolean;
}

/** An error thrown at run time. */
class Error extends Object {
	/** Creates an error with a message. */
	static function Error(message : String = null);
	/** The name of the error type. */
	var name : String;
	/** The error message. */
	var message : String;
}

/** An error in eval. */
class EvalError extends Error {
	/** Creates the error. */
	static function EvalError(message : String = null);
}

/** A number outside its valid range. */
class RangeError extends Error {
	/** Creates the error. */
	static function RangeError(message : String = null);
}

/** A reference to an undeclared name. */
class ReferenceError extends Error {
	/** Creates the error. */
	static function ReferenceError(message : String = null);
}

/** A syntax error in parsed code. */
class SyntaxError extends Error {
	/** Creates the error. */
	static function SyntaxError(message : String = null);
}

/** A value of the wrong type. */
class TypeError extends Error {
	/** Creates the error. */
	static function TypeError(message : String = null);
}

/** A malformed URI. */
class URIError extends Error {
	/** Creates the error. */
	static function URIError(message : String = null);
}

/** Parsing and writing of JSON text. */
class JSON extends Object {
	/** Parses JSON text into a value. */
	static function parse(text : String, reviver : Function = null) : Object;
	/** Writes a value as JSON text. */
	static function stringify(value : Object, replacer : Object = null, space : Object = null) : String;
}
