/*
 * Stand-in for ZBand's client library, which is not rebuilt: the web-service binding handed out by WSLocator.getzBandInterface. Nothing calls it here.
 */
package com.dormebex.zBandInterface;

public class ZBandInterface_BindingStub {
}
