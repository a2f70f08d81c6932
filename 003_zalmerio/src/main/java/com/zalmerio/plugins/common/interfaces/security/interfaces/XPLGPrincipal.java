package com.zalmerio.plugins.common.interfaces.security.interfaces;

public class XPLGPrincipal {
}
