package com.solvelin.appsupport.activity.state;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.solvelin.appsupport.activity.BaseActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * State of a BaseActivity that survives its recreation: kept in the saved instance bundle or in the
 * intent of a reload. Subclasses add their own fields.
 */
public class BaseActivityState implements Serializable {
	/**
	 * States written with this id are read back from saved bundles, so changing the fields of this
	 * class or its subclasses must keep that form readable.
	 */
	private static final long serialVersionUID = 1L;

	/** Orientation when the state was last updated; ORIENTATION_UNDEFINED on a fresh state. */
	public int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
	/** Set when the state was saved for the activity's recreation. */
	public boolean recreated;
	/** Callbacks waiting for a started activity's result, by request code. */
	public transient SparseArray<BaseActivity.StaticRequestCallback> requestCallbacks = new SparseArray<>();

	public BaseActivityState() { }

	public static BaseActivityState readStateFromBundle(Bundle bundle, String key) {
		// Returns null when the key is absent, and throws ClassCastException if it holds another
		// type.
		return (BaseActivityState) bundle.getSerializable(key);
	}

	public static BaseActivityState readStateFromIntent(Intent intent, String key) {
		// Returns null when the extra is absent, and throws ClassCastException if it holds another
		// type.
		return (BaseActivityState) intent.getSerializableExtra(key);
	}

	public static void writeStateToBundle(BaseActivityState state, Bundle bundle, String key) {
		bundle.putSerializable(key, state);
	}

	public static void writeStateToIntent(BaseActivityState state, Intent intent, String key) {
		intent.putExtra(key, state);
	}

	// SparseArray is not Serializable: its entries are written as code/callback pairs.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Writers must lock the same array for the count and the written entries to agree.
		synchronized(requestCallbacks) {
			out.writeInt(requestCallbacks.size());
			for(int i = 0; i < requestCallbacks.size(); i++) {
				out.writeInt(requestCallbacks.keyAt(i));
				// Each callback must itself be serializable, or writing the state throws.
				out.writeObject(requestCallbacks.valueAt(i));
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers do not run on deserialization and the transient field is not
		// restored, so the array is created here.
		requestCallbacks = new SparseArray<>();
		int size = in.readInt();
		for(int i = 0; i < size; i++) {
			int requestCode = in.readInt();
			// append fits because keyAt wrote the keys in ascending order.
			requestCallbacks.append(requestCode, (BaseActivity.StaticRequestCallback) in.readObject());
		}
	}
}
