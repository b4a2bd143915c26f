package com.velnenor.smartoptimizer;

/**
 * Permission name strings for the private data provider, kept in one place so access checks use
 * the same spelling.
 */
public final class Manifest {
    public static final class permission {
        /** Permission for reading the private data provider. */
        public static final String read = "com.velnenor.smartoptimizer.provideraccess.read";

        /** Permission for writing in to the private data provider. */
        public static final String write = "com.velnenor.smartoptimizer.provideraccess.write";
    }
}
