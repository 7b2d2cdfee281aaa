/*
 * Declares an empty package-private class that holds no state or behavior.
 */
package com.syronix.android.reshape.control;

class ReshapeStub {
}
