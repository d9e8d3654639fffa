// Stand-in for the IronSource SDK's logger (com.ironsource.mediationsdk.logger.IronSourceLogger): its log tags.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag { API }
}
