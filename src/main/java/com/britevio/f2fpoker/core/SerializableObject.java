/*
 * Empty base class whose subclasses inherit Java serialization support.
 */
package com.britevio.f2fpoker.core;

import java.io.Serializable;

public class SerializableObject implements Serializable {
}
