package com.galtavik.android.utils;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.util.function.Predicate;

public class Utils {

	/*
	 * Helper method that allows us to chain optional values: returns the first one that isn't null.
	 */
	public static <T> T firstNotNull(T... objectList) {
		T result = null;
		for (T object: objectList) {
			if (object != null) {
				result = object;
				break;
			}
		}
		return result;
	}

	public static String toBase64(String stringToEncode) {
		byte[] data = stringToEncode.getBytes(Charset.forName("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/*
	 * Sets the click handler on the view and, recursively, on its children, skipping EditText views
	 */
    public static void setClickHandler(View view, View.OnClickListener clickHandler) {
        //Set up click listener for the view itself
		if (view instanceof EditText) {
			return;
		}

		//Those are composite views that handle the inner views for us
		if (!(view instanceof AdapterView)) {
			// Setting a click listener on an AdapterView throws, so only its children receive the
			// handler.
			view.setOnClickListener(clickHandler);
		}

		if (view instanceof ViewGroup) {
			//Set up click listener for children
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setClickHandler(innerView, clickHandler);
			}
		}
    }

	/**
	 * An empty array yields true.
	 */
	public static <T> boolean AllMatch(T[] array, Predicate<T> predicate) {
		for (T element: array) {
			if (!predicate.test(element)) {
				return false;
			}
		}
		return true;
	}
}
