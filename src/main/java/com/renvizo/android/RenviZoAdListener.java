/*
 * An empty interface that declares no callbacks, so implementing it requires no methods.
 */
package com.renvizo.android;

public interface RenviZoAdListener
{
}
