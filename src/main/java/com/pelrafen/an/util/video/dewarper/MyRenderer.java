/*
 * Holds the camera state for the dewarped view, which is the alt and lon angles, the zoom scale
 * and a position sign, and turns it into a transform matrix each frame for Sphere to draw. Setters
 * run on the UI thread and onDrawFrame on the GL thread; the synchronized methods and the block in
 * onDrawFrame share the object's lock, so matrices and the pending bitmap are read consistently.
 * The Sphere is created in onSurfaceCreated, which then fires the ready listener, so calls that
 * reach mSphere are valid only after that.
 */
package com.pelrafen.an.util.video.dewarper;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.util.video.dewarper.utils.TextureUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {

    /**
     * Distance of the eye from the origin along -y; also used as the near plane of the frustum.
     */
    private static final float cameraDistance = 2f;

    private final float[] mVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mRotationMatrix = new float[16];
    private final float[] mTransformatrix = new float[16];
    private float[] tempMatrix1 = new float[16];
    private float[] tempMatrix2 = new float[16];
    private float mAngleAlt = 0f;
    /**
     * Starts at 45, the top of the lon range at the initial scale 0.5, since 90 * (1 - 0.5) = 45.
     */
    private float mAngleLon = 45f;
    private float mAngleAltMax = 360f;
    private float mAngleAltMin = 0f;
    private float mAngleLonMax = 90f;
    private float mAngleLonMin = 0f;
    /**
     * Half-height of the frustum at the near plane, so smaller values zoom in; addScale keeps it
     * in [0.1, 1].
     */
    private float scale = 0.5f;
    private float viewAspectRatio;
    private int positionKoef = 1;
    private final Context context;
    private Sphere mSphere;
    /**
     * Latest bitmap waiting for upload on the GL thread; a newer one replaces it if it arrives
     * before the next frame.
     */
    private Bitmap nextBitmap = null;
    private View.OnClickListener mOnReadyListener;

    public MyRenderer(Context context) {
        this.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("dewarp", "onSurfaceCreated, " + Thread.currentThread().toString());

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClearDepthf(1);
        GLES20.glEnable(GL10.GL_DEPTH_TEST);

        // Sphere compiles shaders, so it must be built here on the GL thread with a live context.
        mSphere = new Sphere(context);

        if (mOnReadyListener != null) {
            mOnReadyListener.onClick(null);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);

        Bitmap bitmap;
        synchronized (this) {
            // Full transform = projection * view * Rz(positionKoef * lon) * Ry(alt), so alt spins
            // the sphere about its y axis first and lon then tilts it.
            Matrix.multiplyMM(mVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

            Matrix.setRotateM(tempMatrix1, 0, mAngleAlt, 0, 1f, 0);
            Matrix.setRotateM(tempMatrix2, 0, positionKoef * mAngleLon, 0, 0, 1f);

            Matrix.multiplyMM(mRotationMatrix, 0, tempMatrix2, 0, tempMatrix1, 0);

            Matrix.multiplyMM(mTransformatrix, 0, mVPMatrix, 0, mRotationMatrix, 0);

            // Taking and clearing under the lock hands each bitmap over once; the upload itself
            // runs after the lock is released.
            bitmap = nextBitmap;
            nextBitmap = null;
        }

        if (bitmap != null) {
            // The aspect ratio is set first, since a change there flags the sphere to rebuild its
            // texture coordinates in the draw just below.
            mSphere.setImageAspectRatio(TextureUtils.getAspectRatio(bitmap));
            mSphere.setImage(bitmap);
        }

        mSphere.draw(mTransformatrix);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("dewarp", "onSurfaceChanged, " + Thread.currentThread().toString());
        GLES20.glViewport(0, 0, width, height);
        // Sets the horizontal frustum extent: at 16:9 and scale 0.5 the near plane spans ±0.89 by
        // ±0.5.
        viewAspectRatio = (float) width / (float) height;
        setupView();
    }

    private void setupView0() {
        Matrix.setLookAtM(mViewMatrix, 0, 0f, -cameraDistance, 0f, 0f, 0f, 0f, 1f, 0f, 0f);
        Matrix.orthoM(mProjectionMatrix, 0, -viewAspectRatio * scale, viewAspectRatio * scale, -scale, scale, cameraDistance, 100);
    }

    private synchronized void setupView() {
        // Eye at (0, -2, 0) looking at the origin with +x as up; the frustum runs from near 2 to
        // far 100.
        Matrix.setLookAtM(mViewMatrix, 0, 0f, -cameraDistance, 0f, 0f, 0f, 0f, 1f, 0f, 0f);
        Matrix.frustumM(mProjectionMatrix, 0, -viewAspectRatio * scale, viewAspectRatio * scale, -scale, scale, cameraDistance, 100);
    }

    /**
     * Only stores the bitmap; the texture upload happens in the next onDrawFrame.
     */
    public synchronized void setImage(Bitmap bitmap) {
        nextBitmap = bitmap;
    }

    public synchronized void addAngle(float dAlt, float dLong) {
        // Lon is clamped to [0, 90 * (1 - scale)], so zooming in allows more tilt: scale 0.5 caps
        // it at 45, scale 0.1 at 81, and scale 1 pins it at 0.
        mAngleLon += dLong * scale;
        mAngleLon = Math.max(mAngleLonMin, Math.min(mAngleLon, mAngleLonMax * (1 - scale)));

        // Alt moves slower when zoomed in and when tilted: scale 0.5 and lon 45 give a factor of
        // 0.5 * (1 - 0.25) = 0.375. The % keeps alt within (-360, 360) and keeps its sign.
        mAngleAlt += dAlt * (scale * (1 - mAngleLon / mAngleLonMax / 2));
        mAngleAlt = mAngleAlt % 360;

        setupView();

        Log.d("dewarp", String.format("angles changed alt=%f lon=%f", mAngleAlt, mAngleLon));
    }

    public synchronized void addScale(float value) {
        // Dividing by the gesture factor zooms in when it is above 1, for example 0.5 / 1.25 =
        // 0.4; the result is then clamped to [0.1, 1].
        scale /= value;
        scale = Math.max(0.1f, Math.min(scale, 1f));
        setupView();

        Log.d("dewarp", String.format("scale changed val=%f", scale));
    }

    public float getScale() {
        return scale;
    }

    public float getAngleAlt() {
        return mAngleAlt;
    }

    public float getAngleLon() {
        return mAngleLon;
    }

    public void setPositionKoef(int koef) {
        this.positionKoef = koef;
    }

    /**
     * mSphere is null until onSurfaceCreated, so this and setTexturePadding need the ready
     * callback to have fired.
     */
    public void setRadiusCorrector(float rc) {
        mSphere.setRadiusCorrector(rc);
    }

    public void setTexturePadding(float paddingX, float paddingY) {
        mSphere.setTexturePadding(paddingX, paddingY);
    }

    public void setOnReadyListener(View.OnClickListener listener) {
        mOnReadyListener = listener;
    }


    /**
     * Without a sphere the radius field keeps DewarpState's default.
     */
    public DewarpState getState() {
        DewarpState state = new DewarpState();
        state.mAngleAlt = getAngleAlt();
        state.mAngleLon = getAngleLon();
        state.scale = getScale();
        if (mSphere != null) {
            state.rediusCorrector = mSphere.getRadiusCorrector();
        }
        return state;
    }

    /**
     * The radius goes through the sphere, whose mesh is rebuilt on its next draw; angles and scale
     * are copied as given, without the clamps that addAngle and addScale apply.
     */
    public synchronized void setState(DewarpState state) {
        setRadiusCorrector(state.rediusCorrector);
        scale = state.scale;
        mAngleAlt = state.mAngleAlt;
        mAngleLon = state.mAngleLon;
        setupView();
    }
}
