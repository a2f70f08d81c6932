/*
 * Header names that CefTransformer looks up, lowercased, in its configured header map.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

public enum CefHeaderField {
    CEFVERSION,
    VENDOR,
    PRODUCT,
    VERSION,
    ID,
    NAME,
    SEVERITY,
    HEADER
    
}
