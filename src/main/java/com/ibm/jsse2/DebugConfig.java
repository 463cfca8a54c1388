package com.ibm.jsse2;

/**
 * Fixed settings of the record layer.
 */
interface DebugConfig {
    // Sends the first byte of application data in a record of its own
    // (1/n-1 record split) when a CBC cipher is used.
    boolean splitAppData = true;
}
