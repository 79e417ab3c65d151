/*
 * Compiles GLSL shaders from source text or raw resources and links a vertex and fragment shader
 * into a program, returning the GL object id or 0 when creation, compiling or linking fails. Calls
 * need a current OpenGL ES context on the calling thread.
 */
package com.pelrafen.an.util.video.dewarper.utils;

import android.content.Context;
import android.opengl.GLES20;

public class ShaderUtils {

	@SuppressWarnings("SameParameterValue")
	public static int createProgram(int vertexId, int fragmentId){
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexId);
			GLES20.glAttachShader(program, fragmentId);
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// A failed link deletes the program; the attached shaders are not deleted here.
			if (linkStatus[0] == 0) {
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	public static int createShader(Context context, int type, int resourceId) {
		return createShader(
				type,
				FileUtils.readTextFromRaw(context,resourceId)
		);
	}

	static int createShader(int gl_shader, String shaderCode) {
		int shader = GLES20.glCreateShader(gl_shader);
		if (shader != 0) {
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);

			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0] == 0) {
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}
}
