/*
 * A Context whose global object ProfileLoader builds from either a file name or inline content,
 * chosen by isFile. loadClasses must run before getGlobal returns anything but null, and it also
 * records whether the loaded profile contains ExtJS.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.ObjectWrapper;

import java.io.IOException;

public class ProfileContext extends Context {

	private String fileName;
	private boolean isFile;
	private Boolean supportsExtJS;
	private JSObject global;
	
	public ProfileContext(String fileName){
		this.fileName = fileName;
		this.isFile = true;
	}
	
	public ProfileContext(String name, boolean isFile){
		this.fileName = name;
		this.isFile = isFile;
	}
	
	public boolean isCustom(){
		return true;
	}
	
	public boolean contains(String feature){
		if("ExtJS".equals(feature)){
			// Stays false until loadClasses has found ExtJS, since the flag is null before then.
			return Boolean.TRUE.equals(supportsExtJS);
		}
		return super.contains(feature);
	}
	
	public JSObject getGlobal(){
		return global;
	}
	
	public JSObject getGlobalForEdit(){
		if(global == null){
			// Before loading, edits go to a fresh empty object; afterwards the global is wrapped
			// in an ObjectWrapper.
			return new ObjectImpl();
		} else {
			return new ObjectWrapper(global);
		}
	}
	
	public String getContent(){
		return isFile ? null : fileName;
	}
	
	public void setContent(String content){
		this.isFile = false;
		this.fileName = content;
	}
	
	protected void loadClasses() throws IOException {
		supportsExtJS = null;
		ProfileLoader loader = new ProfileLoader();
		this.global = loader.load(fileName, isFile);
		if(loader.contains("ExtJS")){
			supportsExtJS = Boolean.TRUE;
		}
	}
}
