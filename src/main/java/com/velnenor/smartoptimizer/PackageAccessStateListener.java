/*
 * Callback that tells a listener the user has agreed.
 */
package com.velnenor.smartoptimizer;

public interface PackageAccessStateListener {
    void agree();
}
