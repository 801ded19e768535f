/*
 * Stores Serializable values as Java-serialized files in the app's cache directory, one file per
 * integer key, named by the key's decimal text. It also gives access to the app's private shared
 * preferences.
 */
package com.britevio.f2fpoker.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CachePersistenceManager implements IPersistenceManager {

    private Context context;

    public CachePersistenceManager(Context context) {

        this.context = context;
    }


    @Override
    public boolean save(int key, Serializable value) {

        // Any IOException, including a NotSerializableException from the object graph, is
        // swallowed and reported only as false.
        boolean saved = false;

        try {
            File f = new File(context.getCacheDir(),key+"");

            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
                oos.writeObject(value);
            }

            saved = true;
        } catch (IOException e) {

        }
        return saved;
    }

    @Override
    public <T> T get(int key) {

        T result;

        try {
            File f = new File(context.getCacheDir(),key+"");


            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
                // The cast is unchecked, so a stored value of another type fails at the caller's
                // assignment, not here. A missing or unreadable file yields null.
                result = (T)ois.readObject();
            }

        } catch (IOException | ClassNotFoundException e) {
            result = null;
        }

        return result;
    }

    @Override
    public boolean delete(int key) {

        File f = new File(context.getCacheDir(),key+"");

        // Returns false when no file exists for the key.
        return f.delete();
    }

    @Override
    public boolean deleteAll() {
        return false;
    }

    @Override
    public SharedPreferences getAppPreferences() {
        return context.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
    }
}
