/*
 * Declares storage of Serializable objects under int keys, typed retrieval, deletion by key or of
 * everything, and access to Android SharedPreferences.
 */
package com.britevio.f2fpoker.core.interfaces;

import android.content.SharedPreferences;

import java.io.Serializable;

public interface IPersistenceManager {

    boolean save(int key, Serializable obj);

    <T> T get(int key);

    boolean delete(int key);

    boolean deleteAll();

    SharedPreferences getAppPreferences();
}
