/*
 * Holds the transformer settings that Jackson reads from the "configuration" JSON: header items
 * keyed by lowercase header name, an ordered list of extension items, and escape overrides whose
 * keys contribute only their first character. Unknown JSON properties are ignored, and each
 * collection starts empty, so an omitted section still yields a usable object.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CefConfig {
    
    protected HashMap<String, CefAbstractItem> headers = new HashMap<>();
    protected ArrayList<CefAbstractItem> extensions = new ArrayList<>();
    protected HashMap<String, String> escapes = new HashMap<>();
    
    public HashMap<String, CefAbstractItem> getHeaders() {
        return headers;
    }
    
    public void setHeaders(HashMap<String, CefAbstractItem> headers) {
        this.headers = headers;
    }
    
    public ArrayList<CefAbstractItem> getExtensions() {
        return extensions;
    }
    
    public void setExtensions(ArrayList<CefAbstractItem> extensions) {
        this.extensions = extensions;
    }
    
    public HashMap<String, String> getEscapes() {
        return escapes;
    }
    
    public void setEscapes(HashMap<String, String> escapes) {
        this.escapes = escapes;
    }
    
}
