package com.rallemex.js.model;

/**
 * Definition for a extended function. This is designed for those special functions. 
 * Most methods has been defined in JSFunction.
 */
public interface JSFunctionExt {

}
