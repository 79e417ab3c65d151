/*
 * Builds and draws a textured hemisphere mesh from the pole at +y down to the equator. Each vertex
 * gets a texture coordinate from its x and z, so that a disc in the image, centred and fitted to
 * its shorter side, covers the dome. makeSphere fills per-strip vertex and texture arrays plus
 * direct buffers. The aspect-ratio and radius-corrector setters only flag a rebuild, which draw
 * performs on the GL thread before issuing one triangle strip per strip. The constructor compiles
 * the shader program and needs a current GL context, as do setImage and draw.
 */
package com.pelrafen.an.util.video.dewarper;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pelrafen.an.R;
import com.pelrafen.an.util.video.dewarper.utils.Maths;
import com.pelrafen.an.util.video.dewarper.utils.ShaderUtils;
import com.pelrafen.an.util.video.dewarper.utils.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Sphere {
    private static final int NUM_FLOATS_PER_VERTEX = 3;
    private static final int NUM_FLOATS_PER_TEXTURE = 2;
    private static final int floatbytes = 4;
    /**
     * Mesh density: 2^(depth-1) * 5 = 160 strips, each with 2^(depth-1) * 3 = 96 vertices.
     */
    private static final int depth = 6;
    private static final float radius = 1.0f;
    private float mImageAspectRatio = 1;
    private int mProgram;
    private int mTextureLoc;
    private int mPositionLoc;
    private int mMatrixLoc;
    private int mTextureId;
    private int mTotalNumStrips;
    private final int mPaddingLoc;
    private final List<float[]> mVertexStrips = new ArrayList<>();
    private final List<float[]> mTexStrips = new ArrayList<>();
    private final List<FloatBuffer> mVertexBuffers = new ArrayList<>();
    private final List<FloatBuffer> mTextureBuffers = new ArrayList<>();
    private float aspectCorrectorKW = 1;
    private float aspectCorrectorKH = 1;
    private float aspectCorrectorOffsetW = 0;
    private float aspectCorrectorOffsetH = 0;
    /**
     * Scales x and z before texture mapping; values above 1 sample a wider area of the image, and
     * coordinates past the image edge are clamped.
     */
    private float radiusCorrector = 1;
    private float texturePaddingX = 0;
    private float texturePaddingY = 0;
    /**
     * Raised by setters on other threads and consumed in draw, hence volatile.
     */
    private volatile boolean isSphereInvalidated = false;


    public Sphere(Context context) {
        mProgram = ShaderUtils.createProgram(
                ShaderUtils.createShader(context, GLES20.GL_VERTEX_SHADER, R.raw.vertex_shader),
                ShaderUtils.createShader(context, GLES20.GL_FRAGMENT_SHADER, R.raw.fragment_shader)
        );
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "a_Position");
        mMatrixLoc = GLES20.glGetUniformLocation(mProgram, "u_Matrix");

        mTextureLoc = GLES20.glGetAttribLocation(mProgram, "a_Texture");
        mPaddingLoc = GLES20.glGetUniformLocation(mProgram, "v_Padding");

        // draw never calls glUseProgram, so it relies on this program staying current.
        GLES20.glUseProgram(mProgram);

        makeSphere();
    }

    public void setImageAspectRatio(float ar) {
        if (ar != mImageAspectRatio) {
            mImageAspectRatio = ar;
            aspectCorrectorKH = 1;
            aspectCorrectorKW = 1;
            aspectCorrectorOffsetH = 0;
            aspectCorrectorOffsetW = 0;
            // Fits the texture disc to the shorter side and centres it: a ratio of 2 gives KW 0.5
            // and offset 0.25, so u spans [0.25, 0.75].
            if (mImageAspectRatio > 1) {
                aspectCorrectorKW = 1 / mImageAspectRatio;
                aspectCorrectorOffsetW = (1 - aspectCorrectorKW) / 2;
            } else if (mImageAspectRatio < 1) {
                aspectCorrectorKH = mImageAspectRatio;
                aspectCorrectorOffsetH = (1 - aspectCorrectorKH) / 2;
            }
            // Texture coordinates are baked into the buffers, so any change needs a rebuild.
            invalidateSphere();
        }
    }

    public void setImage(Bitmap bitmap) {
        // The previous texture is deleted before the new one is loaded, so only one texture is
        // held at a time.
        TextureUtils.deleteTexture(mTextureId);
        mTextureId = TextureUtils.loadTexture(bitmap);
        // Binds the new texture to unit 0 for the draw calls that follow.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glUniform1i(mTextureLoc, 0);
    }

    private float texCoordMinMax(float f) {
        return Math.max(0, Math.min(f, 1));
    }

    private void makeSphere() {
        mVertexStrips.clear();
        mTexStrips.clear();
        mVertexBuffers.clear();
        mTextureBuffers.clear();

        // The height step is (2π/3)/64 = π/96, and 48 vertex pairs step down 48 times from π/2 to
        // 0, so each strip ends exactly at the equator. The length step is 2π/160.
        mTotalNumStrips = Maths.power(2, depth - 1) * 5;
        int NUM_VERTEX_PER_STRIPS = Maths.power(2, depth - 1) * 3;
        double strip_height_arc_rad = 2 * Math.PI / 3 / Maths.power(2, depth);
        double strip_length_arc_rad = 2 * Math.PI / mTotalNumStrips;

        for (int strip = 0; strip < mTotalNumStrips; strip++) {
            float[] f = new float[NUM_VERTEX_PER_STRIPS * NUM_FLOATS_PER_VERTEX];
            float[] ft = new float[NUM_VERTEX_PER_STRIPS * NUM_FLOATS_PER_TEXTURE];
            double curAng1 = strip * strip_length_arc_rad;
            double curAng2;
            double curAngH = Math.PI / 2;
            double x, y, z, p;
            int i = 0, vi = 0, ti = 0;
            // Each pass emits two vertices and drops one height step between them; curAng1 then
            // ends half a strip past its previous value, so successive pairs drift around in
            // longitude as the strip descends.
            while (i < NUM_VERTEX_PER_STRIPS) {
                // A height angle of π/2 is the pole (y = radius) and 0 is the equator; p is the
                // radius of the circle at that height.
                p = radius * Math.cos(curAngH);
                y = radius * Math.sin(curAngH);
                z = p * Math.sin(curAng1);
                x = p * Math.cos(curAng1);
                f[0 + vi] = (float) x;
                f[1 + vi] = (float) y;
                f[2 + vi] = (float) z;
                vi += 3;
                // x and z in [-radius, radius] map to [0, 1] before aspect scaling, so the pole
                // lands at 0.5, and u is mirrored by 1 - korrX. Example with a square image and rc
                // 1: x = 1 gives korrX 1 and u 0; with rc 1.2, korrX is 1.1 and u is -0.1, clamped
                // to 0.
                float korrX = (float) (x/radius * radiusCorrector + 1)/ 2f * aspectCorrectorKW + aspectCorrectorOffsetW;
                float korrY = (float) (z/radius * radiusCorrector + 1)/ 2f * aspectCorrectorKH + aspectCorrectorOffsetH;
                ft[0 + ti] = texCoordMinMax(1 - korrX);
                ft[1 + ti] = texCoordMinMax(korrY);
                ti += 2;
                curAngH -= strip_height_arc_rad;
                // the second vertex of each pair sits half a strip behind the first
                curAng2 = curAng1 - strip_length_arc_rad / 2.0;
                p = radius * Math.cos(curAngH);
                y = radius * Math.sin(curAngH);
                z = p * Math.sin(curAng2);
                x = p * Math.cos(curAng2);
                f[0 + vi] = (float) x;
                f[1 + vi] = (float) y;
                f[2 + vi] = (float) z;
                vi += 3;
                korrX = (float) (x/radius * radiusCorrector + 1)/ 2f * aspectCorrectorKW + aspectCorrectorOffsetW;
                korrY = (float) (z/radius * radiusCorrector + 1)/ 2f * aspectCorrectorKH + aspectCorrectorOffsetH;
                ft[0 + ti] = texCoordMinMax(1 - korrX);
                ft[1 + ti] = texCoordMinMax(korrY);
                ti += 2;
                curAng1 = curAng2 + strip_length_arc_rad;
                i += 2;
            }
            mVertexStrips.add(f);
            mTexStrips.add(ft);

            // glVertexAttribPointer needs direct buffers in native byte order; the position is
            // reset because put leaves it at the end.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(f.length * floatbytes);
            byteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer buffer = byteBuffer.asFloatBuffer();
            buffer.put(mVertexStrips.get(strip));
            buffer.position(0);
            mVertexBuffers.add(buffer);

            ByteBuffer byteBufferTexture = ByteBuffer.allocateDirect(ft.length * floatbytes);
            byteBufferTexture.order(ByteOrder.nativeOrder());
            FloatBuffer bufferTexture = byteBufferTexture.asFloatBuffer();
            bufferTexture.put(mTexStrips.get(strip));
            bufferTexture.position(0);
            mTextureBuffers.add(bufferTexture);
        }
    }

    public void draw(float[] matrix) {
        // Rebuilds here on the GL thread after setters on other threads raised the flag; clearing
        // the flag first means one raised during the rebuild triggers another rebuild on the next
        // draw.
        if (isSphereInvalidated) {
            isSphereInvalidated = false;
            makeSphere();
        }

        GLES20.glUniformMatrix4fv(mMatrixLoc, 1, false, matrix, 0);

        // Padding is uploaded every frame and needs no rebuild.
        GLES20.glUniform2fv(mPaddingLoc, 1, new float[]{texturePaddingX, texturePaddingY}, 0);

        for (int strip = 0; strip < mTotalNumStrips; strip++) {

            FloatBuffer vbuffer = mVertexBuffers.get(strip);
            vbuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionLoc, NUM_FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, NUM_FLOATS_PER_VERTEX * floatbytes, vbuffer);
            GLES20.glEnableVertexAttribArray(mPositionLoc);

            FloatBuffer tbuffer = mTextureBuffers.get(strip);
            tbuffer.position(0);
            GLES20.glVertexAttribPointer(mTextureLoc, NUM_FLOATS_PER_TEXTURE, GLES20.GL_FLOAT, false, NUM_FLOATS_PER_TEXTURE * floatbytes, tbuffer);
            GLES20.glEnableVertexAttribArray(mTextureLoc);

            // Each of the 96-vertex strips is drawn as its own triangle strip.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexStrips.get(strip).length / NUM_FLOATS_PER_VERTEX);
        }
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTextureLoc);
    }

    public void setRadiusCorrector(float rc) {
        // Equal values skip the rebuild.
        if (radiusCorrector != rc) {
            Timber.d("setRadiusCorrector %f", rc);
            radiusCorrector = rc;
            invalidateSphere();
        }
    }

    public float getRadiusCorrector() {
        return radiusCorrector;
    }

    /**
     * Marks the sphere to be rebuilt on the next draw.
     */
    private void invalidateSphere() {
        isSphereInvalidated = true;
    }

    public void setTexturePadding(float paddingX, float paddingY) {
        // Takes effect on the next draw through the v_Padding uniform.
        Timber.d("setTexturePadding %f, %f", paddingX, paddingY);
        this.texturePaddingX = paddingX;
        this.texturePaddingY = paddingY;
    }

}
