// Stand-in for the websina licence library (com.websina.license), which no package registry serves.
package com.websina.license;

/** Base of the licence managers of a product. */
public abstract class LicenseManager
{
}
