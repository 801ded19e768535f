/*
 * Declares a paired freeze and unfreeze operation for implementers.
 */
package com.britevio.f2fpoker.core;

public interface IFreezable {

    public void freeze();

    public void unfreeze();
}
