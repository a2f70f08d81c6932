package zalmerio.eye.remote;

import zalmerio.eye.LogBrowsingManager;

/** A log of another ZalmeRio node, browsed through that node. */
public class ProxyLogBrowser extends LogBrowsingManager
{
}
