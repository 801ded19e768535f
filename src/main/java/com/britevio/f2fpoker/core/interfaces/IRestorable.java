/*
 * Declares save and restore, each returning a boolean, plus a clean operation.
 */
package com.britevio.f2fpoker.core.interfaces;

public interface IRestorable {
    boolean save();

    boolean restore();

    void clean();
}
