// Stand-in for the Honeywell AIDC scanner SDK (a device library that no registry serves): only what the wrappers use.
package com.honeywell.aidc;

public class BarcodeReadEvent {
}
