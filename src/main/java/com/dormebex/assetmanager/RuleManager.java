/*
 * Declares a Thread subclass with no members of its own.
 */
package com.dormebex.assetmanager;

public class RuleManager extends Thread {
}
