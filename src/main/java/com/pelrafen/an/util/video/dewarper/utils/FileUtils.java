/*
 * Reads a raw resource as text, line by line, and returns it as one string.
 */
package com.pelrafen.an.util.video.dewarper.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
	public static String readTextFromRaw(Context context, int resId){
		StringBuilder body = new StringBuilder();
		BufferedReader bufferedReader = null;

		try {
			InputStream inputStream = context.getResources().openRawResource(resId);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String nextLine;

			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
				// Each line, including the last, ends with CRLF, whatever line ending the resource
				// uses.
				body.append("\r\n");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// After a missing resource or a read error, the text read so far is returned, possibly
		// empty.
		return body.toString();
	}
}
