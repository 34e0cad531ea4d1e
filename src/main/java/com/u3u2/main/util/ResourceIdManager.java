/*
 * Resolves resource ids by reflection: init names the R class, and getId reads the static field of
 * its nested class, so "layout.main" reads R$layout.main. A failed lookup is logged and returns 0.
 */
package com.u3u2.main.util;

import android.util.Log;

/**
 * Looks resource ids up by name ("type.name") in the R class named in init.
 */
public class ResourceIdManager {
	private static ResourceIdManager instance;
	private String rClassName;

	public static synchronized ResourceIdManager getInstance() {
		if (instance == null) {
			instance = new ResourceIdManager();
		}
		return instance;
	}

	public void init(String rClassName) {
		this.rClassName = rClassName;
	}

	public int getId(String name) {
		int dot = name.indexOf('.');
		try {
			return Class.forName(rClassName + "$" + name.substring(0, dot))
					.getField(name.substring(dot + 1)).getInt(null);
		} catch (Exception e) {
			Log.e("ResourceIdManager", "no resource " + name + " in " + rClassName);
			return 0;
		}
	}
}
