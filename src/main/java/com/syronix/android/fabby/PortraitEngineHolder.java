/*
 * Holds the shared PortraitEngine, created when this class first loads.
 */
package com.syronix.android.fabby;

class PortraitEngineHolder {
    static PortraitEngine instance = new PortraitEngine();
}
